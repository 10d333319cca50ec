/*
 * Picks the freshest last-known position from the enabled location providers without asking for a
 * new fix, so the result may be old or absent.
 */
package com.brivono.palm.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.brivono.palm.app.App

object LocationUtils {
    /**
     * [latitude, longitude] of the newest position the system still holds from any provider, or
     * null without location permission or when there is none.
     */
    @SuppressLint("MissingPermission")
    fun getCachedCoordinates(): DoubleArray? {
        val context = App.context
        // Either fine or coarse permission is enough, and null comes back only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var newest: Location? = null
        // getProviders(true) lists only enabled providers, and a provider with no stored fix is
        // skipped. For example, a gps fix at time 1000 and a network fix at time 2000 give the
        // network fix. On equal times the first fix seen stays.
        for (provider in lm.getProviders(true)) {
            val location = lm.getLastKnownLocation(provider) ?: continue
            if (newest == null || location.time > newest.time) newest = location
        }
        return newest?.let { doubleArrayOf(it.latitude, it.longitude) }
    }
}
