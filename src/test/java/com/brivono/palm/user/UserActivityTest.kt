/*
 * Opens another user's profile page as different kinds of viewer and checks what it shows and
 * sends, against the shared TestServer. Each test first logs in as the profile's owner to upload
 * positions or set privacy, keeps that token when it must later read the owner's requests, then
 * logs in as the viewer. open builds the page from an intent with the owner's id and waits until
 * the id and the action button show, so checks after it see a loaded page. Friend requests are
 * confirmed from the owner's side through noticesOf, which leaves the owner's token saved for any
 * later API call.
 */
package com.brivono.palm.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivono.palm.R
import com.brivono.palm.TestServer
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.db.DBManager
import com.brivono.palm.entity.FriendNoticeEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.LoginActivity
import com.brivono.palm.ui.activity.UserActivity
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.ui.dialog.ApplyFriendDialog
import com.brivono.palm.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {

    private fun open(userId: String): UserActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), UserActivity::class.java)
            .putExtra("user_id", userId).putExtra("local_id", userId).putExtra("userType", 2)
        val page = Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
        // The wait covers the user request: the id text and the action button appear only once it
        // has loaded.
        assertTrue(waitUntil { page.text(R.id.tvId) == "ID:$userId" && page.shown(R.id.btnConfirm) })
        return page
    }

    private fun UserActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun UserActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Counts the adapter's items, not the rows on screen.
     */
    private fun UserActivity.tracks() = findViewById<RecyclerView>(R.id.rvTrack).adapter!!.itemCount

    private fun upload(count: Int) = repeat(count) {
        // Longitude grows by 0.001° per index, from 121.400 upward, so each point differs;
        // latitude stays fixed.
        HttpManager.api.uploadLocation("${121.40 + it / 1000.0}", "31.20", "1", "").blockingFirst()
    }

    /** The requests a user has received, read through the app's API with that user's session. */
    private fun noticesOf(token: String): List<FriendNoticeEntity> {
        // Saving the owner's token makes this and every later API call run as that user.
        UserUtil.saveToken(token)
        return HttpManager.api.getFriendApplyNotices().blockingFirst().data!!.notices!!
    }

    private fun UserActivity.applyAndSeeDialog() {
        // The sleep keeps this click apart from any earlier tap, so the button's tap guard does
        // not drop it.
        Thread.sleep(650)
        findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(waitUntil { supportFragmentManager.fragments.any { it is ApplyFriendDialog } })
    }

    /** A user's pull on the list: the layout's refresh listener runs, as the layout runs it at the end of a pull. */
    private fun SwipeRefreshLayout.pull() {
        // Set by hand because the listener alone does not show the spinner; the caller then waits
        // for the page to clear it.
        isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun aStrangerNeedsMembershipAndSeesTheSameBlurOnEveryVisit() {
        TestServer.server
        val other = loginAs("13920000032")
        upload(3)
        loginAs("13920000031")

        val page = open(other)
        assertEquals("用户0032", page.text(R.id.tvName))
        assertEquals("ID:$other", page.text(R.id.tvId))
        assertTrue(page.shown(R.id.svBlur))
        assertTrue(!page.shown(R.id.srlLayout))
        assertTrue(!page.shown(R.id.cvNoView))
        assertEquals("开通会员", page.text(R.id.btnConfirm))
        // A blur type is chosen and stored on the first visit; later visits must reuse it.
        assertTrue(waitUntil { DBManager.getDB().getBlurDao().findByUserId(other) != null })
        val blur = DBManager.getDB().getBlurDao().findByUserId(other)!!.type

        Thread.sleep(650)
        page.findViewById<View>(R.id.btnConfirm).performClick()
        val next = shadowOf(page).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        // A non-member's button opens the membership page in the web view.
        assertEquals(LocalValue.vipUrl, next.getStringExtra("url"))

        // Each of three more visits must read back the same stored blur type.
        repeat(3) {
            open(other)
            waitUntil(500) { false }
            assertEquals(blur, DBManager.getDB().getBlurDao().findByUserId(other)!!.type)
        }
    }

    @Test
    fun aMemberSeesTheTrackPagedAndRefreshedAndCanApply() {
        TestServer.server
        val other = loginAs("13920000042")
        val otherToken = UserUtil.token
        // 25 points fill one page of 20 plus a partial second page of 5.
        upload(25)
        val me = loginAs("13920000041")
        TestServer.setVip(me, true)

        val page = open(other)
        waitUntil { page.tracks() == 20 }
        assertTrue(page.shown(R.id.srlLayout))
        assertTrue(!page.shown(R.id.svBlur))
        assertEquals(20, page.tracks())

        // Scrolling to the end loads the second page; a second scroll past the last page adds
        // nothing.
        page.findViewById<RecyclerView>(R.id.rvTrack).scrollBy(0, 100_000)
        assertTrue(waitUntil { page.tracks() == 25 })
        page.findViewById<RecyclerView>(R.id.rvTrack).scrollBy(0, 100_000)
        waitUntil(1_000) { false }
        assertEquals(25, page.tracks())

        val refresh = page.findViewById<SwipeRefreshLayout>(R.id.srlLayout)
        // A refresh reloads from the first page, dropping the count back to 20.
        refresh.pull()
        assertTrue(waitUntil { !refresh.isRefreshing })
        assertEquals(20, page.tracks())

        assertEquals("申请好友", page.text(R.id.btnConfirm))
        page.applyAndSeeDialog()
        // The owner has one request, with status 1.
        assertEquals(listOf(1), noticesOf(otherToken).map { it.status })
    }

    @Test
    fun aUserWhoShowsFriendsOnlyGetsTheNoViewCardAndAnApplyButton() {
        TestServer.server
        val other = loginAs("13920000052")
        val otherToken = UserUtil.token
        // The owner sets both privacy fields to 2, the value the settings test shows for the
        // friends-only location choice.
        HttpManager.api.updatePrivacy("2", "2").blockingFirst()
        upload(2)
        loginAs("13920000051")

        val page = open(other)
        assertTrue(page.shown(R.id.cvNoView))
        assertTrue(page.shown(R.id.svBlur))
        assertEquals("申请好友", page.text(R.id.btnConfirm))
        page.applyAndSeeDialog()
        val notice = noticesOf(otherToken).single()
        assertEquals("13920000051", notice.phone)
        assertNotNull(notice.apply_id)

        // A visitor with no phone is sent to log in instead.
        UserUtil.saveToken("")
        UserUtil.loginDevice()
        waitUntil { UserUtil.isLoggedIn() && UserUtil.userData?.user?.phone == "" }
        val guest = open(other)
        Thread.sleep(650)
        guest.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        // Still a single notice: the guest's click sent no request.
        assertEquals(1, noticesOf(otherToken).size)
    }
}
