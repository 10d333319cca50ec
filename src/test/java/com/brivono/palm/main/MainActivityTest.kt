package com.brivono.palm.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.brivono.palm.TestServer
import com.brivono.palm.config.UserUtil
import com.brivono.palm.entity.NearbyUserEntity.LocationListBean
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.FriendsActivity
import com.brivono.palm.ui.activity.LoginActivity
import com.brivono.palm.ui.activity.MainActivity
import com.brivono.palm.ui.activity.MeActivity
import com.brivono.palm.ui.activity.MessageActivity
import com.brivono.palm.ui.activity.SearchActivity
import com.brivono.palm.ui.activity.WelcomeActivity
import com.brivono.palm.ui.adapter.HomeFriendAdapter
import com.brivono.palm.util.SpUtil
import com.brivono.palm.viewmodels.MainViewModel
import com.brivono.palm.waitUntil
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = HttpManager.api

    @Before
    fun fresh() {
        TestServer.server
        SpUtil.putBoolean("userPrivacyFlag", true)
        UserUtil.saveToken("")
        UserUtil.userData = null
    }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.markers(): List<Marker> =
        AMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(aMap) as List<Marker>

    private fun MainActivity.markerOf(userId: String) = markers().firstOrNull { (it.getObject() as? LocationListBean)?.user?.user_id == userId }

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Logs [phone] in and returns its id and token. */
    private fun user(phone: String): Pair<String, String> = loginAs(phone) to UserUtil.token

    @Test
    fun locationFixShowsOwnMarkerAndNearbyUsersFromServer() {
        val (strangerId, _) = user("13910000101")
        api.uploadLocation("116.401", "39.901", "1", "here").blockingFirst()
        user("13910000102")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val main = main()
        shadowOf(lm).simulateLocation(fix(39.9, 116.4))

        assertTrue(waitUntil { main.markerOf(strangerId) != null })
        assertEquals(39.9, main.mMarker!!.position.latitude, 1e-9)
        assertEquals(116.4, main.mMarker!!.position.longitude, 1e-9)
        assertTrue(main.markers().contains(main.mMarker))
        val stranger = main.markerOf(strangerId)!!
        assertEquals(39.901, stranger.position.latitude, 1e-9)
        assertEquals(2, (stranger.getObject() as LocationListBean).type)
    }

    @Test
    fun firstStartWithLastKnownFixShowsOwnMarkerBeforeDeviceLoginEnds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(fix(39.95, 116.45))
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val next = shadowOf(welcome).nextStartedActivity

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(waitUntil { main.mMarker != null })
        assertEquals(39.95, main.mMarker!!.position.latitude, 1e-9)
    }

    @Test
    fun caredFriendIsListedAndBadgesCountWith99Cap() {
        val (friendId, friendToken) = user("13910000111")
        val (_, otherToken) = user("13910000112")
        val (_, myToken) = user("13910000113")
        api.applyFriend("13910000111").blockingFirst()
        UserUtil.saveToken(friendToken)
        val applyId = api.getFriendApplyNotices().blockingFirst().data!!.notices!!.first().apply_id!!
        api.passFriendApply(applyId, applyId).blockingFirst()
        UserUtil.saveToken(otherToken)
        api.applyFriend("13910000113").blockingFirst()
        UserUtil.saveToken(myToken)
        api.setFriendCare(friendId, 1).blockingFirst()

        val main = main()
        assertTrue(waitUntil { main.list_card.visibility == View.VISIBLE && main.message_tv.visibility == View.VISIBLE })
        assertEquals(listOf(friendId), (main.friend_rv.adapter as HomeFriendAdapter).data.map { it.friend_display_id })
        assertEquals("1", main.message_tv.text.toString())
        assertEquals("1", main.friend_tv.text.toString())

        ViewModelProvider(main)[MainViewModel::class.java].getMessageNumbers().value = listOf(150, 0)
        assertEquals("99+", main.message_tv.text.toString())
        assertEquals(View.GONE, main.friend_tv.visibility)
    }

    @Test
    fun buttonsOpenTheirScreensAndLoginWithoutPhone() {
        UserUtil.loginDevice()
        assertTrue(waitUntil { UserUtil.userData != null })
        val main = main()
        fun opened(view: View): String {
            view.performClick()
            return shadowOf(main).nextStartedActivity.component!!.className
        }
        assertEquals(MeActivity::class.java.name, opened(main.cvAvt))
        assertEquals(SearchActivity::class.java.name, opened(main.cvSearch))
        assertEquals(LoginActivity::class.java.name, opened(main.message_iv))
        assertEquals(LoginActivity::class.java.name, opened(main.friend_iv))

        user("13910000121")
        assertEquals(MessageActivity::class.java.name, opened(main.message_iv))
        assertEquals(FriendsActivity::class.java.name, opened(main.friend_iv))
    }

    @Test
    fun aStartWithoutExtrasWhileTrackingAsksForNoOtherUser() {
        val (other, _) = user("13970000002")
        val me = loginAs("13970000001")
        TestServer.setVip(me, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("mode", 1).putExtra("trackUserId", other))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "未能获取用户轨迹" })
        ShadowToast.reset()
        // WelcomeActivity starts the map with no extras, for example from a push notification.
        controller.newIntent(Intent(app, MainActivity::class.java))
        waitUntil(2_000) { false }
        assertNotEquals("用户不存在", ShadowToast.getTextOfLatestToast())
    }
}
