/*
 * Shows a non-cancelable prompt with two actions, each forwarding to a callback set beforehand
 * through the chained setters. setCancelable in setupViews blocks the back key and
 * setCanceledOnTouchOutside in onStart blocks outside taps, so the two buttons are the only way to
 * act.
 */
package com.brivono.palm.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivono.palm.R
import com.brivono.palm.util.clickWithTrigger

/**
 * 网络设置提示Dialog
 */
class NetworkSettingDialog : BaseDialogFragment() {
    private var refreshListener: (() -> Unit)? = null
    private var settingListener: (() -> Unit)? = null

    /**
     * 初始化View
     */
    private fun setupViews() {
        setCancelable(false) // 防止被返回键盘返回
        // Settings keeps the dialog open so the user can come back and tap refresh; only refresh
        // dismisses.
        requireView().findViewById<TextView>(R.id.setting_tv).clickWithTrigger { //设置
            settingListener?.invoke()
        }
        requireView().findViewById<TextView>(R.id.refresh_tv).clickWithTrigger { //刷新
            refreshListener?.invoke()
            dismiss()
        }
    }

    fun setOnRefreshListener(listener: (() -> Unit)): NetworkSettingDialog {
        refreshListener = listener
        return this
    }

    fun setOnSettingListener(listener: (() -> Unit)): NetworkSettingDialog {
        settingListener = listener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_network_setting, container, false)
    }

    /**
     * With both callbacks dropped, a recreated dialog's buttons do nothing until the setters run
     * again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.refreshListener = null
        this.settingListener = null
    }

    override fun onStart() {
        super.onStart()
        setWidthByRatio(0.8f)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    companion object {
        fun newInstance(): NetworkSettingDialog {
            return NetworkSettingDialog()
        }
    }
}
