/*
 * Runnable that HttpManager posts to the main looper; it shows SubscribeDialog, tagged Subscribe,
 * on the current activity, which must be a FragmentActivity.
 */
package com.brivono.palm.http

import androidx.fragment.app.FragmentActivity
import com.brivono.palm.app.AppManager
import com.brivono.palm.ui.dialog.BaseDialogFragment
import com.brivono.palm.ui.dialog.SubscribeDialog

/**
 * 展示订阅弹窗
 */
internal object SubscribeDialogShower : Runnable {
    override fun run() {
        val dialog: BaseDialogFragment = SubscribeDialog()
        dialog.show((AppManager.appManager.currentActivity() as FragmentActivity?)!!.supportFragmentManager, "Subscribe")
    }
}
