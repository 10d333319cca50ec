/*
 * Robolectric tests drive MainActivity, the map screen, against the test server and check what it
 * draws and opens. Each test logs users in through the helpers and seeds server state with
 * blocking HttpManager.api calls. Those calls act as whoever's token UserUtil currently holds, so
 * the helpers switch tokens and leave the viewer's token in place before the activity is built.
 * Location comes from the shadowed LocationManager as simulated fixes. The map's private markers,
 * polylines and click listener are read by reflection. Asynchronous results are awaited with
 * waitUntil before the assertions run.
 */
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
import com.brivono.palm.startAsGuest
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
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Polyline
import com.brivono.palm.R
import com.brivono.palm.db.DBManager
import com.brivono.palm.ui.activity.UserActivity
import com.brivono.palm.ui.dialog.NetworkSettingDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so the application is looked up again on every access rather than captured once.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter: HttpManager.api is read at each use.
     */
    private val api get() = HttpManager.api

    /**
     * Runs before every test, so each one starts from the guest state that startAsGuest sets up.
     */
    @Before
    fun fresh() = startAsGuest()

    /**
     * setup() takes the activity through create, start, resume and visible, so its startup
     * requests have already been issued when this returns.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reflection on AMap's private list of added markers; the viewer's own marker is in it as well
     * as the nearby users' markers.
     */
    private fun MainActivity.markers(): List<Marker> =
        AMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(aMap) as List<Marker>

    /**
     * Only markers whose attached object is a LocationListBean for this user match; the safe cast
     * skips any others. Returns null until such a marker has been added.
     */
    private fun MainActivity.markerOf(userId: String) = markers().firstOrNull { (it.getObject() as? LocationListBean)?.user?.user_id == userId }

    /**
     * A GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime times.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Logs [phone] in and returns its id and token. */
    private fun user(phone: String): Pair<String, String> = loginAs(phone) to UserUtil.token

    /** The user of [myToken] applies to [phone]'s user ([friendToken]), who accepts; then cares for them. */
    private fun befriendAndCare(phone: String, friendToken: String, myToken: String) {
        // The request is sent as the applicant.
        UserUtil.saveToken(myToken)
        api.applyFriend(phone).blockingFirst()
        UserUtil.saveToken(friendToken)
        // Takes the first notice on the friend's side as the application just made.
        val applyId = api.getFriendApplyNotices().blockingFirst().data!!.notices!!.first().apply_id!!
        api.passFriendApply(applyId, applyId).blockingFirst()
        // Read while the friend's token is active, so this is the friend's own id.
        val friendId = api.getUserInfo().blockingFirst().data!!.user.user_id
        UserUtil.saveToken(myToken)
        // Care is set from the applicant's side, and the applicant's token is left active for the
        // caller.
        api.setFriendCare(friendId, 1).blockingFirst()
    }

    @Test
    fun locationFixShowsOwnMarkerAndNearbyUsersFromServer() {
        // The stranger reports a position. uploadLocation takes longitude first, so this is
        // latitude 39.901, longitude 116.401.
        val (strangerId, _) = user("13910000101")
        api.uploadLocation("116.401", "39.901", "1", "here").blockingFirst()
        // Logging in the second user makes them the viewer; the stranger's id was kept from the
        // first login.
        user("13910000102")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val main = main()
        // The viewer's fix is 0.001° from the stranger in each coordinate, close enough for the
        // server's nearby list.
        shadowOf(lm).simulateLocation(fix(39.9, 116.4))

        // The stranger's marker appears only after the fix has been sent and the nearby list has
        // come back.
        assertTrue(waitUntil { main.markerOf(strangerId) != null })
        assertEquals(39.9, main.mMarker!!.position.latitude, 1e-9)
        assertEquals(116.4, main.mMarker!!.position.longitude, 1e-9)
        // The viewer's own marker is kept in the same marker list as the nearby users.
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
        // The fix is simulated before any activity exists, so it is the last known location when
        // the map starts.
        shadowOf(lm).simulateLocation(fix(39.95, 116.45))
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The intent WelcomeActivity starts is replayed to build MainActivity, as a first start
        // would.
        val next = shadowOf(welcome).nextStartedActivity

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // No new fix is simulated after the map starts, so the marker can only come from the
        // earlier last-known fix.
        assertTrue(waitUntil { main.mMarker != null })
        assertEquals(39.95, main.mMarker!!.position.latitude, 1e-9)
    }

    @Test
    fun caredFriendIsListedAndBadgesCountWith99Cap() {
        val (friendId, friendToken) = user("13910000111")
        api.uploadLocation("116.41", "39.91", "1", "").blockingFirst()
        val (_, otherToken) = user("13910000112")
        val (_, myToken) = user("13910000113")
        // After this the friend is cared for, and the viewer's token is active.
        befriendAndCare("13910000111", friendToken, myToken)
        UserUtil.saveToken(otherToken)
        // A second, pending application to the viewer, sent by the other user.
        api.applyFriend("13910000113").blockingFirst()
        UserUtil.saveToken(myToken)

        val main = main()
        // Both the friend card and the message badge are filled in asynchronously, so the wait
        // covers both.
        assertTrue(waitUntil { main.list_card.visibility == View.VISIBLE && main.message_tv.visibility == View.VISIBLE })
        assertEquals(listOf(friendId), (main.friend_rv.adapter as HomeFriendAdapter).data.map { it.friend_display_id })
        assertEquals("1", main.message_tv.text.toString())
        assertEquals("1", main.friend_tv.text.toString())

        // Writes to the view model's message-number data directly. The first entry drives
        // message_tv and the second drives friend_tv: 150 shows "99+" and 0 hides the friend
        // badge.
        ViewModelProvider(main)[MainViewModel::class.java].getMessageNumbers().value = listOf(150, 0)
        assertEquals("99+", main.message_tv.text.toString())
        assertEquals(View.GONE, main.friend_tv.visibility)
    }

    @Test
    fun buttonsOpenTheirScreensAndLoginWithoutPhone() {
        // Device login gives a guest with no phone. Its user data must exist before the activity
        // starts.
        UserUtil.loginDevice()
        assertTrue(waitUntil { UserUtil.userData != null })
        val main = main()
        // Each call takes the next started intent off the shadow's queue, so the calls do not see
        // each other's starts.
        fun opened(view: View): String {
            view.performClick()
            return shadowOf(main).nextStartedActivity.component!!.className
        }
        assertEquals(MeActivity::class.java.name, opened(main.cvAvt))
        assertEquals(SearchActivity::class.java.name, opened(main.cvSearch))
        assertEquals(LoginActivity::class.java.name, opened(main.message_iv))
        assertEquals(LoginActivity::class.java.name, opened(main.friend_iv))

        // A phone login after the activity was built changes where the same buttons lead, so they
        // check the login state at click time.
        user("13910000121")
        assertEquals(MessageActivity::class.java.name, opened(main.message_iv))
        assertEquals(FriendsActivity::class.java.name, opened(main.friend_iv))
    }

    @Test
    fun aStartWithoutExtrasWhileTrackingAsksForNoOtherUser() {
        val (other, _) = user("13970000002")
        val me = loginAs("13970000001")
        // Only the viewer is VIP; the other user never uploaded a position.
        TestServer.setVip(me, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tracking the other user, who has no track, ends in the failure toast that the next line
        // waits for.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("mode", 1).putExtra("trackUserId", other))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "未能获取用户轨迹" })
        // Clearing the toast record lets the final check see only toasts raised after the second
        // intent.
        ShadowToast.reset()
        // WelcomeActivity starts the map with no extras, for example from a push notification.
        controller.newIntent(Intent(app, MainActivity::class.java))
        // The condition is never true, so this just waits the full 2 s for any asynchronous work
        // from the second intent to finish.
        waitUntil(2_000) { false }
        assertNotEquals("用户不存在", ShadowToast.getTextOfLatestToast())
    }

    /**
     * getDeclaredField does not look in superclasses, so the field must be declared on the owner's
     * runtime class itself. The cast is unchecked.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /**
     * Runs tasks posted to the main looper, such as the follow-up work of dialog clicks.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * A LatLng turned into a (latitude, longitude) pair, so whole points compare with equals.
     */
    private fun LatLng.p() = latitude to longitude

    /** The points of the map's one track line, or null when none is drawn. */
    private fun MainActivity.line(): List<Pair<Double, Double>>? = field<List<Polyline>>(aMap, "polylines").singleOrNull()
        ?.let { (field<Any>(field<Any>(it, "options"), "points") as List<LatLng>).map { p -> p.p() } }

    /**
     * Calls the marker-click listener the activity registered on the map, just as a real tap
     * would.
     */
    private fun MainActivity.tap(marker: Marker) = field<AMap.OnMarkerClickListener>(aMap, "onMarkerClickListener").onMarkerClick(marker)

    /**
     * Switches global location and the GPS provider together; the tests need both on for fixes to
     * arrive.
     */
    private fun enableLocation(on: Boolean): LocationManager {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(on)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        return lm
    }

    @Test
    fun offlineDialogOpensSettingsAndRetryStartsTheMap() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the connection can be restored later in the test.
        val online = cm.activeNetworkInfo
        // With no active network the activity shows the network dialog when it is created.
        shadowOf(cm).setActiveNetworkInfo(null)
        val main = main()
        // single() fails if the dialog were ever shown twice, which checks that it is not stacked.
        fun dialog() = main.supportFragmentManager.fragments.filterIsInstance<NetworkSettingDialog>().single()
        dialog().requireView().findViewById<View>(R.id.setting_tv).performClick()
        // Settings are opened for a result, so the activity reacts when the user returns.
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.action)
        // back from the settings still offline: the dialog is shown again, not stacked
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        idle()

        // Connectivity is restored before Refresh is tapped.
        shadowOf(cm).setActiveNetworkInfo(online)
        dialog().requireView().findViewById<View>(R.id.refresh_tv).performClick()
        // Once back online the network dialog is dismissed. Location permission was never granted
        // here, so the permission prompt follows.
        assertTrue(waitUntil { main.supportFragmentManager.fragments.none { it is NetworkSettingDialog } })
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("为保证您能正常使用功能,请开启定位权限", alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun permissionThenGpsDialogsLeadToTheFirstFix() {
        // Location services are off and permission is not granted, so the permission prompt comes
        // first.
        val lm = enableLocation(false)
        val main = main()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's work is posted, so the looper must run before the permission request is
        // recorded.
        idle()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not deliver the permission result by itself, so the test calls the
        // callback with the grant.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // With permission granted but location services off, the location-services prompt follows.
        val gps = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("为保证您能正常使用功能,请开启位置服务", gps.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // Location is switched on before the settings result is delivered, so the activity finds
        // it on when it checks again.
        enableLocation(true)
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null)
        shadowOf(lm).simulateLocation(fix(39.7, 116.2))
        assertTrue(waitUntil { main.mMarker != null })
        assertEquals(116.2, main.mMarker!!.position.longitude, 1e-9)
    }

    @Test
    fun markerTapOpensUserPageWhoseTrackButtonDrawsAWalkRoute() {
        val (strangerId, _) = user("13950000101")
        // Longitude first: the stranger is at 39.801, 116.301, 0.001° from the viewer's coming
        // fix.
        api.uploadLocation("116.301", "39.801", "1", "there").blockingFirst()
        user("13950000102")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = enableLocation(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(lm).simulateLocation(fix(39.8, 116.3))
        assertTrue(waitUntil { main.markerOf(strangerId) != null })

        // Tapping the stranger's marker opens their user page with their id.
        main.tap(main.markerOf(strangerId)!!)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(UserActivity::class.java.name, page.component!!.className)
        assertEquals(strangerId, page.getStringExtra("user_id"))
        val user = Robolectric.buildActivity(UserActivity::class.java, page).setup().get()
        user.findViewById<View>(R.id.ivMapTrack).performClick()
        // The track button's intent goes to the already running map as a new intent rather than a
        // second instance.
        controller.newIntent(shadowOf(user).nextStartedActivity)

        // a free caller gets no track: the user info and a walk route from the route search stand in
        assertTrue(waitUntil { main.line() != null })
        val line = main.line()!!
        val marker = main.markerOf(strangerId)!!
        // The route starts at the stranger's marker and ends at the end marker.
        assertEquals(marker.position.p(), line.first())
        assertEquals(line.last(), main.endMarker!!.position.p())
        // The route's end point is also stored in the stranger's row in the local database.
        val row = DBManager.getDB().locationDao().queryLocationForUserId(strangerId)!!
        assertEquals(line.last(), row.endLat to row.endLng)
        assertTrue(marker.title.endsWith("位于此处\n免费用户仅支持浏览部分信息"))
        assertEquals(View.VISIBLE, main.backTv.visibility)
        // Zoom gestures are turned off while a route or track is shown.
        assertTrue(!main.aMap.uiSettings.isZoomGesturesEnabled)
    }

    @Test
    fun hotFriendTapDrawsItsTrackAndBackLeavesTrackingThenExits() {
        val (friendId, friendToken) = user("13950000111")
        api.uploadLocation("116.501", "39.601", "1", "a").blockingFirst()
        // Two reports, a then b; b is the newer.
        api.uploadLocation("116.502", "39.602", "1", "b").blockingFirst()
        val (_, myToken) = user("13950000112")
        befriendAndCare("13950000111", friendToken, myToken)

        val main = main()
        assertTrue(waitUntil { main.friend_rv.findViewHolderForAdapterPosition(0) != null })
        // The first hot-friend row is tapped once it has been laid out.
        main.friend_rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(waitUntil { main.line() != null })
        // from the friend's marker at the newest point back through the track
        assertEquals(listOf(39.602 to 116.502, 39.602 to 116.502, 39.601 to 116.501), main.line())
        assertEquals(39.601 to 116.501, main.endMarker!!.position.p())
        // The local database row holds the friend's newest latitude.
        assertEquals(39.602, DBManager.getDB().locationDao().queryLocationForUserId(friendId)!!.lat, 1e-9)
        assertEquals(View.VISIBLE, main.backTv.visibility)

        // The first Back only leaves tracking: the back label and the line go away and the
        // activity stays open.
        main.onBackPressed()
        assertEquals(View.GONE, main.backTv.visibility)
        assertEquals(null, main.line())
        assertTrue(!main.isFinishing)
        // The second Back only shows the press-again toast; a third Back right after it finishes
        // the activity.
        main.onBackPressed()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == "再按一次退出" })
        assertTrue(!main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun ownTrackButtonOnMeDrawsOwnTrackOnMain() {
        user("13950000121")
        api.uploadLocation("116.11", "39.11", "1", "a").blockingFirst()
        api.uploadLocation("116.12", "39.12", "1", "b").blockingFirst()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val me = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        me.findViewById<View>(R.id.ivMapTrack).performClick()
        // The track button closes the Me screen as it starts the map intent.
        assertTrue(me.isFinishing)
        controller.newIntent(shadowOf(me).nextStartedActivity)

        val main = controller.get()
        assertTrue(waitUntil { main.line() != null })
        // Own track, newest first: 39.12 then 39.11. Unlike the friend's track, no marker point is
        // put in front.
        assertEquals(listOf(39.12 to 116.12, 39.11 to 116.11), main.line())
        assertEquals(39.11 to 116.11, main.endMarker!!.position.p())
    }

    @Test
    fun aCaredFriendWithoutAPositionIsNotAmongTheHotFriends() {
        // This friend is cared for but never uploads a position.
        val (_, stillToken) = user("13950000141")
        val (movingId, movingToken) = user("13950000142")
        api.uploadLocation("116.61", "39.61", "1", "").blockingFirst()
        val (_, myToken) = user("13950000143")
        befriendAndCare("13950000141", stillToken, myToken)
        befriendAndCare("13950000142", movingToken, myToken)

        val main = main()
        assertTrue(waitUntil { main.friend_rv.findViewHolderForAdapterPosition(0) != null })
        // Only the friend with a reported position is listed, even though both are cared for.
        assertEquals(listOf(movingId), (main.friend_rv.adapter as HomeFriendAdapter).data.map { it.friend_display_id })
    }

    @Test
    fun aFriendsOnlyUserNearAStrangerIsPlacedAtAPoiAndStaysThere() {
        val (hiddenId, _) = user("13950000151")
        api.updatePrivacy("2", "1").blockingFirst() // position for friends only
        api.uploadLocation("116.701", "39.701", "1", "").blockingFirst()
        user("13950000152")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = enableLocation(true)
        val main = main()
        shadowOf(lm).simulateLocation(fix(39.7, 116.7))

        assertTrue(waitUntil { main.markerOf(hiddenId) != null })
        val placed = main.markerOf(hiddenId)!!
        // Type 3 marks this user's placement, unlike the plain stranger case.
        assertEquals(3, (placed.getObject() as LocationListBean).type)
        // The marker is not at the uploaded point.
        assertNotEquals(39.701 to 116.701, placed.position.p())
        val row = DBManager.getDB().locationDao().queryLocationForUserId(hiddenId)!!
        // The local database row holds the placed position, not the uploaded one.
        assertEquals(placed.position.p(), row.lat to row.lng)

        // the next load puts them at the same place
        main.refreshIv.performClick()
        // Refreshing and then a new fix, 0.0001° away, reloads the nearby users.
        shadowOf(lm).simulateLocation(fix(39.7001, 116.7001))
        // A different marker instance proves the list was rebuilt before the position check below.
        assertTrue(waitUntil { main.markerOf(hiddenId).let { it != null && it !== placed } })
        assertEquals(placed.position.p(), main.markerOf(hiddenId)!!.position.p())
    }

    @Test
    fun destroyBadgesFreeUsersOnceADay() {
        // No badge yet and last shown at time 0, so the first destroy counts as the first of the
        // day.
        SpUtil.putInt("badge_count", 0)
        SpUtil.putLong("today_is_show_badge", 0)
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(1, SpUtil.getInt("badge_count"))
        SpUtil.putInt("badge_count", 0)
        // A second destroy on the same day adds no badge after the count was reset.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(0, SpUtil.getInt("badge_count"))

        // The date is reset, so only VIP status can keep the badge away now.
        SpUtil.putLong("today_is_show_badge", 0)
        TestServer.setVip(loginAs("13950000131"), true)
        // The cached user data is cleared so the refresh fetches the VIP flag from the server.
        UserUtil.userData = null
        UserUtil.refreshUserData(io.reactivex.functions.Consumer { }, null)
        // The wait's result is not asserted; the assertion below shows what the destroy did.
        waitUntil { UserUtil.isVip() }
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(0, SpUtil.getInt("badge_count"))
    }
}
