// Stands in for the WeChat and Alipay payment SDKs, which are not available here: no payment can
// be made, so every payment answers unpaid (onFail).
package com.brivono.palm.util

import android.app.Activity
import android.os.Handler
import android.os.Looper

class PayUtils(activity: Activity) {
    private var mActivity: Activity? = activity

    init {
        instance = this
    }

    fun clearActivity() {
        mActivity = null
    }

    /**
     * Would start the WeChat (payment == getTypeWechat()) or Alipay payment with signParams; with
     * no payment SDK the registered listeners are told onFail, on the main thread.
     */
    fun onPayResult(payment: Int, signParams: String) {
        Handler(Looper.getMainLooper()).post { PayListenerUtils.getInstance().notifyFail() }
    }

    companion object {
        private const val TYPE_WECHAT = 1
        private var instance: PayUtils? = null

        /**
         * The instance made last, or a new one for activity.
         */
        fun getInstance(activity: Activity): PayUtils = instance ?: PayUtils(activity)

        fun getTypeWechat(): Int = TYPE_WECHAT
    }
}
