// Stand-in for the Getui push SDK (com.igexin.sdk): the result of unbinding an alias (action 10011).
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    public UnBindAliasCmdMessage(String appId, String clientId, String pkgName, String sn, String code) {
        super(appId, clientId, pkgName, 10011);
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
