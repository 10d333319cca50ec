/*
 * Drives user, friend and location screens through HttpManager requests, each unwrapped by
 * RxUtils.unwrapResponse, scheduled by RxUtils.applySchedulers and subscribed with an
 * HttpSubscriber that hands its Disposable to addDisposable. Each successful result is posted to
 * the MutableLiveData for that operation, and each failure message goes to errorMessage after the
 * base onError runs. The two location loaders share the canLoad gate and the inherited paging
 * state (pageIndex, hasMore, advancePage), so a request from one affects the other. logout and
 * loadCurrentUser form a chain: a successful logout clears the stored user and token, then logs
 * the device in again.
 */
package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import com.brivono.palm.config.UserUtil
import com.brivono.palm.entity.ApplyResultEntity
import com.brivono.palm.entity.TokenEntity
import com.brivono.palm.entity.UploadAvatarEntity
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.entity.UserLocationEntity
import com.brivono.palm.entity.UserLocationResultEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.util.RxUtils
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserViewModel : BaseViewModel() {

    /**
     * Receives only the list from each loadLocationList page, and each page replaces the previous
     * value instead of adding to it.
     */
    val userLocationList = MutableLiveData<List<UserLocationEntity>>()
    /**
     * Receives the whole result object from loadOthersLocationList, not just its list.
     */
    val userLocationResult = MutableLiveData<UserLocationResultEntity>()
    val applyResult = MutableLiveData<ApplyResultEntity>()
    /**
     * Typed Any because the privacy call is only checked for success, and its payload is passed on
     * without being examined.
     */
    val privacyResult = MutableLiveData<Any>()
    val uploadAvatarResult = MutableLiveData<UploadAvatarEntity>()
    /**
     * Typed Any like privacyResult, and filled by updateUserInfo.
     */
    val profileResult = MutableLiveData<Any>()
    val userInfo = MutableLiveData<UserEntity>()
    /**
     * Set to true only in loadCurrentUser, after the user data refresh delivers a UserEntity, so
     * it also fires at the end of a successful logout; nothing here ever sets it to false.
     */
    val logoutState = MutableLiveData<Boolean>()
    /**
     * Gate for the paged loaders: false while a page request is in flight, restored on success or
     * error. It is shared by loadOthersLocationList and loadLocationList, so a request from one
     * blocks the other.
     */
    var canLoad = true

    /**
     * 加载当前登录用户
     */
    fun loadCurrentUser() {
        // Logs the device in and saves the returned token before asking UserUtil to refresh the
        // user data. logoutState is posted from the refresh callback, not from this login
        // response.
        HttpManager.getInstance()
            .loginDevice()
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<TokenEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(tokenEntity: TokenEntity) {
                    UserUtil.saveToken(tokenEntity.token.token)
                    UserUtil.refreshUserData(object : Consumer<UserEntity> {
                        override fun accept(t: UserEntity) {
                            logoutState.value = true
                        }
                    }, null)

                }
                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    /**
     * Requests one page of location records for friendUid (which may be null) between startTime
     * and endTime, and posts the whole result to userLocationResult.
     */
    fun loadOthersLocationList(startTime: Long, endTime: Long,friendUid: String?, loadMore: Boolean, pageSize: Int = 20) {
        // The call is dropped, not queued, while either location loader has a request in flight.
        if (!canLoad) return
        // No request is made when advancePage(loadMore) returns false, and canLoad is cleared only
        // after it returns true, so a refused page leaves the gate open.
        if (advancePage(loadMore)) {
            canLoad = false
            HttpManager.getInstance()
                .getOthersLocationList(startTime,endTime,friendUid, pageIndex, pageSize)
                .compose(RxUtils.unwrapResponse())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : HttpSubscriber<UserLocationResultEntity>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(t: UserLocationResultEntity) {
                        // Posted before hasMore is updated, so observers notified here still see the
                        // previous hasMore state.
                        userLocationResult.value = t
                        // Example with pageSize 20: a page of 20 items leaves hasMore as it was,
                        // while a page of 12 items or an empty or null list sets it to false.
                        if (t.list.isNullOrEmpty()) {
                            hasMore = false
                        } else {
                            // A page shorter than pageSize is the last one.
                            if (t.list!!.size < pageSize) {
                                hasMore = false
                            }
                        }

                        canLoad = true
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        errorMessage.value = e.message
                        // The gate is reopened on error as well as on success; otherwise neither
                        // location loader could issue another request.
                        canLoad = true
                    }
                })
        }
    }

    /**
     * 加载用户信息
     */
    fun loadUserInfo(userId: String) {
        HttpManager.getInstance()
            .getUserDisplayInfo(userId)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<UserEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: UserEntity) {
                    userInfo.value = t
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    /**
     * 根据手机号发送好友申请
     */
    fun applyByPhone(phone: String) {
        HttpManager.getInstance()
            .applyFriend(phone)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<ApplyResultEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ApplyResultEntity) {
                    applyResult.value = t
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    fun uploadAvatar(path: String) {
        // The path is not checked here. The form part is always named files, with file name 1.jpg,
        // whatever the real file is called.
        val file = File(path)
        val fileBody = RequestBody.create(
            MediaType.parse("multipart/form-data"),
            file
        )
        val part = MultipartBody.Part.createFormData(
            "files",
            "1.jpg",
            fileBody
        )
        HttpManager.getInstance()
            .uploadAvatar(part)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<UploadAvatarEntity>() {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onNext(t: UploadAvatarEntity) {
                uploadAvatarResult.value = t
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                errorMessage.value = e.message
            }
        })
    }

    /**
     * avatarId and nickName may be null while gender is required, and all three go to
     * updateProfile in one request.
     */
    fun updateUserInfo(avatarId: String?, nickName: String?, gender: String) {
        HttpManager.getInstance()
            .updateProfile(avatarId, nickName, gender)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<Any>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }

                override fun onNext(t: Any) {
                    // Any successful profile update lands in profileResult, whichever of the three
                    // fields changed.
                    profileResult.value = t
                }
            })
    }

    fun updatePrivacy(localType: String, friendType: String) {
        // Sends both types to HttpManager.updatePrivacy; the server's result goes to privacyResult.
        HttpManager.getInstance()
            .updatePrivacy(localType, friendType)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<Any>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }

                override fun onNext(t: Any) {
                    privacyResult.value = t
                }

            })
    }

    fun logout() {
        HttpManager.getInstance()
            .logout("")
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<Any>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }

                override fun onNext(t: Any) {
                    // The user and token are cleared before loadCurrentUser runs, so the refreshed
                    // user data comes from the token that the new device login saves.
                    UserUtil.userData = null
                    UserUtil.saveToken("")
                    loadCurrentUser()
                }
            })
    }

    /**
     * Uses the same canLoad gate and paging rules as loadOthersLocationList but takes no friendUid
     * argument, and posts only the page's list to userLocationList.
     */
    fun loadLocationList(startTime: Long, endTime: Long, loadMore: Boolean, pageSize: Int = 20) {
        if (!canLoad) return
        if (advancePage(loadMore)) {
            canLoad = false
            HttpManager.getInstance()
                .getLocationList(startTime, endTime, pageIndex, pageSize)
                .compose(RxUtils.unwrapResponse())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : HttpSubscriber<UserLocationResultEntity>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(t: UserLocationResultEntity) {
                        // As in loadOthersLocationList, this is posted before hasMore is updated,
                        // and a null list is posted as null.
                        userLocationList.value = t.list
                        if (t.list.isNullOrEmpty()) {
                            hasMore = false
                        } else {
                            if (t.list!!.size < pageSize) {
                                hasMore = false
                            }
                        }
                        canLoad = true
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        errorMessage.value = e.message
                        canLoad = true
                    }
                })
        }
    }
}
