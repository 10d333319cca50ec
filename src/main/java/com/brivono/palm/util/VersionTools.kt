package com.brivono.palm.util

import android.app.Activity

object VersionTools {
    /**
     * No update channel: there is no server that publishes newer versions, so there is nothing to
     * compare with and nothing is shown.
     */
    fun checkVersion(activity: Activity, silent: Boolean) {
    }
}
