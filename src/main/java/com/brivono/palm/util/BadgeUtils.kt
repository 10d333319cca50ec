package com.brivono.palm.util

import android.content.Context

object BadgeUtils {
    /**
     * Launcher badges have no common Android API (each launcher has its own), so the count is only
     * stored, under "badge_count".
     */
    fun updateBadge(count: Int, context: Context) {
        SpUtil.putInt("badge_count", count)
    }
}
