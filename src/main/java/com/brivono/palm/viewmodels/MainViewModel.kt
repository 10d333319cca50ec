/*
 * Holds the main screen's state in LiveData fields that are filled by network requests through
 * HttpManager and by a walking-route search with the AMap RouteSearch API. Each load method
 * subscribes an HttpSubscriber whose onSubscribe registers the Disposable with addDisposable and
 * whose onNext posts the response, or one field of it, to a single LiveData. In every load method
 * except loadNearbyUsers, onError also copies the message into errorMessage. Views read the fields
 * through the getters. planWalkRoute reads a stored location from the local database, asks for a
 * walking path, and posts the path's points, stamped with the current status, into routeResult,
 * the same field loadUserLocation writes.
 */
package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.brivono.palm.app.App
import com.brivono.palm.db.DBManager
import com.brivono.palm.entity.FriendEntity
import com.brivono.palm.entity.FriendListEntity
import com.brivono.palm.entity.MessageNumberEntity
import com.brivono.palm.entity.NearbyUserEntity
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.entity.UserLocationEntity
import com.brivono.palm.entity.UserLocationResultEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.util.RxUtils
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.map.MapUtil
import io.reactivex.disposables.Disposable
import java.util.ArrayList

class MainViewModel : BaseViewModel() {

    /**
     * Stamped into each route result that planWalkRoute builds when its search callback runs, so a
     * setStatus call made after a search starts but before its result arrives changes the status
     * that result carries.
     */
    private var status: Int = 0

    private val nearbyUsers = MutableLiveData<List<NearbyUserEntity.LocationListBean>>()

    private val userLiveData = MutableLiveData<UserEntity>()

    /**
     * Only loadLocations writes this, and it stores the list field of the UserLocationResultEntity
     * it receives.
     */
    private val locations = MutableLiveData<List<UserLocationEntity>>()

    /**
     * Written by both planWalkRoute and loadUserLocation, so observers see whichever result
     * arrived last.
     */
    private val routeResult = MutableLiveData<UserLocationResultEntity>()

    private val friends = MutableLiveData<List<FriendEntity>>()

    /**
     * Declared var rather than val so setMessageNumbers can swap in a LiveData held elsewhere;
     * loadMessageNumbers writes to whichever instance is current at that moment.
     */
    private var messageNumbers = MutableLiveData<List<Int>>()

    /**
     * Fetches display info for userId and posts it to userLiveData; on failure userLiveData keeps
     * its previous value and the message goes to errorMessage.
     */
    fun loadUser(userId: String) {
        HttpManager.getInstance().getUserDisplayInfo(userId).compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<UserEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: UserEntity) {
                    userLiveData.value = t
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    /**
     * Replaces the LiveData object itself, not its value, so observers attached to the previous
     * instance get no later updates; call this before getMessageNumbers is observed and before
     * loadMessageNumbers runs.
     */
    fun setMessageNumbers(messageNumbers: MutableLiveData<List<Int>>) {
        this.messageNumbers = messageNumbers
    }

    fun setStatus(status: Int) {
        this.status = status
    }

    /**
     * Returns without searching or posting anything when the database holds no location for
     * userId.
     */
    fun planWalkRoute(userId: String) {
        val locationEntity = DBManager.getDB().locationDao().queryLocationForUserId(userId) ?: return
        val queryFrom = LatLonPoint(locationEntity.lat, locationEntity.lng)
        val queryTo: LatLonPoint
        // An end point of exactly 0.0, 0.0 counts as no stored destination, so a random point near
        // the start is drawn instead, with 1000 and 1500 passed to MapUtil as the range bounds.
        if (locationEntity.endLat == 0.0 && locationEntity.endLng == 0.0) {
            val location = MapUtil.randomNearbyInRange(
                locationEntity.lat, locationEntity.lng,
                1000, 1500
            )
            queryTo = LatLonPoint(location.latitude, location.longitude)
        } else {
            queryTo = LatLonPoint(locationEntity.endLat, locationEntity.endLng)
        }
        val query = RouteSearch.WalkRouteQuery(RouteSearch.FromAndTo(queryFrom, queryTo))
        val routeSearch = RouteSearch(App.context)
        routeSearch.calculateWalkRouteAsyn(query)
        // The listener is set on the same RouteSearch instance that received the query, and only
        // the walk callback does any work.
        routeSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {

            }

            override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {

            }

            override fun onWalkRouteSearched(result: WalkRouteResult?, p1: Int) {
                val paths = result?.paths
                // A null result, null paths or an empty path list all show a toast and leave
                // routeResult unchanged.
                if (paths == null || paths.isEmpty()) {
                    ToastUtil.show("路线获取失败")
                    return
                }
                val path = paths.first()
                val polyline = path.polyline
                // The list starts with the stored start point, followed by every polyline point of
                // the first path in order, so a three-point polyline gives four entries.
                val list = mutableListOf<UserLocationEntity>()
                list.add(UserLocationEntity(locationEntity.lat, locationEntity.lng))
                for (item in polyline) {
                    list.add(UserLocationEntity(item.latitude, item.longitude))
                }
                // Store the generated destination so later routes reuse it
                if (locationEntity.endLat == 0.0 && locationEntity.endLng == 0.0) {
                    // The saved destination is the last entry of the built list, which is the
                    // path's final polyline point rather than queryTo, or the start point itself
                    // when the polyline is empty. insertLocation then writes the entity back, so
                    // the next call for this user takes the stored-destination branch.
                    locationEntity.endLat = list.last().lat
                    locationEntity.endLng = list.last().lng
                    DBManager.getDB().locationDao().insertLocation(locationEntity)
                }
                val entity = UserLocationResultEntity()
                entity.status = status
                entity.list = list
                routeResult.value = entity
            }

            override fun onRideRouteSearched(p0: RideRouteResult?, p1: Int) {

            }
        })
    }

    /**
     * Requests the friend list with the fixed argument "1" and posts the response's friends field.
     */
    fun loadFriends() {
        HttpManager.getInstance().getFriendList("1").compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<FriendListEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: FriendListEntity) {
                    friends.value = t.friends
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    fun getFriends(): MutableLiveData<List<FriendEntity>> {
        return friends
    }

    fun getMessageNumbers(): MutableLiveData<List<Int>> {
        return messageNumbers
    }

    /**
     * Coordinates are sent in their default decimal string form, together with "cn".
     */
    fun loadNearbyUsers(latitude: Double, longitude: Double) {
        HttpManager.getInstance()
            .getNearbyUsers(
                latitude.toString(),
                longitude.toString(),
                "cn"
            ).compose(RxUtils.unwrapResponse())
            .map {
                // A null and an empty location_list both become a new empty ArrayList, so
                // observers of nearbyUsers always receive a list, never null.
                if (it.location_list.isNullOrEmpty()) {
                    ArrayList()
                } else {
                    it.location_list ?: ArrayList()
                }
            }
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<List<NearbyUserEntity.LocationListBean>>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: List<NearbyUserEntity.LocationListBean>) {
                    nearbyUsers.value = t
                }

                // Only super.onError runs here, so errorMessage is not set and nearbyUsers keeps
                // its previous value.
                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    fun getNearbyUsers(): MutableLiveData<List<NearbyUserEntity.LocationListBean>> {
        return nearbyUsers
    }

    fun getUser(): MutableLiveData<UserEntity> {
        return userLiveData
    }

    fun getRouteResult(): MutableLiveData<UserLocationResultEntity> {
        return routeResult
    }

    /**
     * targetUserid may be null and is passed on unchanged; the result replaces any route that
     * planWalkRoute posted earlier.
     */
    fun loadUserLocation(targetUserid: String?) {
        HttpManager.getInstance().getUserLocation(targetUserid).compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<UserLocationResultEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: UserLocationResultEntity) {
                    routeResult.value = t
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    /**
     * Posts the response's list into the current messageNumbers instance, which may be one
     * supplied through setMessageNumbers.
     */
    fun loadMessageNumbers() {
        HttpManager.getInstance().getMessageNumbers().compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<MessageNumberEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: MessageNumberEntity) {
                    messageNumbers.value = t.list
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    fun getStatus(): Int {
        return status
    }

    fun getLocations(): MutableLiveData<List<UserLocationEntity>> {
        return locations
    }

    /**
     * Fills locations with the list field of the response; on failure locations keeps its previous
     * value.
     */
    fun loadLocations() {
        HttpManager.getInstance().getLocationList().compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<UserLocationResultEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: UserLocationResultEntity) {
                    locations.value = t.list
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }
}
