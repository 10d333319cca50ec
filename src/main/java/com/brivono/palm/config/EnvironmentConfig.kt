package com.brivono.palm.config

import android.content.pm.PackageManager
import com.brivono.palm.app.App

/**
 * The server address: the manifest meta-data "API_HOST" of the application (a string, or a
 * reference to one). It always ends with "/", as Retrofit's base URL must.
 */
class EnvironmentConfig private constructor() {

    val apiHost: String

    init {
        val context = App.context
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        val value = metaData?.get("API_HOST")
        val host = if (value is Int) context.getString(value) else value?.toString() ?: ""
        apiHost = if (host.endsWith("/")) host else "$host/"
    }

    companion object {
        val instance: EnvironmentConfig by lazy { EnvironmentConfig() }
    }
}
