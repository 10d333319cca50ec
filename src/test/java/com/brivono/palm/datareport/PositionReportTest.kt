/*
 * Drives PositionReportManager through the report modes read from the SpUtil key
 * "positionReportMode" and checks what reaches the test server. Fixes are fed through the shadow
 * LocationManager, and time moves forward on the main looper's clock. Mode 1 uploads each fix,
 * mode 3 uploads none, and mode 2 (used when the key is absent) uploads one fix on start and then
 * one a minute. Every mode change is followed by manager.start(), and the steps must stay in this
 * order because the server count carries over from one step to the next (2, then 3, then 4).
 */
package com.brivono.palm.datareport

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.brivono.palm.startAsGuest
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.util.SpUtil
import com.brivono.palm.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PositionReportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Reads the logged-in user's stored points with a blocking call, in the server's newest-first
     * order; a null list counts as no points.
     */
    private fun serverPoints(): List<Pair<Double, Double>> =
        HttpManager.api.getAllLocations().blockingFirst().data!!.list.orEmpty().map { it.lat.toDouble() to it.lng.toDouble() }

    /**
     * A GPS fix stamped with the current wall time and elapsed realtime, so it looks like a fresh
     * reading.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun positionsReachTheServerPerModeAndStopInMode3() {
        startAsGuest()
        loginAs("13940000011")
        // Only the GPS provider is enabled, so every fix the manager sees comes from
        // simulateLocation on that provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val manager = PositionReportManager.getInstance()

        // 1: every location change
        SpUtil.putInt("positionReportMode", 1)
        // start() is called after each mode change so the manager picks up the new value.
        manager.start()
        shadowOf(lm).simulateLocation(fix(30.1, 120.1))
        assertTrue(waitUntil { serverPoints().size == 1 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the device gives a fix every 2 s
        shadowOf(lm).simulateLocation(fix(30.2, 120.2))
        assertTrue(waitUntil { serverPoints().size == 2 })
        assertEquals(listOf(30.2 to 120.2, 30.1 to 120.1), serverPoints()) // newest first

        // 3: stopped
        SpUtil.putInt("positionReportMode", 3)
        manager.start()
        shadowOf(lm).simulateLocation(fix(30.3, 120.3))
        // Two minutes of looper time, then a one-second pause (the condition never holds), give
        // mode 3 every chance to upload 30.3; the count must stay at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        waitUntil(1_000) { false }
        assertEquals(2, serverPoints().size)

        // 2 (the default): one fix at once, then one a minute
        SpUtil.remove("positionReportMode")
        manager.start()
        // On start, mode 2 uploads the last known fix right away, which is 30.3 from the mode 3
        // step, so the count goes from 2 to 3.
        assertTrue(waitUntil { serverPoints().size == 3 })
        assertEquals(30.3 to 120.3, serverPoints().first())
        shadowOf(lm).simulateLocation(fix(30.4, 120.4))
        waitUntil(1_000) { false }
        assertEquals("no upload between the minutes", 3, serverPoints().size)
        // A full minute on the looper lets the one-a-minute upload send the newest fix, 30.4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(waitUntil { serverPoints().size == 4 })
        assertEquals(30.4 to 120.4, serverPoints().first())

        SpUtil.remove("positionReportMode") // SpUtil's store outlives this test's application
        // Restarting leaves the manager running in the default mode for whatever runs next.
        manager.start()
    }
}
