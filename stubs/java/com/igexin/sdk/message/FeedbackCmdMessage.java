// Stand-in for the Getui push SDK (com.igexin.sdk): the receipt of a message (action 10006).
package com.igexin.sdk.message;

public class FeedbackCmdMessage extends GTCmdMessage {
    private final String taskId;
    private final String actionId;
    private final String result;
    private final long timestamp;

    public FeedbackCmdMessage(String appId, String clientId, String pkgName, String taskId, String actionId,
                              String result, long timestamp) {
        super(appId, clientId, pkgName, 10006);
        this.taskId = taskId;
        this.actionId = actionId;
        this.result = result;
        this.timestamp = timestamp;
    }

    /** action id */
    public String i() {
        return actionId;
    }

    /** result */
    public String j() {
        return result;
    }

    /** task id */
    public String k() {
        return taskId;
    }

    /** timestamp */
    public long l() {
        return timestamp;
    }
}
