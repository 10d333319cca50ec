/*
 * Bitmap helpers: a RenderScript blur on a downscaled copy, a snapshot of a View drawn onto a new
 * bitmap, and rotation by right angles. Each call allocates and returns a new bitmap, except that
 * rotateBitmap returns its input for angles other than 90, 180 and 270.
 */
package com.brivono.palm.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import kotlin.math.roundToInt

object ImageUtil {
    /*
     * Lower means smaller size which is faster to blur
     * But higher means more quality
     */
    private const val SCALE = 0.4f

    /**
     * Blur the loaded [Bitmap] with radius passed
     */
    fun blurBitmap(context: Context?, image: Bitmap, blurRadius: Float): Bitmap? {
        // The copy is scaled by SCALE before blurring to keep the work small. A 1000×500 image
        // becomes 400×200, and the result is returned at that reduced size.
        val inputBitmap = Bitmap.createScaledBitmap(
            image, (image.width * SCALE).roundToInt(),
            (image.height * SCALE).roundToInt(), false
        )
        val output =  Bitmap.createBitmap(inputBitmap)
        val renderScript = RenderScript.create(context)
        val theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        val tmpIn = Allocation.createFromBitmap(renderScript, inputBitmap)
        val tmpOut = Allocation.createFromBitmap(renderScript, output)
        theIntrinsic.setRadius(blurRadius)
        theIntrinsic.setInput(tmpIn)
        theIntrinsic.forEach(tmpOut)
        tmpOut.copyTo(output)
        // Once output holds the result, the RenderScript objects are destroyed.
        tmpIn.destroy()
        tmpOut.destroy()
        theIntrinsic.destroy()
        renderScript.destroy()
        return output
    }

    fun captureView(view: View): Bitmap? {
        // Uses the measured size, so the view must be measured first; zero dimensions make
        // createBitmap throw.
        val b = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        view.draw(c)
        return b
    }

// 旋转
fun rotateBitmap(
        bm: Bitmap,  // 要被旋转的bitmap
        degree: Int
): Bitmap { // 旋转的角度
    var tagDegree = degree
    // Brings negative angles into the positive range, so -90 becomes 270.
    if (tagDegree < 0) { // 修复负数模式为正数模式
        tagDegree = tagDegree % 360 + 360
    } else {
        tagDegree %= 360
    }
    var bh = bm.height
    var bw = bm.width
    val matrix = Matrix()
    matrix.setRotate(
            tagDegree.toFloat(), bw.toFloat() / 2,
            bh.toFloat() / 2
    )
    var dx = 0f
    var dy = 0f
    // Rotating about the origin sends 90° content to negative x, 270° content to negative y and
    // 180° content to both. dx and dy shift it back into view, and for 90 and 270 the output width
    // and height swap.
    when (tagDegree) {
        90 -> {
            dx = bh.toFloat()
            var temp = bh
            bh = bw
            bw = temp
        }
        270 -> {
            dy = bw.toFloat()
            var temp = bh
            bh = bw
            bw = temp
        }
        180 -> {
            dy = bh.toFloat()
            dx = bw.toFloat()
        }
        else -> return bm
    }
    val m = FloatArray(9)
    matrix.getValues(m) // m中排列分别为：x缩放，x斜切，x移动距离，y斜切，y缩放，y移动距离，0，0，1
    // Replaces the translation m[2], m[5] from the centre rotation with dx, dy, so the rotated
    // image starts at the output's top-left corner.
    matrix.postTranslate(dx - m[2], dy - m[5])
    // RGB_565 has no alpha channel, so transparency is not kept.
    val resizedBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565)
    val paint = Paint()
    val canvas = Canvas(resizedBitmap)
    canvas.drawBitmap(bm, matrix, paint)
    return resizedBitmap
}
}
