package com.brivono.palm.app

import android.app.Activity

/**
 * The stack of live activities, fed by ActivityLifecycleCallbacksImpl.
 */
class AppManager private constructor() {

    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /** The most recently created activity that is not destroyed yet. */
    fun currentActivity(): Activity? = activities.lastOrNull()

    companion object {
        val appManager = AppManager()
    }
}
