package com.brivono.palm.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.brivono.palm.datareport.DataReportManager
import com.brivono.palm.util.SpUtil

/**
 * Keeps AppManager's activity stack and counts started activities. The data report timer runs
 * while the app is in the foreground (after consent) and is flushed when the app is left.
 */
object ActivityLifecycleCallbacksImpl : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    fun isForeground(): Boolean = startedCount > 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        AppManager.appManager.addActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1 && SpUtil.getBoolean("userPrivacyFlag")) {
            DataReportManager.getInstance().startTimer()
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0 && SpUtil.getBoolean("userPrivacyFlag")) {
            DataReportManager.getInstance().stopTimer()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        AppManager.appManager.removeActivity(activity)
    }
}
