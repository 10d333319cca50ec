package com.brivono.palm.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.brivono.palm.app.App

object ToastUtil {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Safe from any thread: the toast is posted to the main thread. Null or empty text shows nothing.
     */
    fun show(msg: String?) {
        if (msg.isNullOrEmpty()) return
        handler.post { Toast.makeText(App.context, msg, Toast.LENGTH_SHORT).show() }
    }
}
