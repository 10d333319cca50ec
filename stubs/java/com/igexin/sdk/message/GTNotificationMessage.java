// Stand-in for the Getui push SDK (com.igexin.sdk): a notification shown or clicked.
package com.igexin.sdk.message;

public class GTNotificationMessage extends GTPushMessage {
    private final String taskId;
    private final String messageId;
    private final String title;
    private final String content;

    public GTNotificationMessage(String appId, String clientId, String pkgName, String taskId, String messageId,
                                 String title, String content) {
        super(appId, clientId, pkgName);
        this.taskId = taskId;
        this.messageId = messageId;
        this.title = title;
        this.content = content;
    }

    /** content */
    public String g() {
        return content;
    }

    /** message id */
    public String h() {
        return messageId;
    }

    /** task id */
    public String i() {
        return taskId;
    }

    /** title */
    public String j() {
        return title;
    }
}
