/*
 * Callbacks for a payment's outcome: succeeded, cancelled by the user, or failed.
 */
package com.brivono.palm.util

interface PayResultListener {
    fun onSuccess()

    fun onCancel()

    fun onFail()
}
