// Stand-in for the Smartisan push SDK (com.smartisan.sdk): receives the answer to a register request.
package com.smartisan.sdk.aidl;

import com.smartisan.sdk.bean.result.TokenResult;

public abstract class UPSRegisterCallback {
    /** onResult */
    public abstract void b(TokenResult result);
}
