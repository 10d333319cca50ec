// Stand-in for the Smartisan push SDK (com.smartisan.sdk): the vendor push service is a device service absent here, so every request answers a failure.
package com.smartisan.sdk;

import android.content.Context;

import com.smartisan.sdk.aidl.UPSRegisterCallback;
import com.smartisan.sdk.aidl.UPSTurnCallBack;
import com.smartisan.sdk.aidl.UPSUnRegisterCallback;
import com.smartisan.sdk.bean.result.CodeResult;
import com.smartisan.sdk.bean.result.TokenResult;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final int NO_SERVICE = -1;
    private static final String NO_SERVICE_MESSAGE = "no Smartisan push service on this device";

    /** getInstance */
    public static PushManager a() {
        return INSTANCE;
    }

    /** register(context, appId, appKey, extra, callback) */
    public void c(Context context, String appId, String appKey, String extra, UPSRegisterCallback callback) {
        callback.b(new TokenResult(NO_SERVICE, NO_SERVICE_MESSAGE, ""));
    }

    /** turnOffPush */
    public void d(Context context, UPSTurnCallBack callback) {
        callback.b(new CodeResult(NO_SERVICE, NO_SERVICE_MESSAGE));
    }

    /** turnOnPush */
    public void e(Context context, UPSTurnCallBack callback) {
        callback.b(new CodeResult(NO_SERVICE, NO_SERVICE_MESSAGE));
    }

    /** unregister */
    public void f(Context context, UPSUnRegisterCallback callback) {
        callback.b(new TokenResult(NO_SERVICE, NO_SERVICE_MESSAGE, ""));
    }
}
