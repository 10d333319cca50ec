/*
 * Hands out one shared partial wake lock. Each call first releases any lock still held and drops
 * it, then creates a fresh reference-counted lock tagged with PositionReportManager's class name
 * and acquires it with no timeout.
 */
package com.brivono.palm.util

import android.content.Context
import android.os.PowerManager
import com.brivono.palm.datareport.PositionReportManager

/**
 * WakeLock 工具类
 */
object WakeLockUtils {
    private var wakeLock:PowerManager.WakeLock?=null

    //获得并设置电源锁
    @Synchronized
    fun acquireWakeLock(context: Context): PowerManager.WakeLock? {
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
            wakeLock = null
        }
        if (wakeLock == null) {
            val pManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return null
            wakeLock = pManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                PositionReportManager::class.java.name
            )
            if (wakeLock != null) {
                wakeLock!!.setReferenceCounted(true)
                wakeLock!!.acquire()
            }
        }
        return wakeLock
    }
}
