package com.brivono.palm.config

import android.content.Context
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.util.RxUtils
import com.brivono.palm.util.SpUtil
import com.google.gson.Gson
import io.reactivex.functions.Consumer

/**
 * The signed-in user: the token and the user JSON, both kept in SpUtil.
 */
object UserUtil {

    private var cachedUser: UserEntity? = null

    val token: String
        get() = SpUtil.getString("token")

    fun saveToken(token: String) {
        SpUtil.putString("token", token)
    }

    fun isLoggedIn(): Boolean = token.isNotEmpty()

    /** The last user info fetched from the server; null after logout. */
    var userData: UserEntity?
        get() {
            if (cachedUser == null) {
                val json = SpUtil.getString("userData")
                if (json.isNotEmpty()) {
                    cachedUser = Gson().fromJson(json, UserEntity::class.java)
                }
            }
            return cachedUser
        }
        set(value) {
            cachedUser = value
            SpUtil.putString("userData", if (value == null) "" else Gson().toJson(value))
        }

    /**
     * Fetches the user's own info, saves it, then calls onOk or onFail on the main thread.
     */
    fun refreshUserData(onOk: Consumer<in UserEntity>?, onFail: Consumer<in Throwable>?) {
        HttpManager.api.getUserInfo()
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe({ user ->
                userData = user
                onOk?.accept(user)
            }, { e ->
                onFail?.accept(e)
            })
    }

    /**
     * Without a token, logs in as this device and saves the token; then the user is refreshed.
     */
    fun loginDevice() {
        if (isLoggedIn()) {
            refreshUserData(null, null)
            return
        }
        HttpManager.api.loginDevice()
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe({ t ->
                saveToken(t.token.token)
                refreshUserData(null, null)
            }, { })
    }

    fun isVip(): Boolean = userData?.device?.is_vip == 1

    fun getVipExpiredAt(): String? = userData?.device?.vip_expired_at

    fun getSuperVipState(): Int = userData?.device?.is_super_vip ?: 0

    fun getAvatar(): String = userData?.user?.avatar ?: ""

    fun getUserId(): String = userData?.user?.user_id ?: ""

    fun hasPhone(): Boolean = !userData?.user?.phone.isNullOrEmpty()

    /** The user JSON handed to web pages ("" when there is no user). */
    fun getUserInfoJson(context: Context): String = SpUtil.getString("userData")
}
