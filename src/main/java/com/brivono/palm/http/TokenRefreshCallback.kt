/*
 * Consumer that HttpManager passes to UserUtil.refreshUserData; it ignores the received user and
 * opens LocalValue.vipUrl in WebViewActivity.
 */
package com.brivono.palm.http

import com.brivono.palm.app.App
import com.brivono.palm.config.LocalValue
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.ui.activity.WebViewActivity
import io.reactivex.functions.Consumer

/**
 * 获取用户信息之后打开vip地址
 */
internal object TokenRefreshCallback : Consumer<UserEntity> {
    override fun accept(entity: UserEntity) {
        WebViewActivity.start(App.context, LocalValue.vipUrl)
    }
}
