/*
 * Supplies a DialogFragment base that makes the window background transparent on start, swallows
 * RuntimeExceptions from show and showNow, and forwards dismissals to an optional listener. Its
 * sizing, gravity, dim and animation helpers all edit the dialog's Window, so they only take
 * effect once the dialog exists. Most return silently without it, but setWidthByRatio and
 * setSizeByRatio dereference it with !! and throw. Each helper reads window.attributes, changes
 * fields and writes the object back, which makes the window apply the change.
 */
package com.brivono.palm.ui.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class BaseDialogFragment : DialogFragment() {
    /**
     * Forwarded from onDismiss and cleared in onDestroyView, so the fragment stops holding the
     * caller's object once its view is gone.
     */
    private var dismissListener : DialogInterface.OnDismissListener? = null


    /**
     * Returns this so it can be chained before show.
     */
    fun setDismissListener(dismissListener : DialogInterface.OnDismissListener): BaseDialogFragment {
        this.dismissListener = dismissListener
        return this
    }
    /**
     * 全屏显示
     */
    fun setFullscreen() {
        dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * 设置背景变暗的透明度
     *
     * @param dimAmount 透明度大小
     */
    fun setDimAmount(dimAmount: Float) {
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val lp = window.attributes
        lp.dimAmount = dimAmount
        // Writing attributes back pushes the change to the window; 1.0 dims fully and 0 not at
        // all.
        window.attributes = lp
    }

    /**
     * 宽高填满全屏
     */
    fun setMatchParentSize() {
        val dialog = dialog ?: return
        val window = dialog.window!!
        // Zero padding lets the content reach the window edges instead of stopping at the decor
        // background's padding.
        window.decorView.setPadding(0, 0, 0, 0)
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
    }

    /**
     * 宽度为窗内容宽度，高度为全屏
     */
    fun setWrapWidthMatchHeight() {
        val dialog = dialog ?: return
        val window = dialog.window!!
        window.decorView.setPadding(0, 0, 0, 0)
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
    }

    /**
     * 宽度为全屏，高度为窗内容高度
     */
    fun setMatchWidthWrapHeight() {
        val dialog = dialog ?: return
        val window = dialog.window!!
        window.decorView.setPadding(0, 0, 0, 0)
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = params
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissListener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (dismissListener != null) {
            dismissListener!!.onDismiss(dialog)
        }
    }

    override fun onStart() {
        super.onStart()
        // 背景透明，并隐藏标题分割线
        val dialog = dialog
        if (dialog != null) {
            // A transparent background lets the layout draw its own shape. The divider is found by
            // resource name, and ?. skips it when no such view exists.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.findViewById<View>(
                requireContext().resources.getIdentifier(
                    "android:id/titleDivider",
                    null,
                    null
                )
            )?.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    fun setGravity(gravity: Int) {
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val params = window.attributes
        // For example, Gravity.BOTTOM pins the dialog to the lower edge.
        params.gravity = gravity
        window.attributes = params
    }

    /**
     * 设置比例宽度，高度为wrap_content
     *
     * @param widthRatio
     */
    fun setWidthByRatio(widthRatio: Float) {
        val window = dialog!!.window!!
        window.decorView.setPadding(0, 0, 0, 0)
        val params = window.attributes
        // Width is a truncated fraction of the screen pixels: 1080 × 0.8 gives 864.
        params.width = (resources.displayMetrics.widthPixels * widthRatio).toInt()
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = params
    }

    /**
     * 设置比例宽高
     *
     * @param widthRatio
     * @param heightRatio
     */
    fun setSizeByRatio(widthRatio: Float, heightRatio: Float) {
        val window = dialog!!.window!!
        window.decorView.setPadding(0, 0, 0, 0)
        val params = window.attributes
        params.width = (resources.displayMetrics.widthPixels * widthRatio).toInt()
        // Height works the same way: 2340 × 0.5 gives 1170.
        params.height = (resources.displayMetrics.heightPixels * heightRatio).toInt()
        window.attributes = params
    }

    /**
     * 设置宽高
     *
     * @param width
     * @param height
     */
    fun setSize(width: Int, height: Int) {
        // Without a dialog or window nothing happens. Values are pixels or LayoutParams constants
        // such as MATCH_PARENT.
        val window: Window? = dialog?.window
        window?.decorView?.setPadding(0, 0, 0, 0)
        val params: WindowManager.LayoutParams? = window?.attributes
        params?.width = width
        params?.height = height
        if (window != null && params != null) {
            window.attributes = params
        }
    }

    /**
     * 显示对话框，忽略显示时抛出的异常
     *
     * @param manager
     * @param tag
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Any RuntimeException, such as IllegalStateException after the FragmentManager saved
            // its state, is swallowed; the dialog just doesn't appear and the caller gets no
            // signal.
            super.show(manager, tag)
        } catch (ignored: RuntimeException) {
        }

    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        try {
            super.showNow(manager, tag)
        } catch (ignored: RuntimeException) {
        }

    }

    /**
     * 取消背景变暗
     *
     */
    fun clearDimAmount() {
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val lp = window.attributes
        // Zero removes background dimming entirely.
        lp.dimAmount = 0f
        window.attributes = lp
    }

    /**
     * 设置对话框弹出动画
     * @param windowAnimations Int
     */
    fun setWindowAnimations(windowAnimations:Int){
        val dialog = dialog ?: return
        // Expects a style resource. Subclasses call this from onCreateView, when the dialog
        // already exists.
        dialog.window?.setWindowAnimations(windowAnimations)
    }

}
