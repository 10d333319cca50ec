/*
 * Shows a consent dialog in which the second text block gets two colored, underline-free tappable
 * ranges that open the user agreement and the privacy policy in WebViewActivity. Callers set it up
 * through Builder, which copies the open and cancel listeners straight onto the new fragment's
 * fields. Each button calls its listener and then dismisses. These listeners are not kept in
 * arguments, so onCreate closes any instance the system restores from saved state, and
 * onDestroyView clears them.
 */
package com.brivono.palm.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivono.palm.R
import com.brivono.palm.config.LocalValue
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.util.singleClick
import java.util.ArrayList

class UserPrivacyDialog : BaseDialogFragment() {


    private var openListener: View.OnClickListener? = null
    private var cancelListener: View.OnClickListener? = null

    private fun initViews() {
        // Back presses cannot close the dialog, and onStart also blocks outside touches, so only
        // the two buttons close it.
        isCancelable = false
        // The listener may be null; dismiss runs either way, after the callback.
        requireView().findViewById<TextView>(R.id.btn_open).singleClick { v-> openListener?.onClick(v)
            dismiss() }
        requireView().findViewById<TextView>(R.id.tv_cancel).singleClick { v-> cancelListener?.onClick(v)
            dismiss() }

        // The spans are placed by searching the layout's own text, so they depend on its exact
        // wording.
        val inputText = requireView().findViewById<TextView>(R.id.tv_content2).text.toString()
        val spannableString = SpannableString(inputText)

        // Both markers must be in the text, because indexOf would give -1 and setSpan rejects a
        // negative start. For example, if the first marker is at index 10 and the second at 15,
        // the span covers 10 to 17, taking in the leading and trailing spaces.
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(),R.color.permission_privacy_color)),
            inputText.indexOf( " 用"),
            inputText.indexOf( "议 ") + 2,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // This span reuses the same range, and it only responds to taps because the TextView is
        // given LinkMovementMethod below.
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(context, LocalValue.protocolUrl)
                }

                override fun updateDrawState(ds: TextPaint) {
                    // Skipping super drops the default link color and underline, so the
                    // ForegroundColorSpan color shows.
                    ds.isUnderlineText = false // 去除下划线
                }
            },
            inputText.indexOf( " 用"),
            inputText.indexOf( "议 ") + 2,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
// 设置第二个关键词的颜色和点击事件
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(),R.color.permission_privacy_color)),
            inputText.indexOf( " 隐"),
            inputText.indexOf( "策 ") + 2,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(context, LocalValue.privacyUrl)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false // 去除下划线
                }
            },
            inputText.indexOf( " 隐"),
            inputText.indexOf( "策 ") + 2,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.tv_content2).text = spannableString
        requireView().findViewById<TextView>(R.id.tv_content2).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.tv_content2).setHintTextColor(Color.TRANSPARENT)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilt by the system, the dialog has lost the caller's listeners: it closes, and
        // WelcomeActivity's onResume shows the consent flow again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    // 加载布局
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_privacy_info, container, false)
    }



    // 视图创建
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the fragment holds no reference to the caller's listeners.
        openListener = null
        cancelListener = null
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart, once the dialog window exists.
        setWidthByRatio(0.85f)
        this.dialog?.setCanceledOnTouchOutside(false)
    }

    // Builder 类
    class Builder {
        private var openListener: View.OnClickListener? = null
        private var cancelListener: View.OnClickListener? = null
        private var permissionList: ArrayList<String>? = null

        fun setOpenListener(listen: View.OnClickListener?): Builder  = apply { this.openListener = listen }
        fun setCancelListener(listen: View.OnClickListener?): Builder  = apply { this.cancelListener = listen }
        fun setPermissionList(permissionList: ArrayList<String>): Builder =
            apply { this.permissionList = permissionList }
        fun build(): UserPrivacyDialog {
            return UserPrivacyDialog().apply {
                arguments = Bundle().apply {
                }
                // Listeners are set as plain fields, so they live only as long as this instance.
                this.openListener = this@Builder.openListener
                this.cancelListener = this@Builder.cancelListener
            }
        }
    }
}
