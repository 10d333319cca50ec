// Stand-in for the Smartisan push SDK (com.smartisan.sdk): receives the answer to a turn on/off request.
package com.smartisan.sdk.aidl;

import com.smartisan.sdk.bean.result.CodeResult;

public abstract class UPSTurnCallBack {
    /** onResult */
    public abstract void b(CodeResult result);
}
