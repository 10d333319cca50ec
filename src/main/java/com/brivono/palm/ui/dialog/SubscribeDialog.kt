/*
 * Shows a subscription prompt built from the dialog_subscribe layout. Cancel closes it, and
 * confirm opens the VIP page in WebViewActivity and then closes it. Both buttons go through
 * singleClick, so a tap within 500 ms of that button's previous tap is ignored.
 */
package com.brivono.palm.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivono.palm.R
import com.brivono.palm.app.App
import com.brivono.palm.config.LocalValue
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.util.singleClick

class SubscribeDialog : BaseDialogFragment() {

    // 初始化点击监听器
    private fun initClickListeners() {
        requireView().findViewById<TextView>(R.id.tvCancel).singleClick {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tvConfirm).singleClick {
            // Uses the application context, not the fragment's, to start the page, and then
            // dismisses.
            WebViewActivity.start(App.context,LocalValue.vipUrl)
            dismiss()
        }
    }

    // 加载布局
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_subscribe, container, false)
    }

    // 视图创建
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are wired here because requireView() throws before onCreateView has returned a
        // view.
        initClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
