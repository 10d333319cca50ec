package com.brivono.palm.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

class DeviceUtil {
    companion object {
        fun getOsVersion(): String = Build.VERSION.RELEASE

        fun getModel(): String = Build.MODEL

        fun getBrand(): String = Build.BRAND

        fun getManufacturer(): String = Build.MANUFACTURER

        /**
         * A random UUID made on first use and kept in the app's preferences, so it stays the same
         * until the app data is cleared.
         */
        @Synchronized
        fun getDeviceId(context: Context): String {
            val sp = context.getSharedPreferences("device", Context.MODE_PRIVATE)
            val saved = sp.getString("device_id", null)
            if (!saved.isNullOrEmpty()) return saved
            val id = UUID.randomUUID().toString()
            sp.edit().putString("device_id", id).apply()
            return id
        }

        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        /**
         * Since Android 6 apps get no real MAC address (only the constant 02:00:00:00:00:00), so none
         * is reported.
         */
        fun getMacAddress(context: Context): String = ""

        fun getAppVersionCode(context: Context): Long =
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

        fun getVersionName(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

        /**
         * Width x height in pixels, e.g. "1080x2340".
         */
        fun getScreenSize(context: Context): String {
            val dm = context.resources.displayMetrics
            return "${dm.widthPixels}x${dm.heightPixels}"
        }

        /**
         * The first IPv4 address of an interface that is up and not loopback, or "".
         */
        fun getIpAddress(context: Context): String {
            try {
                for (ni in NetworkInterface.getNetworkInterfaces()) {
                    if (!ni.isUp || ni.isLoopback) continue
                    for (address in ni.inetAddresses) {
                        if (address is Inet4Address) return address.hostAddress ?: ""
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * "wifi", "mobile", "other" or "none".
         */
        @Suppress("DEPRECATION")
        fun getNetworkType(context: Context): String {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            if (info == null || !info.isConnected) return "none"
            return when (info.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "mobile"
                else -> "other"
            }
        }

        /**
         * The SSID in double quotes as Android gives it; "<unknown ssid>" without location access.
         */
        @Suppress("DEPRECATION")
        fun getSsid(context: Context): String? {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return wm.connectionInfo?.ssid
        }

        /**
         * Battery level in percent.
         */
        fun getBattery(context: Context): Int {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }

        fun isRoot(): Boolean {
            val paths = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su")
            return paths.any { File(it).exists() }
        }

        fun hideKeyboard(activity: Activity, view: View) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
