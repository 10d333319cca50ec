/*
 * Turns app events into stored log entries and builds the device array sent with each upload.
 * Every logging helper ends in saveEvent, which writes a six-element JSON array [time in millis,
 * event, ext, designator, content, time] through DataReportSaveUtil.appendLog. DataReportManager
 * reads buildDeviceArray each time it posts a batch.
 */
package com.brivono.palm.datareport

import android.os.Build

import com.brivono.palm.app.App
import com.brivono.palm.config.LocalValue
import com.brivono.palm.util.DeviceUtil
import com.brivono.palm.util.LocationUtils
import com.brivono.palm.util.SpUtil
import com.brivono.palm.util.UmengUtil
import com.brivono.palm.util.Util

import org.json.JSONArray
import org.json.JSONException

object DataReportUtil {

    //默认值传空字符串
    fun reportEvent(event: String?, ext: String?, designator: String? = "", content: String? = "", time: String? = "") {
        saveEvent(event, ext, designator, content, time)
    }

    fun logEventWithType(event: String?, type: String?) {
        reportEvent(event, type)
    }

    fun logEventWithExtra(event: String?, ext: String?, params: String?) {
        reportEvent(event, ext, params)
    }

    /**
     * value1 becomes designator and value2 becomes content; time stays "".
     */
    fun logEventWithValues(event: String?, ext: String?, value1: String?, value2: String?) {
        reportEvent(event, ext, value1, value2)
    }

    // params3 is stored ahead of params1 and params2
    fun logEvent(event: String?, params1: String?, params2: String?, params3: String? = null) {
        // Example: logEvent("e", "a", "b") stores designator "", content "a" and time "b".
        saveEvent(event, null, params3, params1, params2)
    }

    fun logEventWithLabel(event: String?, label: String?, value: String?) {
        // Label and value become content and time, and designator stays "".
        logEvent(event, label, value)
    }

    fun saveEvent(event: String?, ext: String?, designator: String?, content: String?, time: String?) {
        val safeExt = ext ?: ""
        val safeDesignator = designator ?: ""
        val safeContent = content ?: ""
        val safeTime = time ?: ""
        val data = JSONArray()
        // Index 0 is the time of saving, not of upload, so retried batches keep their original
        // times.
        data.put(System.currentTimeMillis())
        data.put(event)
        data.put(safeExt)
        data.put(safeDesignator)
        data.put(safeContent)
        data.put(safeTime)
        DataReportSaveUtil.appendLog(App.context, data.toString())
    }

    /**
     * The entries carry no keys, so only their order identifies them. There are 26 in all, with
     * the coordinates last at positions 24 and 25, and adding or removing one shifts every later
     * position. Empty strings and the fixed false hold places. The network type is read once and
     * used for both the SSID check and its own entry.
     */
    fun buildDeviceArray(): JSONArray {
        val deviceArray = JSONArray()
        val context = App.context
        val appKey = UmengUtil.getAppKey(context)
        val networkType = DeviceUtil.getNetworkType(context)
        deviceArray.put(DeviceUtil.getDeviceId(context))
        deviceArray.put(DeviceUtil.getVersionName(context))
        deviceArray.put(DeviceUtil.getAppVersionCode(context))
        deviceArray.put(SpUtil.getString("oaid")) //oaid
        deviceArray.put("")
        deviceArray.put("")
        deviceArray.put(DeviceUtil.getMacAddress(context))
        deviceArray.put("")
        deviceArray.put("android")
        deviceArray.put(DeviceUtil.getOsVersion())
        deviceArray.put(Build.VERSION.SDK_INT)
        deviceArray.put(Util.getCountry(context))
        deviceArray.put(Util.getLanguage(context))
        deviceArray.put(appKey)
        deviceArray.put(DeviceUtil.getBattery(context))
        deviceArray.put(DeviceUtil.getModel())
        deviceArray.put(DeviceUtil.getBrand())
        var ssid = ""
        if (networkType == "wifi") {
            ssid = DeviceUtil.getSsid(context)!!.replace("\"".toRegex(), "")
        }
        deviceArray.put(ssid)
        deviceArray.put(networkType)
        deviceArray.put(DeviceUtil.getIpAddress(context))
        deviceArray.put(DeviceUtil.isRoot())
        deviceArray.put(LocalValue.isFirstStart)
        deviceArray.put(false)
        deviceArray.put("")
        val location = LocationUtils.getCachedCoordinates()
        // -1 fills both coordinate positions when the cache is missing or not deviceArray pair.
        if (location == null || location.size != 2) {
            deviceArray.put(-1)
            deviceArray.put(-1)
        } else {
            // If adding a coordinate throws, the exception is only logged and the array is
            // returned without one or both coordinates.
            try {
                deviceArray.put(location[0])
                deviceArray.put(location[1])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return deviceArray
    }
}
