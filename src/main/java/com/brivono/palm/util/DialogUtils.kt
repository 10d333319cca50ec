package com.brivono.palm.util

import android.app.ProgressDialog
import android.content.Context

/**
 * One loading dialog at a time, kept until dismissLoading. A second showLoading replaces the first.
 */
@Suppress("DEPRECATION")
object DialogUtils {
    private var loadingDialog: ProgressDialog? = null

    fun showLoading(context: Context, msg: String? = null) {
        dismissLoading()
        loadingDialog = ProgressDialog(context).apply {
            setMessage(msg)
            setCancelable(false)
            show()
        }
    }

    fun dismissLoading() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog = null
    }
}
