/*
 * Backs a friend-notice screen: loadNotices fetches notices into one LiveData, while acceptFriend
 * and rejectFriend send a decision on an application and post the caller's list position into
 * separate result LiveData. Each request uses the same subscriber pattern: the Disposable goes to
 * addDisposable, onNext posts one value, and onError copies the message into errorMessage.
 */
package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import com.brivono.palm.entity.FriendNoticeEntity
import com.brivono.palm.entity.FriendNoticeResultEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.util.RxUtils
import io.reactivex.disposables.Disposable

class MessageViewModel : BaseViewModel() {

    private val notices = MutableLiveData<List<FriendNoticeEntity>>()

    /**
     * Holds the position passed to acceptFriend, not a value from the server, so the view can
     * update the matching row once the request succeeds.
     */
    private val acceptResult = MutableLiveData<Int>()

    /**
     * Same role as acceptResult, for positions passed to rejectFriend.
     */
    private val rejectResult = MutableLiveData<Int>()

    fun getAcceptResult(): MutableLiveData<Int> {
        return acceptResult
    }

    fun getRejectResult(): MutableLiveData<Int> {
        return rejectResult
    }

    fun getNotices(): MutableLiveData<List<FriendNoticeEntity>> {
        return notices
    }

    /**
     * Posts the notices field of the response; on failure notices keeps its previous value.
     */
    fun loadNotices() {
        HttpManager.getInstance().getFriendNotices().compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<FriendNoticeResultEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: FriendNoticeResultEntity) {
                    notices.value = t.notices
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    /**
     * The response body is ignored, and position reaches acceptResult only through a successful
     * onNext, so a failure leaves acceptResult unchanged.
     */
    fun acceptFriend(applyId: String, position: Int) {
        HttpManager.getInstance().agreeFriendApply(applyId, applyId).compose(RxUtils.unwrapResponse())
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
                    acceptResult.value = position
                }
            })
    }

    /**
     * Works like acceptFriend, but calls refuseFriendApply and posts position into rejectResult.
     */
    fun rejectFriend(applyId: String, position: Int) {
        HttpManager.getInstance().refuseFriendApply(applyId, applyId).compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object:HttpSubscriber<Any>(){
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }

                override fun onNext(t: Any) {
                    rejectResult.value = position
                }
            })
    }
}
