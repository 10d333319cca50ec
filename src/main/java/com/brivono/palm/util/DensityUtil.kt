/*
 * Converts between dp and pixels using the system display density. Instances read the density once
 * when constructed, while the companion functions read it on every call.
 */
package com.brivono.palm.util

import android.content.res.Resources

class DensityUtil {
    var density: Float

    init {
        val dm = Resources.getSystem()
                .displayMetrics
        density = dm.density
    }

    fun dpToPx(dipValue: Float): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives 28
        // px.
        return (dipValue * density + 0.5f).toInt()
    }

    fun pxToDp(pxValue: Int): Float {
        return pxValue / density
    }

    companion object {

        fun dpToPx(dipValue: Float): Int {
            val dm = Resources.getSystem()
                    .displayMetrics
            return (dipValue * dm.density + 0.5f).toInt()
        }

        fun pxToDp(pxValue: Int): Float {
            val dm = Resources.getSystem()
                    .displayMetrics
            return pxValue / dm.density
        }
    }
}
