// Stand-in for the Getui push SDK (com.igexin.sdk): the result of setting tags (action 10009).
package com.igexin.sdk.message;

public class SetTagCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    public SetTagCmdMessage(String appId, String clientId, String pkgName, String sn, String code) {
        super(appId, clientId, pkgName, 10009);
        this.sn = sn;
        this.code = code;
    }

    /** result code, "0" on success */
    public String i() {
        return code;
    }

    /** request serial number */
    public String j() {
        return sn;
    }
}
