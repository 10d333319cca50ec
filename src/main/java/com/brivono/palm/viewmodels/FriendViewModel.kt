/*
 * Loads the friend list and changes a friend's care setting through HttpManager, publishing the
 * results as LiveData. Both requests use the same chain: unwrapResponse, then applySchedulers,
 * then an HttpSubscriber. Each subscription is registered with the base class so that it is
 * disposed in onCleared. Failures put the exception message into errorMessage.
 */
package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import com.brivono.palm.entity.FriendEntity
import com.brivono.palm.entity.FriendListEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.util.RxUtils
import io.reactivex.disposables.Disposable

class FriendViewModel : BaseViewModel() {
    val friends = MutableLiveData<List<FriendEntity>>()
    val followState = MutableLiveData<Int>()
    fun loadFriends() {
        HttpManager.getInstance().getFriendList("0")
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object :HttpSubscriber<FriendListEntity>(){
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: FriendListEntity) {
                    // Each success replaces the whole friends value with the list from the
                    // response.
                    friends.value = t.friends
                }
                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    /**
     * Only friendId and type go to setFriendCare. The state argument is never sent; it is copied
     * into followState once the request succeeds, so observers see the new state only after a
     * successful call.
     */
    fun updateFriendStatus(friendId:String,type:Int,state:Int){
        HttpManager.getInstance().setFriendCare(friendId,type)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<Any>(){
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }

                override fun onNext(t: Any) {
                    followState.value = state
                }
            })
    }
}
