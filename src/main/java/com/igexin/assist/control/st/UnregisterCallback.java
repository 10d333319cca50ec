/*
 * Handles the Smartisan SDK's answer to SmartisanPushManager.unregisterPush by clearing the
 * manager's token.
 */
package com.igexin.assist.control.st;

import android.util.Log;

import com.smartisan.sdk.aidl.UPSUnRegisterCallback;
import com.smartisan.sdk.bean.result.TokenResult;

class UnregisterCallback extends UPSUnRegisterCallback {
    final SmartisanPushManager manager;

    UnregisterCallback(SmartisanPushManager manager) {
        this.manager = manager;
    }

    @Override
    public void b(TokenResult tokenResult) {
        // The token is cleared whatever the result holds, so getToken returns an empty string
        // afterwards.
        manager.token = "";
        Log.d(SmartisanPushManager.TAG, "unregister:" + tokenResult.b() + " " + tokenResult.a());
    }
}
