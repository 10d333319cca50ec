/*
 * Builds file paths and the config URL anew on each read. Files go under the app's external files
 * directory, or under internal files when external storage is unavailable.
 */
package com.brivono.palm.config

import com.brivono.palm.app.App
import java.io.File

object Constant {
    private val baseDir: File
        get() = App.context.getExternalFilesDir(null) ?: App.context.filesDir

    val mapDir: String
        get() = File(baseDir, "map").absolutePath

    val apkDir: String
        get() = File(baseDir, "apk").absolutePath

    /** The app-config file on the server (a full URL). */
    val appConfigPath: String
        get() = EnvironmentConfig.instance.apiHost + "config/app.json"
}
