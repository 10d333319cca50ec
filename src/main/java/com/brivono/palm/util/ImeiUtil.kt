package com.brivono.palm.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object ImeiUtil {
    /**
     * "imei1" and "imei2" for the two SIM slots. From Android 10 only privileged apps may read the
     * IMEI, and without READ_PHONE_STATE nobody may, so both are "" then.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    @JvmStatic
    fun getImeiMap(context: Context): Map<String, String> {
        val map = HashMap<String, String>()
        map["imei1"] = ""
        map["imei2"] = ""
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        ) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            map["imei1"] = tm.getImei(0) ?: ""
            map["imei2"] = tm.getImei(1) ?: ""
        }
        return map
    }
}
