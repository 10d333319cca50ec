/*
 * Checks event reporting end to end against the test server. One test leaves a screen and expects
 * its show event and the device info to reach the server, and the local log to be emptied. The
 * other appends events directly and checks their positional JSON layout in the log and the size
 * and fixed fields of the device array. Server methods are called by reflection because the server
 * object may belong to another Robolectric sandbox's class loader.
 */
package com.brivono.palm.datareport

import com.brivono.palm.TestServer
import com.brivono.palm.app.ActivityLifecycleCallbacksImpl
import com.brivono.palm.ui.activity.SettingActivity
import com.brivono.palm.util.DeviceUtil
import com.brivono.palm.util.SpUtil
import com.brivono.palm.waitUntil
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataReportTest {
    private val app = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun reportRows(): List<JSONArray> =
        (TestServer.server.javaClass.getMethod("reportRows").invoke(TestServer.server) as List<String>).map { JSONArray(it) }

    @Suppress("UNCHECKED_CAST")
    private fun deviceInfo(deviceId: String): Map<String, String>? =
        TestServer.server.javaClass.getMethod("deviceInfo", String::class.java).invoke(TestServer.server, deviceId) as Map<String, String>?

    @Test
    fun eventsOfAScreenReachTheReportEndpointWhenTheAppIsLeft() {
        TestServer.server
        SpUtil.putBoolean("userPrivacyFlag", true)
        // the started-activity count is process state; earlier tests may have left activities started
        ActivityLifecycleCallbacksImpl::class.java.getDeclaredField("startedCount").apply { isAccessible = true }
            .setInt(null, 0)
        // Rows left by earlier tests may carry the same event name, so only rows timed at or after
        // this moment count.
        val start = System.currentTimeMillis()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // Stopping the only started activity counts as leaving the app, which is when the upload
        // happens.
        setting.pause().stop()
        assertTrue(waitUntil { reportRows().any { it.getString(1) == "app_setting_show" && it.getLong(0) >= start } })
        val row = reportRows().last { it.getString(1) == "app_setting_show" }
        // Positions 1 to 5 hold the event name, the page and then three empty fields.
        assertEquals(listOf("app_setting_show", "app_setting_page", "", "", ""), (1..5).map { row.getString(it) })
        // leaving the app also uploads the device info
        assertTrue(waitUntil { deviceInfo(DeviceUtil.getDeviceId(app)) != null })
        val info = deviceInfo(DeviceUtil.getDeviceId(app))!!
        assertEquals(DeviceUtil.getModel(), info["model"])
        assertEquals("0", info["is_simulator"])
        // the sent events left the log
        assertEquals("", DataReportSaveUtil.readLog(app))
        SpUtil.remove("userPrivacyFlag") // SpUtil's store outlives this test's application
    }

    @Test
    fun eventsAreKeptAsPositionalRowsUntilRead() {
        // With null extra parameters the row still has five fields, and the missing ones are
        // filled with empty strings.
        DataReportUtil.reportEvent("app_dialog_gender_show", null)
        DataReportUtil.reportEvent("app_dialog_gender_confirm_click", "app_gender_dialog", "2")
        // logEvent's arguments land in a different order: p3 at position 3, p1 and p2 at positions
        // 4 and 5, and position 2 stays empty, as the assertion on rows[2] shows.
        DataReportUtil.logEvent("e", "p1", "p2", "p3")
        // An append with a null context is not stored, so three rows come back rather than four.
        DataReportSaveUtil.appendLog(null, "[\"dropped\"]")
        val log = DataReportSaveUtil.readLog(app)
        // Each row is followed by a ### separator, so the trailing one is removed before
        // splitting.
        val rows = log.removeSuffix("###").split("###").map { JSONArray(it) }
        assertEquals(3, rows.size)
        assertEquals(listOf("app_dialog_gender_show", "", "", "", ""), (1..5).map { rows[0].getString(it) })
        assertEquals(listOf("app_dialog_gender_confirm_click", "app_gender_dialog", "2", "", ""), (1..5).map { rows[1].getString(it) })
        assertEquals(listOf("e", "", "p3", "p1", "p2"), (1..5).map { rows[2].getString(it) })
        // Reading drains the log, so a second read is empty.
        assertEquals("", DataReportSaveUtil.readLog(app))
        // the device array: 26 positional fields, -1 for both coordinates without a known position
        val device = DataReportUtil.buildDeviceArray()
        // Index 8 holds the platform name, and indexes 24 and 25 hold the coordinates.
        assertEquals(26, device.length())
        assertEquals("android", device.getString(8))
        assertEquals(-1, device.getInt(24))
        assertEquals(-1, device.getInt(25))
    }
}
