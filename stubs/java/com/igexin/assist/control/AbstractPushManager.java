// Stand-in for the Getui push SDK (com.igexin.assist): what a vendor push plug-in offers the push core.
package com.igexin.assist.control;

import android.content.Context;

public interface AbstractPushManager {
    void registerPush(Context context);

    void unregisterPush(Context context);

    void turnOnPush(Context context);

    void turnOffPush(Context context);

    String getToken(Context context);

    void onConfigChanged(Context context, int value1, int value2);
}
