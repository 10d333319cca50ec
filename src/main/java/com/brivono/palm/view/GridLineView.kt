/*
 * Draws a light grey rule-of-thirds grid over the view. It places two horizontal and two vertical
 * hairlines at one third and two thirds of the measured size, and the stroke width is set once in
 * the constructor from 0.8 dp.
 */
package com.brivono.palm.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.brivono.palm.util.dpToPxFloat

class GridLineView : View {

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint.color = Color.parseColor("#E0E0E0")
        paint.strokeWidth = 0.8F.dpToPxFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Positions come from measuredWidth and measuredHeight. For example, a 300×600 view gets
        // horizontal lines at y=200 and y=400 and vertical lines at x=100 and x=200.
        canvas?.drawLine(0F, measuredHeight / 3F, measuredWidth.toFloat(), measuredHeight / 3F, paint)
        canvas?.drawLine(0F, measuredHeight / 3F * 2, measuredWidth.toFloat(), measuredHeight / 3F * 2, paint)

        canvas?.drawLine(measuredWidth / 3F, 0F, measuredWidth / 3F, measuredHeight.toFloat(), paint)
        canvas?.drawLine(measuredWidth / 3F * 2, 0F, measuredWidth / 3F * 2, measuredHeight.toFloat(), paint)
    }
}
