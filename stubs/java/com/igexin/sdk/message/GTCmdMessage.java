// Stand-in for the Getui push SDK (com.igexin.sdk): the result of a command, told apart by its action code.
package com.igexin.sdk.message;

public class GTCmdMessage extends GTPushMessage {
    private final int action;

    public GTCmdMessage(String appId, String clientId, String pkgName, int action) {
        super(appId, clientId, pkgName);
        this.action = action;
    }

    /** action code */
    public int g() {
        return action;
    }
}
