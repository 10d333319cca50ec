// Stand-in for the Getui push SDK (com.igexin.assist): takes the vendor plug-ins' messages; there is no push core here, so it keeps the last token.
package com.igexin.assist.action;

import com.igexin.assist.MessageBean;

public class MessageManger {
    private static final MessageManger INSTANCE = new MessageManger();
    private String token;

    /** getInstance */
    public static MessageManger j() {
        return INSTANCE;
    }

    /** Hands a plug-in's message on; a "token" message is kept as the vendor token. */
    public synchronized void g(MessageBean bean) {
        if ("token".equals(bean.type)) {
            token = bean.value;
        }
    }
}
