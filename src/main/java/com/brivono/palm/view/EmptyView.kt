/*
 * A builder for an empty-state view. The setters store a picture resource and a text and return
 * this for chaining. build() creates a new vertical, centred LinearLayout on every call, so
 * calling it again makes another independent view.
 */
package com.brivono.palm.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivono.palm.util.DensityUtil

/**
 * Builds a list's empty state: a picture above a line of grey text, centred.
 */
class EmptyView(private val context: Context) {
    /**
     * 0 means no picture, and build() then adds only the text.
     */
    private var logoResId = 0
    private var content: String? = null

    fun setLogoResId(resId: Int): EmptyView {
        logoResId = resId
        return this
    }

    fun setContent(text: String): EmptyView {
        content = text
        return this
    }

    fun build(): View {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // 40dp of top and bottom padding, converted to pixels for the current screen density.
        val padding = DensityUtil.dpToPx(40f)
        layout.setPadding(0, padding, 0, padding)
        if (logoResId != 0) {
            val logo = ImageView(context)
            logo.setImageResource(logoResId)
            layout.addView(logo)
        }
        val text = TextView(context)
        text.text = content
        text.setTextColor(Color.parseColor("#999999"))
        text.textSize = 14f
        text.gravity = Gravity.CENTER
        // 12dp above the text separates it from the picture.
        text.setPadding(0, DensityUtil.dpToPx(12f), 0, 0)
        layout.addView(text)
        return layout
    }
}
