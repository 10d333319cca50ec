// Stand-in for the Getui push SDK (com.igexin.sdk): what every push message carries (getter names as the SDK's).
package com.igexin.sdk.message;

public class GTPushMessage {
    private final String appId;
    private final String clientId;
    private final String pkgName;

    public GTPushMessage(String appId, String clientId, String pkgName) {
        this.appId = appId;
        this.clientId = clientId;
        this.pkgName = pkgName;
    }

    /** appid */
    public String a() {
        return appId;
    }

    /** client id */
    public String b() {
        return clientId;
    }

    /** package name */
    public String c() {
        return pkgName;
    }
}
