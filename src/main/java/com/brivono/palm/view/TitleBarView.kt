/*
 * A Toolbar that can centre its title when the isCenter attribute is set. On every measure pass it
 * reads the title, navigation button and logo views from Toolbar's private fields by reflection.
 * It then sets the title start margin so that the title sits midway across the bar. If reflection
 * fails, the stack trace is printed and the margin is left unchanged.
 */
package com.brivono.palm.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.brivono.palm.R

class TitleBarView : Toolbar {

    private var isCenter = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.toolbarStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // An id is assigned only when the layout gives none.
        if (id == View.NO_ID) {
            id = com.brivono.rtlfmlocationxjw.R.id.mTitleBar
        }

        // The attributes are read through the TitleBar styleable with the same default style
        // attribute that was passed to the superclass.
        var array: TypedArray? = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, 0)
        // isCenter turns centring on; it defaults to false.
        isCenter = array!!.getBoolean(R.styleable.TitleBar_isCenter, false)
        array.recycle()

        array = context.obtainStyledAttributes(attrs, R.styleable.Toolbar, defStyleAttr, 0)
        array.recycle()
    }

    /**
     * 标题栏居中
     */
    private fun setTitleCenter() {
        try {
            val toolbarClass = Class.forName("androidx.appcompat.widget.Toolbar")

            val titleField = toolbarClass.getDeclaredField("mTitleTextView")
            titleField.isAccessible = true
            val mTitleTextView = titleField.get(this) as TextView?

            val navButtonField = toolbarClass.getDeclaredField("mNavButtonView")
            navButtonField.isAccessible = true
            val mNavButtonView = navButtonField.get(this) as ImageButton?

            val logoField = toolbarClass.getDeclaredField("mLogoView")
            logoField.isAccessible = true
            val mLogoView = logoField.get(this) as ImageView?

            var logoWidth = 0
            if (mLogoView != null) {
                logoWidth = mLogoView.measuredWidth
            }

            // A missing title or navigation button counts as zero width, so before either exists
            // the centring depends only on the bar width and the logo.
            val titleWidth = mTitleTextView?.measuredWidth ?: 0
            val navButtonWidth = mNavButtonView?.measuredWidth ?: 0
            // The nav button and logo widths are taken off the half-gap because the title margin
            // is applied after those views. Example: bar 1080, title 300, nav 144 and no logo give
            // (1080-300)/2 = 390, so the margin is 246.
            val width = (measuredWidth - titleWidth) / 2
            setTitleMarginStart(width - navButtonWidth - logoWidth)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // This runs after super.onMeasure, so the bar and its child views already have their
        // measured widths.
        if (isCenter) {
            setTitleCenter()
        }
    }
}
