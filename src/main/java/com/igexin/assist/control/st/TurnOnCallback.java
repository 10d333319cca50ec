/*
 * Logs the Smartisan SDK's result for SmartisanPushManager.turnOnPush, printing the result's b()
 * and a() values. It changes no state on the manager.
 */
package com.igexin.assist.control.st;

import android.util.Log;

import com.smartisan.sdk.aidl.UPSTurnCallBack;
import com.smartisan.sdk.bean.result.CodeResult;

class TurnOnCallback extends UPSTurnCallBack {
    final SmartisanPushManager manager;

    TurnOnCallback(SmartisanPushManager manager) {
        this.manager = manager;
    }

    @Override
    public void b(CodeResult codeResult) {
        Log.d(SmartisanPushManager.TAG, "turn on push:" + codeResult.b() + " " + codeResult.a());
    }
}
