/*
 * Sets up process-wide services when the application starts. The application context is stored in
 * a companion field, then preferences and the database are opened, a debug log tree is planted,
 * lifecycle callbacks are registered and the badge job is scheduled. SDKs that need consent start
 * later, in initAfterPrivacy, which reads the same context field, so it must run after onCreate.
 */
package com.brivono.palm.app

import android.app.Application
import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.brivono.palm.datareport.DataReportManager
import com.brivono.palm.db.DBManager
import com.brivono.palm.push.MGtPushIntentService
import com.brivono.palm.util.JobUtil
import com.brivono.palm.util.SpUtil
import com.igexin.sdk.PushManager
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so that code reading App.context during the following set-up finds it
        // set.
        context = this
        SpUtil.init(this)
        DBManager.init(this)
        // A tree is planted only when none exists, so a second plant cannot make every line log
        // twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }
        registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksImpl)
        JobUtil.scheduleBadgeJob(this)
    }

    companion object {
        /**
         * Because this is lateinit, reading it before onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context

        /**
         * The SDK set-up that needs the user's privacy consent: map, location and search privacy
         * flags, push, and the data report timer.
         */
        fun initAfterPrivacy() {
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
            MapsInitializer.updatePrivacyShow(context, true, true)
            MapsInitializer.updatePrivacyAgree(context, true)
            ServiceSettings.updatePrivacyShow(context, true, true)
            ServiceSettings.updatePrivacyAgree(context, true)
            PushManager.getInstance().initialize(context)
            PushManager.getInstance().registerPushIntentService(context, MGtPushIntentService::class.java)
            // The lifecycle callbacks start the timer only when consent is already stored as the
            // first activity starts. Consent given while the app is in the foreground therefore
            // needs this direct start.
            DataReportManager.getInstance().startTimer()
        }
    }
}
