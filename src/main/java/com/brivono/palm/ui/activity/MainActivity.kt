/*
 * Runs the home map screen: it shows the user's own position, nearby users and friends as avatar
 * markers, and draws a tracked user's route. Data flows from MainViewModel LiveData into observers
 * that create or update markers, while allMarkerMap, keyed by user id, is the shared registry that
 * lookups, clearing and tracking all go through. Startup must run in order: the map view is
 * created, then the network check, map styling and the permission and GPS checks, which lead to a
 * single location fix that triggers the nearby-user load. A mode field and the tracked marker
 * decide whether the screen is in track mode, and resetTrackMode is the single way back out of it.
 */
package com.brivono.palm.ui.activity

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.gyf.immersionbar.ImmersionBar
import com.brivono.palm.R
import com.brivono.palm.app.App
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.db.DBManager
import com.brivono.palm.db.table.LocationTable
import com.brivono.palm.entity.NearbyUserEntity.LocationListBean
import com.brivono.palm.event.FriendCareEvent
import com.brivono.palm.event.RefreshMessageEvent
import com.brivono.palm.event.RefreshUserEvent
import com.brivono.palm.ui.adapter.HomeFriendAdapter
import com.brivono.palm.ui.dialog.NetworkSettingDialog
import com.brivono.palm.util.BadgeUtils
import com.brivono.palm.util.DateUtils
import com.brivono.palm.util.FileUtil
import com.brivono.palm.util.GpsUtil
import com.brivono.palm.util.PermissionsListener
import com.brivono.palm.util.PermissionsUtils
import com.brivono.palm.util.SpUtil
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.Util
import com.brivono.palm.util.VersionTools
import com.brivono.palm.util.click
import com.brivono.palm.util.dpToPxFloat
import com.brivono.palm.util.dpToPxInt
import com.brivono.palm.util.map.MapUtil
import com.brivono.palm.viewmodels.MainViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlin.random.nextInt
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Lifecycle hooks (initData, onNewIntent, the activity results) decide what the map shows, and
 * EventBus subscribers refresh the friend list, the badges and the avatar.
 */
class MainActivity : BaseActivity() {

    /**
     * Created once in startLocation and reused; each refresh only calls startLocation on it again.
     */
    var mLocationClient: AMapLocationClient? = null
    var mLocationOption: AMapLocationClientOption? = null
    /**
     * The latest successful fix. It stays null until the first fix arrives, and addNearbyMarkers
     * dereferences it, which is safe only because the nearby load is started after it is set.
     */
    var mCurrentLatLng: LatLng? = null
    /**
     * The user's own avatar marker; its z-index of 0.5 keeps it above other users' markers (0) but
     * below a tracked marker (1).
     */
    var mMarker: Marker? = null
    /**
     * A flat, unclickable 110dp circle centred under the user's own marker, moved on each fix.
     */
    var mCircleMarker: Marker? = null
    lateinit var aMap: AMap
    /**
     * The end dot and the route line are replaced together by drawTrackLine and removed by
     * resetTrackMode.
     */
    var endMarker: Marker? = null
    var polyline: Polyline? = null
    /**
     * 0 is the normal view and 1 is track mode; onBackPressed uses it to leave tracking instead of
     * counting toward exit.
     */
    private var mode = 0
    /**
     * The marker currently being tracked, which gets raised, re-iconed and titled while tracking.
     * resetTrackMode demotes it or hides it.
     */
    private var trackMarker: Marker? = null
    private var homeFriendAdapter: HomeFriendAdapter? = null
    private var refreshAnimator: ObjectAnimator? = null
    /**
     * Time of the last back press, used for the two-second double-press exit.
     */
    private var lastBackPressTime: Long = 0
    private var networkSettingDialog: NetworkSettingDialog? = null
    /**
     * Set only from a non-empty "searchUserId" extra. When it matches trackUserId, resetTrackMode
     * hides that marker instead of keeping it on the map.
     */
    private var searchUserId = ""
    /**
     * Target of the current track request; the route and user observers look up markers by this
     * id.
     */
    private var trackUserId = ""
    /**
     * Every user marker keyed by user_id, each carrying a LocationListBean as its object. A second
     * marker for the same id overwrites the map entry but stays on the map.
     */
    private var allMarkerMap: ConcurrentHashMap<String, Marker> = ConcurrentHashMap()
    private val mainViewModel: MainViewModel by lazy {
        ViewModelProvider(this)[MainViewModel::class.java]
    }

    /**
     * Sets the starting zoom of 17, limits zoom-out to level 3, and turns off tilt, rotation, the
     * scale bar and the zoom buttons, so the map only pans and pinch-zooms.
     */
    private fun initMap() {
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17F))
        aMap.minZoomLevel = 3F
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        // Both style blobs are read from assets on every call, and this method runs only on a
        // non-refresh init.
        aMap.setCustomMapStyle(
            CustomMapStyleOptions()
                .setEnable(true)
                .setStyleData(FileUtil.readStream(assets.open("amap/style.data")))
                .setStyleExtraData(FileUtil.readStream(assets.open("amap/style_extra.data")))
        )
    }

    /**
     * Wires every LiveData to its observer, with the activity as lifecycle owner. The user and
     * route observers form a loop: loadUser leads to planWalkRoute, and a route result with status
     * 1 or 2 but no points calls loadUser again.
     */
    private fun observeViewModel() {
        // An empty friend list hides both the hot-friend icon and the list card.
        mainViewModel.getFriends().observe(this) {
            if (it.isEmpty()) {
                hot_friend_iv.visibility = View.GONE
                list_card.visibility = View.GONE
            } else {
                hot_friend_iv.visibility = View.VISIBLE
                list_card.visibility = View.VISIBLE
                // The adapter is built lazily on first data; the selection is cleared before new
                // data so no stale row stays highlighted.
                initFriendList()
                homeFriendAdapter?.selectedPosition = -1
                homeFriendAdapter?.setNewData(it)
            }
        }
        // Each nearby result replaces all bean-tagged markers, because addNearbyMarkers clears
        // them first.
        mainViewModel.getNearbyUsers().observe(this) {
            addNearbyMarkers(it)
        }
        // Takes the loaded user, makes sure a marker and a cached location row exist for them,
        // then asks for a walking route.
        mainViewModel.getUser().observe(this) {
            trackMarker?.hideInfoWindow()
            trackMarker = findMarkerByUserId(it.user.user_id)
            // Looks up by trackUserId, not the emitted user's id; the two are expected to match
            // because loadUser is called with trackUserId.
            var cachedLocation = DBManager.getDB().locationDao().queryLocationForUserId(trackUserId)
            // With no marker yet, one is built from the cached row (cachedLocation!! needs that row to exist).
            // It is tagged type 3 and registered so findMarkerByUserId finds it next time.
            if (trackMarker == null) {
                trackMarker = addUserMarker(
                    LatLng(
                        cachedLocation!!.lat,
                        cachedLocation.lng
                    ), true, it.user.avatar
                )
                val nearby = LocationListBean()
                nearby.user = LocationListBean.UserBean().also { user->
                    user.name = it.user.name
                    user.avatar = it.user.avatar
                    user.user_id = it.user.user_id
                    user.sex = it.user.sex
                    user.phone = it.user.phone
                }
                nearby.location = LocationListBean.LocationBean().also { location->
                    location.lat = cachedLocation.lat
                    location.lng = cachedLocation.lng
                }
                nearby.type = 3
                trackMarker!!.setObject(nearby)
                allMarkerMap[nearby.user!!.user_id!!] = trackMarker!!
            } else {
                // An existing marker with no cached row gets a row built from the marker's bean
                // position, stamped in epoch seconds.
                if (cachedLocation == null) {
                    val nearby = trackMarker!!.getObject() as LocationListBean
                    cachedLocation = LocationTable().apply {
                        timestamp = System.currentTimeMillis() / 1000
                        lat = nearby.location!!.lat
                        lng = nearby.location!!.lng
                        userId = nearby.user!!.user_id!!
                    }
                    DBManager.getDB().locationDao().insertLocation(cachedLocation)
                }
            }
            // Its result arrives in the getRouteResult observer below.
            mainViewModel.planWalkRoute(trackUserId)
        }
        // Status 1 or 2 with no route points triggers a user reload to build the marker first. Any
        // other result draws the route from the tracked marker's position.
        mainViewModel.getRouteResult().observe(this) { result ->
            if ((result.status == 1 || result.status == 2)
                && result.list.isNullOrEmpty()
            ) {
                mainViewModel.setStatus(result.status)
                mainViewModel.loadUser(trackUserId)
            } else {
                mainViewModel.setStatus(result.status)
                // The marker is looked up again when there is none, or when its bean belongs to
                // someone other than trackUserId. Example: trackMarker is user A and trackUserId
                // is now B, so B's marker is fetched.
                val oldUserId = (trackMarker?.getObject() as LocationListBean?)?.user?.user_id
                if (trackMarker == null) {
                    trackMarker = findMarkerByUserId(trackUserId)
                } else {
                    if (oldUserId != trackUserId) {
                        trackMarker = findMarkerByUserId(trackUserId)
                    }
                }
                if (trackMarker == null) {
                    ToastUtil.show("未能获取用户轨迹")
                } else {
                    // The tracked marker is forced visible, raised above the own marker (0.5) and
                    // given the "mine" pin style.
                    trackMarker?.let { marker ->
                        marker.isVisible = true
                        marker.setToTop()
                        marker.zIndex = 1f
                        val nearby = marker.getObject() as LocationListBean
                        loadAvatarIcon(
                            nearby.user!!.avatar,
                            marker,
                            true
                        )
                        // For status 1 or 2 the map is frozen and a custom info window shows a
                        // notice in the marker title; status 1 includes the user's name. Other
                        // statuses turn panning and zoom back on.
                        if (result.status == 1 || result.status == 2) {
                            aMap.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                                override fun getInfoWindow(p: Marker?): View? {
                                    val content = LayoutInflater.from(this@MainActivity).inflate(
                                        R.layout.layout_location_window,
                                        null,
                                        false
                                    )
                                    content.findViewById<TextView>(R.id.content_tv).apply {
                                        this.text = p?.title
                                    }
                                    return content
                                }
                                override fun getInfoContents(p0: Marker?): View? {
                                    return null
                                }
                            })
                            // Pan and zoom stay off until resetTrackMode turns them back on.
                            aMap.uiSettings.isZoomGesturesEnabled = false
                            aMap.uiSettings.isScrollGesturesEnabled = false
                            if (result.status == 1) {
                                marker.title =nearby.user!!.name+ "位于此处\n" + "免费用户仅支持浏览部分信息"
                            } else {
                                marker.title = "用户设置了隐私保护\n" + "仅好友可以查看位置信息"
                            }
                            marker.showInfoWindow()
                        } else {
                            aMap.uiSettings.isZoomGesturesEnabled = true
                            aMap.uiSettings.isScrollGesturesEnabled = true
                        }
                        // The polyline starts at the marker's bean position, followed by the route
                        // points in order. With no points, the line is that single position.
                        val points = arrayListOf<LatLng>()
                        points.add(LatLng(nearby.location!!.lat, nearby.location!!.lng))
                        result.list?.let {
                            for (point in it) {
                                points.add(LatLng(point.lat, point.lng))
                            }
                        }
                        drawTrackLine(points)
                        aMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    nearby.location!!.lat,
                                    nearby.location!!.lng
                                ), 17f
                            )
                        )
                    }
                }
            }
        }
        // Draws the user's own location history. resetTrackMode(true) runs first, which also sets
        // mode back to 0 and hides the back button before the line is drawn.
        mainViewModel.getLocations().observe(this) {
            resetTrackMode(true)
            val points = arrayListOf<LatLng>()
            for (point in it) {
                points.add(LatLng(point.lat, point.lng))
            }
            drawTrackLine(points)
            mMarker?.setToTop()
            // Uses mCurrentLatLng, which is null until a location fix arrives.
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 17f))
        }
        // The list holds counts in order: index 0 for the message badge, index 1 for the friend
        // badge. Missing entries count as 0, and counts above 99 show as "99+".
        mainViewModel.getMessageNumbers().observe(this) {
            val apply = if (it.isNotEmpty()) it[0] else 0
            val friendApply = if (it.size > 1) it[1] else 0
            if (apply == 0) {
                message_tv.visibility = View.GONE
            } else {
                message_tv.visibility = View.VISIBLE
                // Example: [120, 3] shows "99+" on messages and "3" on friends, while [0] hides
                // both badges.
                message_tv.text = if (apply > 99) "99+" else apply.toString()
            }
            if (friendApply == 0) {
                friend_tv.visibility = View.GONE
            } else {
                friend_tv.visibility = View.VISIBLE
                friend_tv.text = if (friendApply > 99) "99+" else friendApply.toString()
            }
        }
    }

    /**
     * Spins the refresh icon until the fix callback stops it, then asks for one location
     * (isOnceLocation). A successful fix updates the circle and own markers, centres the camera at
     * zoom 17 and loads nearby users.
     */
    private fun startLocation() {
        // Any earlier spin is cancelled so that repeated taps never stack animators.
        refreshAnimator?.cancel()
        refreshAnimator = ObjectAnimator.ofFloat(refreshIv, "rotation", 0f, 360f).setDuration(1000)
        refreshAnimator?.repeatCount = ObjectAnimator.INFINITE
        refreshAnimator?.start()
        // The listener and options are set only once, when the client is first built.
        if (mLocationClient == null) {
            mLocationClient = AMapLocationClient(this.applicationContext).also {
                it.setLocationListener { loc ->
                    refreshAnimator?.cancel()
                    refreshIv.rotation = 0f
                    // errorCode 0 means success; otherwise the SDK's error text is shown as a
                    // toast and no marker changes.
                    if (loc.errorCode == 0) {
                        Timber.e("${loc.latitude} ${loc.longitude} ${loc.country}")
                        mCurrentLatLng = LatLng(loc.latitude, loc.longitude)
                        // mCurrentLatLng is assigned just before this call, which addNearbyMarkers
                        // needs.
                        mainViewModel.loadNearbyUsers(loc.latitude, loc.longitude)
                        if (mCircleMarker == null) {
                            val markView = View(this).apply {
                                layoutParams =
                                    ViewGroup.LayoutParams(110.dpToPxInt(), 110.dpToPxInt())
                                setBackgroundResource(R.mipmap.map_self_circle)
                            }
                            mCircleMarker = aMap.addMarker(
                                MarkerOptions().position(mCurrentLatLng)
                                    .icon(BitmapDescriptorFactory.fromView(markView))
                            ).apply {
                                isFlat = true
                                isClickable = false
                                setAnchor(0.5f, 0.5f)
                            }
                        } else {
                            mCircleMarker!!.position = mCurrentLatLng
                        }
                        // The own marker is created once with the cached avatar and then only
                        // moved.
                        if (mMarker == null) {
                            mMarker =
                                addUserMarker(mCurrentLatLng!!, true, UserUtil.userData?.user?.avatar)
                            mMarker?.zIndex = 0.5F
                        } else {
                            mMarker!!.position = mCurrentLatLng
                        }
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 17f))
                    } else {
                        ToastUtil.show(loc.errorInfo)
                    }
                }
                // isOnceLocationLatest waits for the most recent fix, so one accurate result comes
                // back instead of continuous updates.
                mLocationOption = AMapLocationClientOption().apply {
                    isOnceLocation = true
                    isOnceLocationLatest = true
                }
                it.setLocationOption(mLocationOption)
            }
        }
        // Runs on every call, so each refresh tap asks for a new fix.
        mLocationClient!!.startLocation()
    }

    /**
     * Places one marker per user. Type 3 users with no cached row get a made-up position: a random
     * point near the user, then the first POI near that point, fetched asynchronously. Every other
     * user uses the cached row or the server position, and a server position is cached the first
     * time it is seen.
     */
    private fun addNearbyMarkers(list: List<LocationListBean>) {
        clearNearbyMarkers()
        // Between 3 and 5 inclusive: that many uncached type 3 users land within 300 of the
        // current spot, and the rest within 10000.
        var count = Random.nextInt(3..5)
        for (nearby in list) {
            var cachedLocation = DBManager.getDB().locationDao().queryLocationForUserId(nearby.user!!.user_id)
            // Type 3 users already cached are moved to the cached position, so they appear in the
            // same place on every load.
            if (nearby.type == 3) {
                if (cachedLocation == null) {
                    // 没有缓存位置时,在当前位置附近随机取点,再取该点附近的第一个POI作为位置
                    val latLng = if (count > 0) {
                        // Example: with count 3 the first three uncached type 3 users take the 300
                        // branch, and the fourth onwards take 10000.
                        count--
                        MapUtil.randomNearby(
                            mCurrentLatLng!!.latitude,
                            mCurrentLatLng!!.longitude,
                            300
                        )
                    } else{
                        MapUtil.randomNearby(
                            mCurrentLatLng!!.latitude,
                            mCurrentLatLng!!.longitude,
                            10000
                        )
                    }
                    // An empty keyword and category, limited by the bound set below, so the search
                    // returns whatever POIs lie in the circle.
                    val poiSearch = PoiSearch(App.context, PoiSearch.Query("", ""))
                    poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                        override fun onPoiSearched(result: PoiResult?, p1: Int) {
                            // The callback can arrive after the activity has closed; it then
                            // returns before touching the map.
                            if (isFinishing) return
                            result?.let {
                                // With no POI in range, no marker or cache row is made for that
                                // user.
                                if (it.pois.isNotEmpty()) {
                                    val address = it.pois.first()
                                    nearby.location!!.lat = address.latLonPoint.latitude
                                    nearby.location!!.lng = address.latLonPoint.longitude
                                    val marker = addUserMarker(
                                        LatLng(
                                            nearby.location!!.lat,
                                            nearby.location!!.lng
                                        ), false, nearby.user!!.avatar
                                    )
                                    marker.setObject(nearby)
                                    allMarkerMap[nearby.user!!.user_id!!] = marker
                                    cachedLocation = LocationTable().apply {
                                        timestamp = System.currentTimeMillis() / 1000
                                        userId = nearby.user!!.user_id!!
                                        lat = nearby.location!!.lat
                                        lng = nearby.location!!.lng
                                    }
                                    //保存用户最近位置
                                    DBManager.getDB().locationDao().insertLocation(cachedLocation!!)
                                }
                            }
                        }
                        override fun onPoiItemSearched(p0: PoiItem?, p1: Int) {

                        }
                    })
                    // A 300 radius around the random point; the marker goes on the first POI
                    // returned.
                    poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 300)
                    poiSearch.searchPOIAsyn()
                    // Skips the synchronous marker code below, because this user's marker is added
                    // in the callback.
                    continue
                }
                nearby.location!!.lat = cachedLocation!!.lat
                nearby.location!!.lng = cachedLocation!!.lng
            } else {
                // Non-type-3 users keep the server position; a row is written only the first time,
                // so later server positions are not cached.
                if (cachedLocation == null) {
                    cachedLocation = LocationTable().apply {
                        timestamp = System.currentTimeMillis() / 1000
                        userId = nearby.user!!.user_id!!
                        lat = nearby.location!!.lat
                        lng = nearby.location!!.lng
                    }
                    //保存用户最近位置
                    DBManager.getDB().locationDao().insertLocation(cachedLocation!!)
                }
            }
            // An existing entry for this user id is overwritten by the new marker.
            val marker = addUserMarker(
                LatLng(
                    nearby.location!!.lat,
                    nearby.location!!.lng
                ), false, nearby.user!!.avatar
            )
            marker.setObject(nearby)
            allMarkerMap[nearby.user!!.user_id!!] = marker
        }
    }

    /**
     * Removes and destroys every marker tagged with a LocationListBean, which covers nearby,
     * friend and tracked users; the own marker and circle carry no object and stay. Removing
     * through the iterator's backing map is allowed because ConcurrentHashMap iterators tolerate
     * concurrent change.
     */
    private fun clearNearbyMarkers() {
        val iterator = allMarkerMap.keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val marker = allMarkerMap[key]
            marker?.let {
                // The entry is removed by the bean's user_id, which matches the map key because
                // each insert uses that id.
                if (marker.getObject() is LocationListBean) {
                    val nearby = marker.getObject() as LocationListBean
                    allMarkerMap.remove(nearby.user!!.user_id)
                    marker.remove()
                    marker.destroy()
                }
            }
        }
    }

    /**
     * Leaves track mode: mode 0, back button hidden, gestures on, route line and end dot removed,
     * custom info window dropped. show is passed as the "mine" flag when the own marker's icon is
     * reloaded, so show=false draws it with the other-user pin.
     */
    private fun resetTrackMode(show: Boolean) {
        mode = 0
        backTv.visibility = View.GONE
        aMap.uiSettings.isZoomGesturesEnabled = true
        aMap.uiSettings.isScrollGesturesEnabled = true
        polyline?.remove()
        endMarker?.destroy()
        aMap.setInfoWindowAdapter(null)
        trackMarker?.let {
            // A search target whose status is 1 or 2 is hidden and its status cleared, and the
            // camera returns to the user. Any other tracked marker is sent back under the others
            // with its normal icon.
            val nearby = it.getObject() as LocationListBean?
            if (trackUserId == searchUserId && mainViewModel.getStatus() > 0 && mainViewModel.getStatus() < 3) {
                mainViewModel.setStatus(0)
                it.isVisible = false
                mCurrentLatLng?.let {
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 17f))
                }
            } else {
                trackMarker?.zIndex = 0f
                trackMarker?.hideInfoWindow()
                nearby?.let { bean ->
                    loadAvatarIcon(bean.user!!.avatar, trackMarker!!, false)
                }
            }
        }
        // The own avatar is loaded again from UserUtil, so a changed avatar shows here too.
        mMarker?.let {
            loadAvatarIcon(UserUtil.getAvatar(), it, show)
        }
        // -1 clears the highlighted friend row.
        homeFriendAdapter?.selectedPosition = -1
        homeFriendAdapter?.notifyDataSetChanged()
    }

    /**
     * Enters track mode for userId. The reset is called with false first, so the own marker takes
     * the other-user pin style while tracking.
     */
    private fun startTrackUser(userId: String) {
        resetTrackMode(false)
        mode = 1
        trackUserId = userId
        backTv.visibility = View.VISIBLE
        // Tracking yourself loads your location history into the getLocations observer; anyone
        // else goes through the user location request and on to the route observer.
        if (trackUserId == UserUtil.getUserId()) {
            mainViewModel.loadLocations()
        } else {
            mainViewModel.loadUserLocation(trackUserId)
        }
    }

    /**
     * Loads the avatar asynchronously and swaps it into the marker icon, so the marker shows its
     * plain pin until the load finishes. mine picks the pin background.
     */
    private fun loadAvatarIcon(avatar: String?, marker: Marker, mine: Boolean) {
        // The request is sized at 43dp, centre-cropped and then circle-cropped; a failed load
        // falls back to the default avatar drawable.
        Glide.with(this).load(avatar).override(43.dpToPxInt()).error(R.mipmap.default_user_avt)
            .transform(MultiTransformation(CenterCrop(), CircleCrop()))
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?,
                ) {
                    marker.setIcon(
                        BitmapDescriptorFactory.fromView(
                            createMarkerView(
                                mine,
                                resource
                            )
                        )
                    )
                }

                // errorDrawable is the .error() resource, and it is still wrapped in the pin
                // background.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    marker.setIcon(
                        BitmapDescriptorFactory.fromView(
                            createMarkerView(
                                mine,
                                errorDrawable
                            )
                        )
                    )
                }

                // Nothing is held here, so a cleared request leaves the current icon in place.
                override fun onLoadCleared(placeholder: Drawable?) {}

            })
    }

    /**
     * Null or empty ids return null without touching the map.
     */
    private fun findMarkerByUserId(userId: String?): Marker? {
        if (userId == null || userId.isEmpty()) return null
        return allMarkerMap[userId]
    }

    /**
     * Checks in order: location permission, then system location service, then starts the fix.
     * Each granted step calls back into this method, so the next check runs.
     */
    private fun checkLocationPermission() {
        if (!PermissionsUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showPermissionDialog(
                "为保证您能正常使用功能,请开启定位权限",
                "授权"
            ) { dialog, _ ->
                dialog.dismiss()
                requestPermissions(
                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    object : PermissionsListener {
                        // Calling this method again moves on to the GPS check now that the
                        // permission is held.
                        override fun onGranted() {
                            checkLocationPermission()
                        }

                        override fun onDenied(
                            deniedPermissions: List<String>?,
                            alwaysDenied: Boolean,
                        ) {
                            PermissionsUtils.toAppSettings(this@MainActivity, "定位权限已被拒绝，请手动开启")
                        }
                    }
                )
            }
        } else {
            // Request code 2 brings the result back to onActivityResult, which checks again.
            if (!GpsUtil.isGpsEnabled(this)) {
                showPermissionDialog(
                    "为保证您能正常使用功能,请开启位置服务",
                    "开启"
                ) { dialog, _ ->
                    try {
                        val i = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        // Wrapped in try because some devices may have no activity for this
                        // settings action.
                        startActivityForResult(i, 2)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    dialog.dismiss()
                }
            } else {
                startLocation()
            }
        }
    }

    /**
     * With no network, shows a dialog that can open system settings (request code 1) or retry this
     * method. With a network, isRefresh=false also styles the map and, for users with a phone,
     * loads friends and badge counts, and both paths end in the location check.
     */
    private fun checkNetworkAndInit(isRefresh: Boolean) {
        if (!Util.isNetworkAvailable(this)) {
            networkSettingDialog?.dismiss()
            networkSettingDialog =
                NetworkSettingDialog.newInstance().setOnSettingListener {
                    startActivityForResult(Intent(Settings.ACTION_SETTINGS), 1)
                }.setOnRefreshListener {
                    // The dialog is cleared before the retry so the recursive call starts clean.
                    networkSettingDialog?.dismiss()
                    networkSettingDialog = null
                    checkNetworkAndInit(isRefresh)
                }
            networkSettingDialog!!.show(supportFragmentManager, "networkSetting")
        } else {
            networkSettingDialog?.dismiss()
            // A refresh skips map styling and the friend and badge loads, and only asks for
            // location again.
            if (!isRefresh) {
                initMap()
                if (UserUtil.hasPhone()) {
                    mainViewModel.loadFriends()
                    mainViewModel.loadMessageNumbers()
                }
            }
            checkLocationPermission()
        }
    }

    /**
     * A dialog that cannot be cancelled; Cancel only closes it, while the positive button runs
     * listener.
     */
    private fun showPermissionDialog(msg: String,confirmText: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage(msg)
            .setCancelable(false)
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(confirmText, listener)
            .create()
            .show()
    }

    /**
     * Adds a marker with the static pin first, then starts the avatar load that replaces its icon.
     * mine picks the pin style and raises the marker to the top.
     */
    private fun addUserMarker(loc: LatLng, mine: Boolean, avatar: String?): Marker {
        val option = MarkerOptions().apply {
            position(loc)
            // Shifts the info window 30dp from its default spot.
            setInfoWindowOffset(0, 30.dpToPxInt())
            icon(
                BitmapDescriptorFactory.fromResource(
                    if (mine) R.mipmap.home_my_marker else R.mipmap.home_else_marker
                )
            )
        }
        return aMap.addMarker(option).apply {
            // 0.95 puts the anchor near the pin's bottom tip, so the point sits on the coordinate.
            setAnchor(0.5f, 0.95f)
            if (mine) {
                this.setToTop()
            }
            loadAvatarIcon(avatar, this, mine)
        }
    }

    /**
     * Inflates the marker layout each time and sets the pin background by mine and the avatar
     * inside; the view is turned into a bitmap icon by the caller.
     */
    private fun createMarkerView(mine: Boolean, avatar: Drawable?): View {
        val markView = LayoutInflater.from(this).inflate(R.layout.layout_marker, null)
        if (mine) {
            markView.findViewById<ImageView>(R.id.avt_bg_iv)
                .setImageResource(R.mipmap.home_my_marker)
        } else {
            markView.findViewById<ImageView>(R.id.avt_bg_iv)
                .setImageResource(R.mipmap.home_else_marker)
        }
        markView.findViewById<ImageView>(R.id.avt_iv).setImageDrawable(avatar)
        return markView
    }

    /**
     * Replaces the route line. A null or empty list removes the old line and draws nothing new,
     * while an existing end dot stays until resetTrackMode.
     */
    private fun drawTrackLine(points: List<LatLng>?) {
        polyline?.remove()
        points?.let {
            if (it.isEmpty())
                return@let
            polyline = aMap.addPolyline(
                PolylineOptions()
                    .addAll(it)
                    .width(5f.dpToPxFloat())
                    .color(Color.parseColor("#E40087"))
            )
            // A 16dp non-clickable dot, centred on the last point, marks where the route ends.
            endMarker?.destroy()
            endMarker =
                aMap.addMarker(
                    MarkerOptions().position((points.last())).icon(
                        BitmapDescriptorFactory.fromView(
                            View(this@MainActivity).apply {
                                layoutParams = ViewGroup.LayoutParams(16.dpToPxInt(), 16.dpToPxInt())
                                setBackgroundResource(R.drawable.marker_end)
                            })
                    )
                ).apply {
                    isClickable = false
                    setAnchor(0.5f, 0.5f)
                }
        }
    }

    /**
     * Builds the friend list once; later calls return at once and new data goes through
     * setNewData.
     */
    private fun initFriendList() {
        if (homeFriendAdapter != null) return
        homeFriendAdapter = HomeFriendAdapter()
        friend_rv.layoutManager = LinearLayoutManager(this)
        friend_rv.adapter = homeFriendAdapter
        homeFriendAdapter!!.setOnItemClickListener { _, _, position ->
            val friend = homeFriendAdapter?.getItem(position)!!
            // A friend with no marker yet gets one as type 1, in the "mine" pin style, at the
            // friend's reported position.
            if (findMarkerByUserId(friend.friend_display_id) == null) {
                val marker = addUserMarker(
                    LatLng(friend.location!!.lat, friend.location!!.lng),
                    true,
                    friend.avatar
                )
                val nearby = LocationListBean()
                nearby.user = LocationListBean.UserBean().also {
                    it.name = friend.alias_name
                    it.avatar = friend.avatar
                    it.user_id = friend.friend_display_id
                    it.sex = friend.sex
                    it.phone = friend.phone
                }
                nearby.location = LocationListBean.LocationBean().also {
                    it.lat = friend.location!!.lat
                    it.lng = friend.location!!.lng
                }
                nearby.type = 1
                marker.setObject(nearby)
                allMarkerMap[nearby.user!!.user_id!!] = marker
            }
            // The row is written only when none exists, so an older cached position for this
            // friend is kept.
            var cachedLocation = DBManager.getDB().locationDao().queryLocationForUserId(friend.friend_display_id)
            //保存用户最近位置
            if (cachedLocation == null) {
                cachedLocation = LocationTable().apply {
                    timestamp = System.currentTimeMillis() / 1000
                    lat = friend.location!!.lat
                    lng = friend.location!!.lng
                    userId = friend.friend_display_id!!
                }
                DBManager.getDB().locationDao().insertLocation(cachedLocation)
            }
            // Tracking resets the selection to -1 through resetTrackMode, so the row is selected
            // only afterwards.
            startTrackUser(friend.friend_display_id!!)
            homeFriendAdapter!!.selectedPosition = position
            homeFriendAdapter!!.notifyDataSetChanged()
            DataReportUtil.reportEvent("app_main_hot_friend_click", "app_main_page", friend.friend_display_id)
        }
    }

    /**
     * Must run after aMap is assigned, because it sets the marker click listener on the map.
     */
    private fun initListeners() {
        refreshIv.click {
            resetTrackMode(true)
            checkNetworkAndInit(true)
            DataReportUtil.reportEvent("app_main_location_click", "app_main_page")
        }
        // Opens the tracked user's profile when the marker has a bean, then always leaves track
        // mode.
        backTv.click {
            val nearby =
                trackMarker?.let {
                    it.getObject() as? LocationListBean
                }
            nearby?.let {
                UserActivity.start(
                    nearby.user!!.user_id,
                    nearby.user!!.user_id,
                    nearby.type,
                    this
                )
            }
            resetTrackMode(true)
            DataReportUtil.reportEvent("app_main_back_click", "app_main_page")
        }
        cvAvt.click {
            startActivity(Intent(this, MeActivity::class.java))
            DataReportUtil.reportEvent("app_main_user_avatar_click", "app_main_page")
        }
        cvSearch.click {
            startActivity(Intent(this, SearchActivity::class.java))
            DataReportUtil.reportEvent("app_main_search_click", "app_main_page")
        }
        message_iv.click {
            if (UserUtil.hasPhone()) {
                startActivity(Intent(this, MessageActivity::class.java))
            } else {
                LoginActivity.start(this)
            }
            DataReportUtil.reportEvent("app_main_message_tab_click", "app_main_page")
        }
        friend_iv.click {
            if (UserUtil.hasPhone()) {
                startActivity(Intent(this, FriendsActivity::class.java))
            } else {
                LoginActivity.start(this)
            }
            DataReportUtil.reportEvent("app_main_friend_tab_click", "app_main_page")
        }
        // Bean markers open that user's profile, and the own marker opens the user's own page.
        // Every click then leaves track mode.
        aMap.setOnMarkerClickListener {
            if (it.getObject() is LocationListBean) {
                val nearby = it.getObject() as LocationListBean
                UserActivity.start(nearby.user!!.user_id, nearby.user!!.user_id, nearby.type, this@MainActivity)
                DataReportUtil.reportEvent("app_main_map_user_click", "app_main_page", nearby.user!!.user_id)
            } else if (mMarker == it) {
                startActivity(Intent(this, MeActivity::class.java))
                DataReportUtil.reportEvent("app_main_map_user_click", "app_main_page", UserUtil.getUserId())
            }
            resetTrackMode(true)
            // Returning true consumes the click, so the map does not run its default marker
            // handling.
            true
        }
    }

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_main
    }

    /**
     * Reloads friends and badge counts on the main thread whenever a FriendCareEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun friendCareEvent(event: FriendCareEvent) {
        mainViewModel.loadFriends()
        mainViewModel.loadMessageNumbers()
    }

    /**
     * Order matters: the map view is created and aMap assigned before checkNetworkAndInit and
     * initListeners use it, and the observers are attached after the first loads are started.
     */
    override fun initData(savedInstanceState: Bundle?) {
        ImmersionBar.with(this)
            .transparentBar()
            .statusBarDarkFont(true)
            .init()
        VersionTools.checkVersion(this, true)
        // MapView must receive onCreate with the saved state before its map is read.
        mapView.onCreate(savedInstanceState)
        aMap = mapView.map
        checkNetworkAndInit(false)
        initListeners()
        observeViewModel()
        if (UserUtil.getAvatar().isNotEmpty()) {
            Glide.with(this).load(UserUtil.getAvatar())
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .placeholder(R.mipmap.default_user_avt)
                .error(R.mipmap.default_user_avt).into(ivAvatar)
        } else {
            ivAvatar.setImageResource(R.mipmap.default_user_avt)
        }
        DataReportUtil.reportEvent("app_main_show", "app_main_page")
    }

    /**
     * Code 1 returns from network settings and repeats the full init; code 2 returns from location
     * settings and repeats the permission and GPS check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            checkNetworkAndInit(false)
        } else if (requestCode == 2) {
            checkLocationPermission()
        }
    }

    /**
     * In track mode back only resets tracking. Otherwise the first press shows a toast, and a
     * second press within 2000 ms exits.
     */
    override fun onBackPressed() {
        if (mode == 1) {
            resetTrackMode(true)
            return
        }
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis()
            ToastUtil.show("再按一次退出")
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Stops the location client and map, and drops marker references.
     */
    override fun onDestroy() {
        super.onDestroy()
        mLocationClient?.onDestroy()
        mapView.onDestroy()
        allMarkerMap.clear()
        // Non-VIP users get a badge of 1 once a day: the stored time of the last badge is compared
        // with today.
        if (!UserUtil.isVip() && !DateUtils.isToday(SpUtil.getLong("today_is_show_badge"))) {
            BadgeUtils.updateBadge(1, this)
            SpUtil.putLong("today_is_show_badge", System.currentTimeMillis())
        }
    }

    /**
     * Reads the launch extras from start and startWithSearch. A missing "mode" keeps the current
     * mode, and tracking starts only for mode 1 with a non-empty trackUserId.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val intentMode = intent.getIntExtra("mode", mode)
            val trackUserId = intent.getStringExtra("trackUserId").orEmpty()
            val searchUserId = intent.getStringExtra("searchUserId")
            // An empty or missing searchUserId keeps the previous value.
            if (!TextUtils.isEmpty(searchUserId)) {
                this.searchUserId = searchUserId!!
            }
            if (intentMode == 1 && trackUserId.isNotEmpty()) {
                startTrackUser(trackUserId)
            }
        }
    }

    /**
     * MapView needs the host's pause, resume and save-state calls forwarded.
     */
    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * Does the same reloads as friendCareEvent, for RefreshMessageEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(event: RefreshMessageEvent) {
        mainViewModel.loadFriends()
        mainViewModel.loadMessageNumbers()
    }

    /**
     * Reloads the header avatar, and the own marker avatar through resetTrackMode once that marker
     * exists. Without a phone, the friend list and both badges are hidden instead of reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshUserEvent(event: RefreshUserEvent) {
        Glide.with(this).load(UserUtil.getAvatar())
            .transform(MultiTransformation(CenterCrop(), CircleCrop()))
            .error(R.mipmap.default_user_avt).placeholder(R.mipmap.default_user_avt).into(ivAvatar)
        if (mMarker != null) {
            resetTrackMode(true)
        }
        if (UserUtil.hasPhone()) {
            mainViewModel.loadFriends()
            mainViewModel.loadMessageNumbers()
        } else {
            hot_friend_iv.visibility = View.GONE
            list_card.visibility = View.GONE
            message_tv.visibility = View.GONE
            friend_tv.visibility = View.GONE
        }
    }

    /**
     * Builders for launch intents whose extras are read back in onNewIntent.
     */
    companion object {
        fun start(context: Context, mode: Int, trackUserId: String) {
            val starter = Intent(context, MainActivity::class.java)
            starter.putExtra("mode", mode)
            starter.putExtra("trackUserId", trackUserId)
            context.startActivity(starter)
        }

        /**
         * Same as start, plus searchUserId, which marks the tracked user as a search result for
         * resetTrackMode.
         */
        fun startWithSearch(
            context: Context,
            mode: Int,
            trackUserId: String,
            searchUserId: String,
        ) {
            val starter = Intent(context, MainActivity::class.java)
            starter.putExtra("mode", mode)
            starter.putExtra("trackUserId", trackUserId)
            starter.putExtra("searchUserId", searchUserId)
            context.startActivity(starter)
        }
    }
}
