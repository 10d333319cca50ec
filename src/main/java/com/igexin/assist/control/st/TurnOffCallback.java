/*
 * Logs the Smartisan SDK's result for SmartisanPushManager.turnOffPush. It changes no state, so
 * the manager's token is kept after push is turned off.
 */
package com.igexin.assist.control.st;

import android.util.Log;

import com.smartisan.sdk.aidl.UPSTurnCallBack;
import com.smartisan.sdk.bean.result.CodeResult;

class TurnOffCallback extends UPSTurnCallBack {
    final SmartisanPushManager manager;

    TurnOffCallback(SmartisanPushManager manager) {
        this.manager = manager;
    }

    @Override
    public void b(CodeResult codeResult) {
        Log.d(SmartisanPushManager.TAG, "turn off push:" + codeResult.b() + " " + codeResult.a());
    }
}
