/*
 * Lets the user edit a nickname in a dialog prefilled from the arguments Bundle, and hands the
 * trimmed, non-empty result to the callback registered with setItemClickListener. Views are wired
 * in onViewCreated, which also reports a show event. Clear, cancel and confirm taps each report
 * their own event through DataReportUtil. The callback is dropped in onDestroyView; if the view is
 * recreated after that, confirm only closes the dialog.
 */
package com.brivono.palm.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brivono.palm.R
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.singleClick

class EditNicknameDialog : BaseDialogFragment() {

    /**
     * Receives only trimmed, non-empty text.
     */
    private var callback: ((String) -> Unit)? = null

    fun setItemClickListener(itemClickListener: (String) -> Unit): EditNicknameDialog {
        this.callback = itemClickListener
        return this
    }

    private fun initViews() {
        // The key matches newInstance. A null nickname is stored as null, so nothing is prefilled.
        // The cursor goes after the last character.
        arguments?.getString("nickname")?.let {
            val etContent = requireView().findViewById<EditText>(R.id.etContent)
            etContent.setText(it)
            etContent.setSelection(it.length)
        }

        requireView().findViewById<ImageView>(R.id.ivClear).singleClick {
            requireView().findViewById<EditText>(R.id.etContent).setText("")
            com.brivono.palm.datareport.DataReportUtil.reportEvent("app_dialog_edit_nickname_clear_click", "app_edit_nickname_dialog")
        }

        requireView().findViewById<TextView>(R.id.btnCancel).singleClick {
            dismiss()
            com.brivono.palm.datareport.DataReportUtil.reportEvent("app_dialog_edit_nickname_cancel_click", "app_edit_nickname_dialog")
        }

        requireView().findViewById<TextView>(R.id.btnConfirm).singleClick {
            val etContent = requireView().findViewById<EditText>(R.id.etContent)
            // Trimming sends "  Tom " as "Tom", and a blank-only entry counts as empty.
            val content = etContent.text.toString().trim()

            // Empty input keeps the dialog open and shows a toast instead of calling back.
            if (content.isNotEmpty()) {
                callback?.invoke(content)
                dismiss()
            } else {
                ToastUtil.show("昵称不能为空")
            }
            // Reported on every confirm tap, whether or not the input was accepted.
            com.brivono.palm.datareport.DataReportUtil.reportEvent("app_dialog_edit_nickname_confirm_click", "app_edit_nickname_dialog")
        }

        // 输入框获取焦点
        requireView().findViewById<EditText>(R.id.etContent).requestFocus()
    }

    companion object {
        fun newInstance(nickname: String? = null): EditNicknameDialog {
            return EditNicknameDialog().apply {
                val args = Bundle()
                args.putString("nickname", nickname)
                arguments = args
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_edit_nickname, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the caller's lambda so the destroyed view's dialog doesn't keep it alive.
        callback = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        com.brivono.palm.datareport.DataReportUtil.reportEvent("app_dialog_edit_nickname_show", "app_edit_nickname_dialog")
    }
}
