// Stand-in for the Smartisan push SDK (com.smartisan.sdk): the vendor push service is a device service absent here, so
// registration answers a token computed from the app id and the device (an empty app id fails); turning push on or
// off and unregistering succeed. Every answer reaches its callback at once.
package com.smartisan.sdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.smartisan.sdk.aidl.UPSRegisterCallback;
import com.smartisan.sdk.aidl.UPSTurnCallBack;
import com.smartisan.sdk.aidl.UPSUnRegisterCallback;
import com.smartisan.sdk.bean.result.CodeResult;
import com.smartisan.sdk.bean.result.TokenResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final int SUCCESS = 0;
    private static final int NO_APP_ID = -1;

    /** getInstance */
    public static PushManager a() {
        return INSTANCE;
    }

    /** register(context, appId, appKey, extra, callback) */
    public void c(Context context, String appId, String appKey, String extra, UPSRegisterCallback callback) {
        if (TextUtils.isEmpty(appId)) {
            callback.b(new TokenResult(NO_APP_ID, "no app id", ""));
            return;
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String token = UUID.nameUUIDFromBytes((appId + "/" + device).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        callback.b(new TokenResult(SUCCESS, "success", token));
    }

    /** turnOffPush */
    public void d(Context context, UPSTurnCallBack callback) {
        callback.b(new CodeResult(SUCCESS, "success"));
    }

    /** turnOnPush */
    public void e(Context context, UPSTurnCallBack callback) {
        callback.b(new CodeResult(SUCCESS, "success"));
    }

    /** unregister */
    public void f(Context context, UPSUnRegisterCallback callback) {
        callback.b(new TokenResult(SUCCESS, "success", ""));
    }
}
