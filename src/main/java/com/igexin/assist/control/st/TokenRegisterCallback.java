/*
 * Receives the Smartisan SDK's registration result for SmartisanPushManager.registerPush. It
 * stores the prefixed token on the manager and forwards it as a "token" MessageBean built with the
 * registering context.
 */
package com.igexin.assist.control.st;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.assist.MessageBean;
import com.igexin.assist.action.MessageManger;
import com.smartisan.sdk.aidl.UPSRegisterCallback;
import com.smartisan.sdk.bean.result.TokenResult;

class TokenRegisterCallback extends UPSRegisterCallback {
    final SmartisanPushManager manager;
    final Context context;

    TokenRegisterCallback(SmartisanPushManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void b(TokenResult tokenResult) {
        Log.d(SmartisanPushManager.TAG, "register:" + tokenResult.b() + " " + tokenResult.a());
        // A null or empty e() leaves the previous token in place and sends nothing. Otherwise an
        // e() of "abc" becomes the token "ST_abc".
        if (!TextUtils.isEmpty(tokenResult.e())) {
            manager.token = "ST_" + tokenResult.e();
            MessageBean messageBean = new MessageBean(context, "token", manager.token);
            MessageManger.j().g(messageBean);
            Log.d(SmartisanPushManager.TAG, "register token:" + manager.token);
        }
    }
}
