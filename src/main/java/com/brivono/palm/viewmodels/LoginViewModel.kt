/*
 * Handles login by phone and SMS code. sendSmsCode requests a code and reports success or failure
 * through smsSent. login sends the phone, the code, a fixed "86" and the value from PushManager's
 * q, saves the returned token through UserUtil, and then publishes the TokenEntity. A loggingIn
 * flag drops repeated login calls until the current one reaches onNext or onError.
 */
package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import com.igexin.sdk.PushManager
import com.brivono.palm.app.App
import com.brivono.palm.config.UserUtil
import com.brivono.palm.entity.TokenEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.util.RxUtils
import io.reactivex.disposables.Disposable

class LoginViewModel : BaseViewModel() {

    /**
     * Cleared only in onNext and onError, so while a request is in flight any further login call
     * returns at once.
     */
    private var loggingIn = false

    val smsSent = MutableLiveData<Boolean>()
    val loginResult = MutableLiveData<TokenEntity>()

    fun login(phone: String, code: String) {
        if (loggingIn) return
        loggingIn = true
        val registrationId = PushManager.getInstance().q(App.context)
        HttpManager.getInstance().login(phone, code, "86",registrationId)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<TokenEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: TokenEntity) {
                    // saveToken is called before loginResult is set, so the token is handed to
                    // UserUtil before observers are notified.
                    UserUtil.saveToken(t.token.token)
                    loginResult.value = t
                    loggingIn = false
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                    loggingIn = false
                }
            })
    }

    fun sendSmsCode(phone: String) {
        HttpManager.getInstance().sendSmsCode(phone, "86")
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<Any>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Unlike the other requests here, an SMS failure does not write errorMessage;
                    // it only sets smsSent to false.
                    smsSent.value = false
                }

                override fun onNext(t: Any) {
                    smsSent.value = true
                }
            })
    }
}
