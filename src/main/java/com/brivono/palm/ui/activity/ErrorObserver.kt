/*
 * Closes the loading dialog whenever an error message value is delivered.
 */
package com.brivono.palm.ui.activity

import androidx.lifecycle.Observer
import com.brivono.palm.util.DialogUtils

object ErrorObserver : Observer<String> {
    override fun onChanged(error: String?) {
        DialogUtils.dismissLoading()
    }
}
