/*
 * Reports whether the GPS provider is switched on in system settings. It does not check location
 * permission or whether a fix exists.
 */
package com.brivono.palm.util

import android.content.Context
import android.location.LocationManager

object GpsUtil {
    fun isGpsEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
