package com.brivono.palm.util

import android.content.Context
import android.content.pm.PackageManager

object UmengUtil {
    @JvmStatic
    fun getChannel(context: Context): String = getMetaData(context, "UMENG_CHANNEL") ?: "official"

    @JvmStatic
    fun getAppKey(context: Context): String = getMetaData(context, "UMENG_APPKEY") ?: ""

    /**
     * A manifest <meta-data> value of the application, as text; null when it is absent.
     */
    private fun getMetaData(context: Context, key: String): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)?.toString()
    }
}
