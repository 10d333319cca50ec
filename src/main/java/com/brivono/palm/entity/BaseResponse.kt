/*
 * Generic response envelope with a code, message, optional payload and error; success() holds only
 * when code is 0, so an unset code of -1 counts as failure.
 */
package com.brivono.palm.entity

class BaseResponse<T> {

    var code: Int = -1

    var message: String = ""

    var data: T? = null

    var error: ErrorEntity? = null

    fun success(): Boolean {
        return code == 0
    }
}
