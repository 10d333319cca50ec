/*
 * Error details with two integer codes and a private message; setMessage returns the same entity
 * so a call can be chained after it.
 */
package com.brivono.palm.entity

class ErrorEntity {
    var code: Int = 0
    var ex_code: Int = 0
    private var message: String? = null
    fun getMessage(): String? {
        return message
    }

    fun setMessage(message: String?): ErrorEntity {
        this.message = message
        return this
    }

}
