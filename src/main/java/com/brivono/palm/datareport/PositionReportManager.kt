package com.brivono.palm.datareport

import android.os.Handler
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.brivono.palm.app.App
import com.brivono.palm.http.HttpManager
import com.brivono.palm.util.RxUtils
import com.brivono.palm.util.SpUtil
import timber.log.Timber

/**
 * Uploads the device position in the mode chosen in SettingLocationActivity (SpUtil
 * "positionReportMode"): 1 every location change, 2 (the default) one fix a minute, 3 none.
 * start() applies the stored mode again.
 */
class PositionReportManager private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private var client: AMapLocationClient? = null
    private var mode = 3

    private val everyMinute = object : Runnable {
        override fun run() {
            client?.startLocation()
            handler.postDelayed(this, 60 * 1000L)
        }
    }

    fun start() {
        handler.removeCallbacks(everyMinute)
        client?.stopLocation()
        mode = SpUtil.getIntOrDefault("positionReportMode", 2)
        if (mode != 1 && mode != 2) return
        if (client == null) {
            client = AMapLocationClient(App.context).apply {
                setLocationListener(AMapLocationListener { onLocation(it) })
            }
        }
        if (mode == 1) {
            client!!.startLocation()
        } else {
            handler.post(everyMinute)
        }
    }

    private fun onLocation(location: AMapLocation) {
        // In the per-minute mode one fix is enough until the next tick.
        if (mode == 2) {
            client?.stopLocation()
        }
        if (location.errorCode != 0) return
        HttpManager.api.uploadLocation(
            location.longitude.toString(), location.latitude.toString(), mode.toString(), ""
        )
            .compose(RxUtils.applySchedulers())
            .subscribe({ }, { Timber.w(it, "position upload failed") })
    }

    companion object {
        private val instance = PositionReportManager()

        fun getInstance(): PositionReportManager = instance
    }
}
