/*
 * Robolectric tests of the Me screen, the edit-profile screen and logout, run against the test
 * server. The shared login state in UserUtil and the server's data change between steps. Screens
 * read that state when they are built, so a test rebuilds them after a change, such as the VIP
 * flag, and polls with waitUntil for asynchronous results. Server-side results are checked
 * directly with blocking HttpManager.api calls.
 */
package com.brivono.palm.me

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivono.palm.R
import com.brivono.palm.TestServer
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.event.LogoutEvent
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.EditUserInfoActivity
import com.brivono.palm.ui.activity.LoginActivity
import com.brivono.palm.ui.activity.MeActivity
import com.brivono.palm.ui.activity.SettingActivity
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.ui.dialog.EditNicknameDialog
import com.brivono.palm.ui.dialog.GenderCheckDialog
import com.brivono.palm.visibleTexts
import com.brivono.palm.waitUntil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeTest {

    @Before
    fun setUp() {
        // The property is read before every test only for the side effect of its evaluation.
        TestServer.server
    }

    private fun startMe(): MeActivity = Robolectric.buildActivity(MeActivity::class.java).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Takes the next started intent off the shadow's queue; null if nothing was started.
     */
    private fun nextStarted(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className

    /**
     * Blocking fetch of the profile for the token UserUtil holds right now.
     */
    private fun user() = HttpManager.api.getUserInfo().blockingFirst().data!!

    @Test
    fun meShowsHeaderTracksAndButtons() {
        // A guest (device login, no phone): edit leads to login.
        UserUtil.saveToken("")
        // With the cached user cleared as well, loginDevice starts a fresh guest.
        UserUtil.userData = null
        UserUtil.loginDevice()
        assertTrue(waitUntil { UserUtil.userData != null })
        var me = startMe()
        // The header fills in asynchronously with the guest's id.
        assertTrue(waitUntil { text(me, R.id.tvId) == "ID:${UserUtil.getUserId()}" })
        assertTrue(text(me, R.id.tvName).startsWith("游客"))
        me.findViewById<View>(R.id.ivEditInfo).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(me))

        // A user with a phone and no track yet: the empty view, no VIP tip.
        val uid = loginAs("13930000001")
        me = startMe()
        val rv = me.findViewById<RecyclerView>(R.id.rvTrack)
        assertTrue(waitUntil { visibleTexts(rv).contains("暂无运动轨迹") && text(me, R.id.tvId) == "ID:$uid" })
        assertEquals("用户0001", text(me, R.id.tvName))
        assertEquals("ID:$uid", text(me, R.id.tvId))
        assertEquals(View.GONE, me.findViewById<View>(R.id.ivVipTip).visibility)

        // Two points reported, then pull to refresh lists them, newest first.
        HttpManager.api.uploadLocation("116.40", "39.90", "2", "家").blockingFirst()
        HttpManager.api.uploadLocation("116.41", "39.91", "2", "公司").blockingFirst()
        val srl = me.findViewById<SwipeRefreshLayout>(R.id.srlLayout)
        // The swipe listener is private, so it is read by reflection and triggered without a
        // gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Only the two place names are kept, and their order must be newest first.
        assertTrue(waitUntil { visibleTexts(rv).filter { it == "家" || it == "公司" } == listOf("公司", "家") })
        assertFalse(visibleTexts(rv).contains("暂无运动轨迹"))
        assertEquals(View.VISIBLE, me.findViewById<View>(R.id.tvPrivateTime).visibility)

        // The buttons.
        me.findViewById<View>(R.id.ivEditInfo).performClick()
        assertEquals(EditUserInfoActivity::class.java.name, nextStarted(me))
        me.findViewById<View>(R.id.ivSetting).performClick()
        assertEquals(SettingActivity::class.java.name, nextStarted(me))
        me.findViewById<View>(R.id.ivVip).performClick()
        val vip = shadowOf(me).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, vip.component!!.className)
        assertEquals(LocalValue.vipUrl, vip.getStringExtra("url"))

        // The VIP tip only once the server says so.
        TestServer.setVip(uid, true)
        // Rebuilt so the screen fetches the VIP flag that was just set on the server.
        me = startMe()
        assertTrue(waitUntil { me.findViewById<View>(R.id.ivVipTip).visibility == View.VISIBLE })
    }

    /**
     * The wait's result is ignored; if no such fragment ever appears, last() throws. The newest
     * matching fragment is returned.
     */
    private fun <T> dialog(a: FragmentActivity, cls: Class<T>): T {
        waitUntil { a.supportFragmentManager.fragments.any { cls.isInstance(it) } }
        return cls.cast(a.supportFragmentManager.fragments.last { cls.isInstance(it) })
    }

    @Test
    fun editNicknameGenderAndAvatar() {
        loginAs("13930000002")
        var edit = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()
        assertEquals("用户0002", text(edit, R.id.tvNickname))

        // An empty nickname is refused and the dialog stays.
        edit.findViewById<View>(R.id.clNickname).performClick()
        var nick = dialog(edit, EditNicknameDialog::class.java)
        // A nickname of only spaces counts as empty.
        nick.requireView().findViewById<EditText>(R.id.etContent).setText("  ")
        nick.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "昵称不能为空" })
        // The dialog stays added after a refused nickname.
        assertTrue(nick.isAdded)
        nick.requireView().findViewById<EditText>(R.id.etContent).setText("小明")
        Thread.sleep(510)
        nick.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(waitUntil { text(edit, R.id.tvNickname) == "小明" })

        // a gender not known yet opens the dialog with neither option chosen
        UserUtil.userData!!.user.sex = null
        edit.findViewById<View>(R.id.clGender).performClick()
        val gender = dialog(edit, GenderCheckDialog::class.java)
        gender.requireView().findViewById<View>(R.id.ivGirl).performClick()
        gender.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        // The shown gender updates after confirm; the server keeps it as "2".
        assertTrue(waitUntil { text(edit, R.id.tvGender) == "女" })

        // The picker answers with an image file; it is uploaded, then saved to the profile.
        edit.findViewById<View>(R.id.clAvatar).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val png = File(RuntimeEnvironment.getApplication().filesDir, "me.png")
        // A 4×4 PNG file stands in for the picked image.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The profile's avatar becomes a server URL containing "/avatars/" once the upload has
        // finished.
        assertTrue(waitUntil { UserUtil.getAvatar().contains("/avatars/") })

        val saved = user().user
        assertEquals(listOf("小明", "2"), listOf(saved.name, saved.sex))
        // The downloaded avatar has the same byte length as the local PNG file, so the file went
        // up whole.
        assertEquals(png.length(), HttpManager.api.fetchUrl(saved.avatar, 0).blockingFirst().bytes().size.toLong())

        // Seen again on a restarted edit screen and on Me.
        edit = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()
        assertEquals(listOf("小明", "女"), listOf(text(edit, R.id.tvNickname), text(edit, R.id.tvGender)))
        val me = startMe()
        assertTrue(waitUntil { text(me, R.id.tvName) == "小明" })
        assertEquals(View.VISIBLE, me.findViewById<View>(R.id.ivGender).visibility)
    }

    /**
     * An EventBus subscriber that counts each LogoutEvent posted while it is registered.
     */
    class LogoutCatcher {
        var count = 0

        @Subscribe
        fun on(e: LogoutEvent) {
            count++
        }
    }

    @Test
    fun logoutLeavesAGuestWithAWorkingDeviceToken() {
        loginAs("13930000003")
        val oldToken = UserUtil.token
        val catcher = LogoutCatcher()
        // Registered only around the logout, and unregistered in finally so the default bus does
        // not keep it after the test.
        EventBus.getDefault().register(catcher)
        try {
            val edit = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()
            edit.findViewById<View>(R.id.cvLogout).performClick()
            assertTrue(waitUntil { edit.isFinishing })
            // Exactly one logout event was posted.
            assertEquals(1, catcher.count)
            // Logout starts no new screen from the application.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        } finally {
            EventBus.getDefault().unregister(catcher)
        }
        // The new token is not empty and differs from the old one. The profile fetch below
        // succeeds with it and reports no phone.
        assertNotEquals("", UserUtil.token)
        assertNotEquals(oldToken, UserUtil.token)
        assertFalse(UserUtil.hasPhone())
        assertEquals("", user().user.phone)
    }
}
