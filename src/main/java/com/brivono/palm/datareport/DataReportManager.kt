/*
 * Uploads the events queued in the local log in batches, and alongside them a snapshot of device
 * details. A repeating timer calls reportData once a minute on the main thread. Each call adds a
 * heartbeat event, takes the whole log through DataReportSaveUtil.readLog (which also empties it)
 * and posts the entries gzipped as one JSON body. A failed post writes the batch back so the next
 * call retries it, and stopTimer ends the timer with one last call that skips the heartbeat.
 */
package com.brivono.palm.datareport

import android.content.Context
import android.text.TextUtils

import com.brivono.palm.app.ActivityLifecycleCallbacksImpl
import com.brivono.palm.app.App
import com.brivono.palm.config.EnvironmentConfig
import com.brivono.palm.http.HttpManager
import com.brivono.palm.util.DeviceUtil
import com.brivono.palm.util.RxUtils
import com.brivono.palm.util.Util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Observer

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

import java.util.concurrent.TimeUnit

class DataReportManager {
    /**
     * Set at construction, so while the app is in the foreground the first device-info upload
     * waits until one minute after this object was created.
     */
    private var lastReportTime: Long = System.currentTimeMillis()

    companion object {
        private var instance: DataReportManager? = null
            @JvmName("instanceOrNew") get() {
                if (field == null) {
                    field = DataReportManager()
                }
                return field
            }

        // Reading instance goes through its getter, which creates the object on first read, so the
        // !! here does not meet null.
        fun getInstance(): DataReportManager {
            return instance!!
        }
    }

    private var disposable: Disposable? = null

    fun startTimer() {
        if (disposable == null || disposable!!.isDisposed) {
            // The first tick comes 60 seconds after subscribing, not at once. The guard above
            // stops a second call from starting another timer while one is running.
            disposable = Observable.interval(60, 60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    reportData(false)
                }
        }
    }

    fun stopTimer() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
        // Runs even when no timer was active. It passes true, so no heartbeat is logged, and if
        // the log is then empty it returns before the device-info upload.
        reportData(true)
    }

    private fun collectDeviceInfo(context: Context): HashMap<String, Any> {
        val parameters = HashMap<String, Any>()
        parameters["os_ver"] = DeviceUtil.getOsVersion()
        parameters["model"] = DeviceUtil.getModel()
        parameters["brand"] = DeviceUtil.getBrand()
        parameters["intranet_ip"] = DeviceUtil.getIpAddress(context)
        val networkType = DeviceUtil.getNetworkType(context)
        var ssid = ""
        if (networkType == "wifi") {
            // Quotes are removed from the network name, and the !! requires getSsid to return a
            // value whenever the type is "wifi".
            ssid = DeviceUtil.getSsid(context)!!.replace("\"".toRegex(), "")
        }
        parameters["ssid"] = ssid
        parameters["network_type"] = networkType
        parameters["mac"] = DeviceUtil.getMacAddress(context)
        parameters["battery"] = DeviceUtil.getBattery(context).toString()
        parameters["is_simulator"] = 0
        parameters["is_root"] = DeviceUtil.isRoot().toString()
        parameters["device_feature"] = ""
        return parameters
    }

    private fun reportData(isAppMinimized: Boolean) {
        if (!isAppMinimized) {
            DataReportUtil.reportEvent("app_heartbeat", null)
        }
        val params = HashMap<String, Any>()
        // readLog empties the file before returning; a failed upload below writes the batch back.
        var data = DataReportSaveUtil.readLog(App.context)
        // These returns come before the try, so the finally below, and with it the device-info
        // upload, runs only when the log had entries. On timer ticks the heartbeat just appended
        // is normally one of them.
        if (TextUtils.isEmpty(data)) return
        if (data.endsWith("###")) {
            data = data.substring(0, data.length - "###".length)
        }
        Timber.i("sendDataReport："+ data)
        // Example: a log of [a]###[b]### becomes [a]###[b] and splits into "[a]" and "[b]", each
        // one stored event array.
        val rd = data.split("###")
        if (rd.isEmpty()) return
        try {
            try {
                val allData = JSONArray()
                for (s in rd) {
                    // If one piece is not a valid JSON array, the exception is caught below and
                    // nothing is posted. readLog has already emptied the log and only onError
                    // writes it back, so that batch is not retried.
                    val subArray = JSONArray(s)
                    allData.put(subArray)
                }
                params["rd"] = allData
                params["rc"] = DataReportUtil.buildDeviceArray()
                params["v"] = 1
                // The body has the form {"rd":[[event],...],"rc":[device entries],"v":1} and is
                // gzipped before posting.
                val json = JSONObject(params).toString()
                val result = Util.gzip(json)
                val body = RequestBody.create(
                    MediaType.parse("application/gzip-json"),
                    result
                )
                HttpManager.getInstance().postDataReport(EnvironmentConfig.instance.apiHost + "api/v1/g-location/l/b", body)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onSubscribe(d: Disposable) {
                        }

                        override fun onNext(responseBody: ResponseBody) {
                            Timber.i("sendDataReport success")
                        }

                        override fun onError(e: Throwable) {
                            Timber.i("sendDataReport error");
                            // appendLog adds one "###" back, so the log format holds. The batch
                            // now sits after any events stored meanwhile, and their timestamps at
                            // index 0 still show the true order.
                            DataReportSaveUtil.appendLog(App.context, data)
                        }

                        override fun onComplete() {
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // while isForeground() holds, device info is uploaded at most once a minute
            if (!ActivityLifecycleCallbacksImpl.isForeground() || System.currentTimeMillis() - lastReportTime >= 60000) {
                // Updated before the upload starts, so a failed upload still counts as this
                // minute's one; its result and errors are ignored.
                lastReportTime = System.currentTimeMillis()
                HttpManager.getInstance()
                    .uploadDeviceInfo(collectDeviceInfo(App.context))
                    .compose(RxUtils.applySchedulers())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onSubscribe(d: Disposable) {
                        }

                        override fun onNext(responseBody: ResponseBody) {
                        }

                        override fun onError(e: Throwable) {
                        }

                        override fun onComplete() {
                        }
                    })
            }
        }
    }
}
