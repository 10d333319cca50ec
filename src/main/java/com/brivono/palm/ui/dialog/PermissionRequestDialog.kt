/*
 * Shows a non-cancelable permission prompt whose texts are styled at runtime by searching the
 * laid-out strings for marker characters. The Builder hands two click listeners straight to
 * fields, not to the arguments, so they exist only on the instance it built. setupViews wires open
 * and close, each forwarding the clicked view and then dismissing. It turns the two bracketed
 * titles in tv_content into colored links that open WebViewActivity, and bolds and recolors
 * phrases in tv_content2, choosing the text and the ranges by SDK level.
 */
package com.brivono.palm.ui.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivono.palm.R
import com.brivono.palm.config.LocalValue
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.util.clickWithTrigger

/**
 * 定位权限请求
 */
class PermissionRequestDialog : BaseDialogFragment() {
    private var openListener: View.OnClickListener? = null
    private var closeListener: View.OnClickListener? = null

    /**
     * 初始化View
     */
    private fun setupViews() {
        setCancelable(false) // 防止被返回键盘返回
        requireView().findViewById<TextView>(R.id.btn_open).clickWithTrigger { //开启权限
            openListener?.onClick(it)
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.close_tv).clickWithTrigger { //关闭
            closeListener?.onClick(it)
            dismiss()
        }
        var text: String
        var startIndex: Int
        var endIndex: Int
        var clickableSpan: ClickableSpan
        val tvContent = requireView().findViewById<TextView>(R.id.tv_content)
        text = tvContent.text.toString()
        var style = SpannableString(text)
        // The span runs from the first 《用 through 议》. If 《用 is at index 4 and 议》 at 12, the end is
        // 14, covering indices 4 to 13. Both markers must occur in the layout text.
        style.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.permission_privacy_color)),
            text.indexOf("《用"),
            text.indexOf("议》") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        startIndex = text.indexOf("《用")
        endIndex = text.indexOf("议》") + 2
        // Uses the same range as the color span; updateDrawState turns off the underline, so the
        // link shows only by its color.
        clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(context, LocalValue.protocolUrl)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        style.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        style.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.permission_privacy_color)),
            text.indexOf("《隐"),
            text.indexOf("策》") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // Repeats the pattern for the 《隐…策》 title, which opens the privacy URL instead of the
        // protocol URL.
        startIndex = text.indexOf("《隐")
        endIndex = text.indexOf("策》") + 2
        clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(context, LocalValue.privacyUrl)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        style.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        tvContent.text = style
        //为了让ClickableSpan可以响应点击
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        //提示文字颜色设为透明
        tvContent.setHintTextColor(Color.TRANSPARENT)

        // On Q and above the text is replaced before styling, so every indexOf search below runs
        // on the Q string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val tvContent2 = requireView().findViewById<TextView>(R.id.tv_content2)
            tvContent2.text = getString(R.string.permission_request_content2_Q)
        }

        val tvContent2 = requireView().findViewById<TextView>(R.id.tv_content2)
        text = tvContent2.text.toString()
        style = SpannableString(text)
        // The 设…息 range is styled only below Q, on the layout's own text; its end reaches one
        // character past 息.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            style.setSpan(
                StyleSpan(Typeface.BOLD),
                text.indexOf("设"),
                text.indexOf("息") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            style.setSpan(
                ForegroundColorSpan(Color.parseColor("#001500")),
                text.indexOf("设"),
                text.indexOf("息") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        // Applied at every SDK level. The range ends one character past the first 置: with 位 at 3
        // and 置 at 7 the end is 9, covering indices 3 to 8.
        style.setSpan(
            StyleSpan(Typeface.BOLD),
            text.indexOf("位"),
            text.indexOf("置") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        style.setSpan(
            ForegroundColorSpan(Color.parseColor("#001500")),
            text.indexOf("位"),
            text.indexOf("置") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        tvContent2.text = style
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilt by the system, the dialog has lost the caller's listeners: it closes, and
        // WelcomeActivity's onResume shows the consent flow again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_permission_request, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.openListener = null
        this.closeListener = null
    }

    override fun onStart() {
        super.onStart()
        setWidthByRatio(0.85f)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    class Builder {
        private var openListener: View.OnClickListener? = null
        private var closeListener: View.OnClickListener? = null
        fun setOpenListener(openListener: View.OnClickListener?): Builder {
            this.openListener = openListener
            return this
        }

        fun setCloseListener(closeListener: View.OnClickListener?): Builder {
            this.closeListener = closeListener
            return this
        }

        /**
         * The empty Bundle carries no data. The listeners are set only on the returned instance,
         * so a copy rebuilt by the system has none.
         */
        fun build(): PermissionRequestDialog {
            val dialog = PermissionRequestDialog()
            val bundle = Bundle()
            dialog.arguments = bundle
            dialog.openListener = openListener
            dialog.closeListener = closeListener
            return dialog
        }
    }
}
