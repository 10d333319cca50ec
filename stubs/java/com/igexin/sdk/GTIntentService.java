// Stand-in for the Getui push SDK (com.igexin.sdk): the service that receives push events, with the SDK's method names.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/** An intent carrying {@link #EXTRA_CLIENT_ID} is handed to e(...). */
public abstract class GTIntentService extends IntentService {
    public static final String EXTRA_CLIENT_ID = "clientid";

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(EXTRA_CLIENT_ID)) {
            e(this, intent.getStringExtra(EXTRA_CLIENT_ID));
        }
    }

    /** onNotificationMessageArrived */
    public abstract void c(Context context, GTNotificationMessage msg);

    /** onNotificationMessageClicked */
    public abstract void d(Context context, GTNotificationMessage msg);

    /** onReceiveClientId */
    public abstract void e(Context context, String clientId);

    /** onReceiveCommandResult */
    public abstract void f(Context context, GTCmdMessage cmdMessage);

    /** onReceiveMessageData (pass-through message) */
    public abstract void h(Context context, GTTransmitMessage msg);

    /** onReceiveOnlineState */
    public abstract void i(Context context, boolean online);

    /** onReceiveServicePid */
    public abstract void j(Context context, int pid);
}
