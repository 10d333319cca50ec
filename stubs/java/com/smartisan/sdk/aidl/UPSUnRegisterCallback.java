// Stand-in for the Smartisan push SDK (com.smartisan.sdk): receives the answer to an unregister request.
package com.smartisan.sdk.aidl;

import com.smartisan.sdk.bean.result.TokenResult;

public abstract class UPSUnRegisterCallback {
    /** onResult */
    public abstract void b(TokenResult result);
}
