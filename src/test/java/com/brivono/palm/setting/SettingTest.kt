/*
 * Checks the settings screens against the shared TestServer: the rows of the main list, the three
 * location-upload modes and the two privacy choices. Rows are reached through clickRow and read
 * through titles and checked; the first two scroll each position into view and wait for its
 * holder, since RecyclerView binds only what is laid out. Results come from the next started
 * intent, toasts, the latest dialog, the mode stored in SpUtil, a private field of the
 * PositionReportManager singleton, and user info read back from the server through the API. Child
 * activities are built by the test from captured intents, because Robolectric only records a
 * start.
 */
package com.brivono.palm.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivono.palm.R
import com.brivono.palm.TestServer
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.PositionReportManager
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.PrivacySettingActivity
import com.brivono.palm.ui.activity.SettingActivity
import com.brivono.palm.ui.activity.SettingLocationActivity
import com.brivono.palm.ui.activity.SettingPrivacyActivity
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.util.SpUtil
import com.brivono.palm.visibleTexts
import com.brivono.palm.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingTest {

    @Before
    fun setUp() {
        TestServer.server
    }

    /**
     * The row is scrolled into view and its holder awaited, since an off-screen row has none; the
     * 200 ms pause afterwards lets the click's work settle before the caller reads results.
     */
    private fun clickRow(rv: RecyclerView, i: Int) {
        rv.scrollToPosition(i)
        waitUntil { rv.findViewHolderForAdapterPosition(i) != null }
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        waitUntil(200) { false }
    }

    /**
     * Each row's visible texts joined with commas, so a row with a single text reads as that text
     * alone.
     */
    private fun titles(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map {
        rv.scrollToPosition(it)
        waitUntil { rv.findViewHolderForAdapterPosition(it) != null }
        visibleTexts(rv.findViewHolderForAdapterPosition(it)!!.itemView).joinToString()
    }

    /** The titles of the rows whose check mark shows. */
    private fun checked(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
        .filter { it.findViewById<View>(R.id.ivCheck).visibility == View.VISIBLE }
        .map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    /**
     * Robolectric hands out each started intent once, so a later read gives null unless something
     * new was started; the assertNull checks rely on this.
     */
    private fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test
    fun settingRowsDoWhatTheySay() {
        val app = RuntimeEnvironment.getApplication()
        val s = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val rv = s.findViewById<RecyclerView>(R.id.rvSetting)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // List order here fixes the indexes clickRow uses below: 0 for location through 6 for the
        // version.
        assertEquals(listOf("定位设置", "隐私设置", "清空缓存", "用户反馈", "隐私协议", "用户协议", "版本 $version"), titles(rv))
        assertTrue(version!!.isNotEmpty())

        clickRow(rv, 0)
        assertEquals(SettingLocationActivity::class.java.name, started(s)!!.component!!.className)
        clickRow(rv, 1)
        assertEquals(SettingPrivacyActivity::class.java.name, started(s)!!.component!!.className)

        // A file inside a folder of the cache directory; clearing must remove both the file and
        // the folder.
        val junk = File(app.cacheDir, "img/a.bin").apply { parentFile!!.mkdirs(); writeText("x") }
        clickRow(rv, 2)
        assertFalse(junk.exists() || junk.parentFile!!.exists())
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "清理成功!" })

        // Feedback: no mail app gives the message; with one, a chooser carrying the subject.
        clickRow(rv, 3)
        // No activity handles mailto yet, so the click gives a toast and starts nothing.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "邮箱不存在" })
        assertNull(started(s))
        val mailApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" } }
        // A resolver registered for this exact SENDTO intent gives the second click a mail app to
        // offer.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@feedback.example")), mailApp)
        clickRow(rv, 3)
        val chooser = started(s)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:support@feedback.example", mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("一键反馈"))
        // The body must carry text naming the Android version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Android "))

        clickRow(rv, 4)
        assertEquals(LocalValue.privacyUrl, started(s)!!.getStringExtra("url"))
        clickRow(rv, 5)
        val protocol = started(s)!!
        assertEquals(WebViewActivity::class.java.name, protocol.component!!.className)
        assertEquals(LocalValue.protocolUrl, protocol.getStringExtra("url"))
        clickRow(rv, 6)
        // The version row starts nothing.
        assertNull(started(s))
    }

    /**
     * Reads the singleton's private mode by reflection, to show that a choice reaches the running
     * reporter and is not only stored.
     */
    private fun reportMode(): Int =
        PositionReportManager::class.java.getDeclaredField("mode").apply { isAccessible = true }.getInt(PositionReportManager.getInstance())

    @Test
    fun locationModesAreStoredAndApplied() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = Robolectric.buildActivity(SettingLocationActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvSettingLocation)
        // Rows map to modes 1, 2 and 3 in order, as the clicks below show; at the start, row 1 is
        // the checked one.
        waitUntil { rv.childCount == 3 }
        assertEquals(listOf("每分钟上传"), checked(rv))

        clickRow(rv, 2)
        assertEquals(3, SpUtil.getIntOrDefault("positionReportMode", 2))
        assertEquals(listOf("停止上传"), checked(rv))
        assertEquals(3, reportMode())

        // Real-time needs background location: asked for; a denial keeps the mode and points to the settings.
        clickRow(rv, 0)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), asked.requestedPermissions.toList())
        // The denial is fed back by hand, since Robolectric only records the request.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains("实时上传 需要开启后台定位权限 请手动开启"))
        assertEquals(3, SpUtil.getIntOrDefault("positionReportMode", 2))
        assertEquals(listOf("停止上传"), checked(rv))

        // With background location already granted, the click applies mode 1 at once and also
        // opens the battery-optimisation request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        clickRow(rv, 0)
        assertEquals(1, SpUtil.getIntOrDefault("positionReportMode", 2))
        assertEquals(listOf("实时上传"), checked(rv))
        assertEquals(1, reportMode())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started(a)!!.action)

        clickRow(rv, 1)
        assertEquals(2, SpUtil.getIntOrDefault("positionReportMode", 2))
        assertEquals(listOf("每分钟上传"), checked(rv))
        assertEquals(2, reportMode())
    }

    /**
     * Reads the logged-in user's privacy fields back from the server.
     */
    private fun privacy() = HttpManager.api.getUserInfo().blockingFirst().data!!.privateX

    @Test
    fun privacyChoicesGoToTheServer() {
        loginAs("13930000011")
        // The controller is kept so the screen can be paused and resumed later.
        val sp = Robolectric.buildActivity(SettingPrivacyActivity::class.java).setup()
        val labels = { listOf(R.id.tvLocationInfo, R.id.tvRequestInfo).map { sp.get().findViewById<TextView>(it).text.toString() } }
        assertEquals(listOf("所有人可见", "手动通过"), labels())

        // The location row's intent carries mode 0; the test builds PrivacySettingActivity from
        // that captured intent.
        sp.get().findViewById<View>(R.id.clLocation).performClick()
        val toLocation = started(sp.get())!!
        assertEquals(0, toLocation.getIntExtra("mode", -1))
        val loc = Robolectric.buildActivity(PrivacySettingActivity::class.java, toLocation).setup().get()
        val rv = loc.findViewById<RecyclerView>(R.id.rvPrivacy)
        waitUntil { rv.childCount == 2 }
        assertEquals(listOf("所有人可见"), checked(rv))
        clickRow(rv, 0)
        assertTrue(waitUntil { checked(rv) == listOf("好友可见") })
        // Both fields read 2: the location type changed, and the friend type keeps the value it
        // already had.
        assertEquals(listOf("2", "2"), privacy().let { listOf(it.private_local_type, it.private_friend_type) })

        sp.get().findViewById<View>(R.id.clFriendRequest).performClick()
        val friend = Robolectric.buildActivity(PrivacySettingActivity::class.java, started(sp.get())).setup().get()
        val rv2 = friend.findViewById<RecyclerView>(R.id.rvPrivacy)
        waitUntil { rv2.childCount == 3 }
        assertEquals(listOf("手动通过"), checked(rv2))
        clickRow(rv2, 2)
        assertTrue(waitUntil { checked(rv2) == listOf("72小时通过") })
        // Row 2 sets the friend type to 3 while the location type stays 2.
        assertEquals(listOf("2", "3"), privacy().let { listOf(it.private_local_type, it.private_friend_type) })

        // After pause and resume, the screen's labels show both new choices.
        sp.pause().resume()
        assertEquals(listOf("好友可见", "72小时通过"), labels())

        // Without cached user data a choice sends nothing.
        UserUtil.userData = null
        clickRow(rv2, 0)
        waitUntil(500) { false }
        assertEquals("3", privacy().private_friend_type)
    }
}
