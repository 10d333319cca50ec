package com.brivono.palm.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object IntentWrapper {
    /**
     * Asks the user to exempt the app from battery optimisation, so that the feature named by
     * reason (e.g. "实时上传") keeps running in the background. Does nothing below Android 6 or when
     * the app is already exempt.
     */
    @SuppressLint("BatteryLife")
    fun whiteListIntent(activity: Activity, reason: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(activity.packageName)) return
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:${activity.packageName}")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
