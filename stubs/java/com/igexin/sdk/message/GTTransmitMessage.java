// Stand-in for the Getui push SDK (com.igexin.sdk): a pass-through message and its payload.
package com.igexin.sdk.message;

public class GTTransmitMessage extends GTPushMessage {
    private final String taskId;
    private final String messageId;
    private final byte[] payload;

    public GTTransmitMessage(String appId, String clientId, String pkgName, String taskId, String messageId,
                             byte[] payload) {
        super(appId, clientId, pkgName);
        this.taskId = taskId;
        this.messageId = messageId;
        this.payload = payload;
    }

    /** message id */
    public String g() {
        return messageId;
    }

    /** payload */
    public byte[] h() {
        return payload;
    }

    /** task id */
    public String j() {
        return taskId;
    }
}
