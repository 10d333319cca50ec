/*
 * Shows a tip dialog whose single tvConfirm button only dismisses it; it keeps no state and takes
 * no arguments or callbacks.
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
 * 查询提示弹窗
 */
class SearchTipDialog : BaseDialogFragment() {
    /**
     * 初始化View
     */
    private fun setupViews() {
        // With the safe call, wiring is skipped if the layout has no tvConfirm.
        requireView().findViewById<TextView>(R.id.tvConfirm)?.let {
            it.clickWithTrigger { //关闭
                dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_search_tip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Only calls through to the base class, since there are no listeners to clear here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): SearchTipDialog {
            return SearchTipDialog()
        }
    }
}
