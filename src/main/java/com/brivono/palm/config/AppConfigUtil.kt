package com.brivono.palm.config

import com.brivono.palm.util.SpUtil

object AppConfigUtil {
    /** Stores the app-config JSON; the web bridge hands it to pages as "AppConfigValue". */
    fun saveConfig(config: String) {
        SpUtil.putString("AppConfigValue", config)
    }
}
