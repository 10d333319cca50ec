// Stand-in for the Getui push SDK (com.igexin.assist): takes the vendor plug-ins' messages; there is no push core here, so they go nowhere.
package com.igexin.assist.action;

import com.igexin.assist.MessageBean;

public class MessageManger {
    private static final MessageManger INSTANCE = new MessageManger();

    /** getInstance */
    public static MessageManger j() {
        return INSTANCE;
    }

    /** Hands a plug-in's message on. */
    public void g(MessageBean bean) {
    }
}
