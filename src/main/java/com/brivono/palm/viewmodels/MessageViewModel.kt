package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import com.brivono.palm.entity.FriendNoticeEntity
import com.brivono.palm.entity.FriendNoticeResultEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.util.RxUtils
import io.reactivex.disposables.Disposable

/**
 * Handles friend-request notices. Accept and reject report the row position back rather than any
 * server data.
 */
class MessageViewModel : BaseViewModel() {

    private val notices = MutableLiveData<List<FriendNoticeEntity>>()

    private val acceptResult = MutableLiveData<Int>()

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

    fun loadNotices() {
        HttpManager.getInstance().getFriendNotices().t0(RxUtils.unwrapResponse())
            .t0(RxUtils.applySchedulers())
            .e(object : HttpSubscriber<FriendNoticeResultEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: FriendNoticeResultEntity) {
                    notices.m(t.notices)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.m(e.message)
                }
            })
    }

    /**
     * position is never sent to the server. It is echoed to acceptResult on success so the caller
     * can update that row; on failure only errorMessage is set.
     */
    fun acceptFriend(applyId: String, position: Int) {
        HttpManager.getInstance().agreeFriendApply(applyId, applyId).t0(RxUtils.unwrapResponse())
            .t0(RxUtils.applySchedulers())
            .e(object : HttpSubscriber<Any>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.m(e.message)
                }

                // The response body is ignored; any successful emission counts as accepted.
                override fun onNext(t: Any) {
                    acceptResult.m(position)
                }
            })
    }

    /**
     * This mirrors acceptFriend, reporting the position through rejectResult on success.
     */
    fun rejectFriend(applyId: String, position: Int) {
        HttpManager.getInstance().refuseFriendApply(applyId, applyId).t0(RxUtils.unwrapResponse())
            .t0(RxUtils.applySchedulers())
            .e(object:HttpSubscriber<Any>(){
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.m(e.message)
                }

                override fun onNext(t: Any) {
                    rejectResult.m(position)
                }
            })
    }
}
