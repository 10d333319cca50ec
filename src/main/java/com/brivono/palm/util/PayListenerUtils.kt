/*
 * Keeps a process-wide list of payment listeners with no duplicates. notifyFail iterates over a
 * copy, so a listener may add or remove listeners from inside onFail.
 */
package com.brivono.palm.util

/**
 * The listeners waiting for the result of a payment.
 */
class PayListenerUtils private constructor() {
    private val listeners = ArrayList<PayResultListener>()

    fun addListener(listener: PayResultListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: PayResultListener) {
        listeners.remove(listener)
    }

    fun notifyFail() {
        for (listener in ArrayList(listeners)) listener.onFail()
    }

    companion object {
        private val instance = PayListenerUtils()

        fun getInstance(): PayListenerUtils = instance
    }
}
