// Stand-in for the Getui push SDK (com.igexin.assist): a message from a vendor push plug-in to the push core.
package com.igexin.assist;

import android.content.Context;

public class MessageBean {
    public MessageBean(Context context, String type, String value) {
    }
}
