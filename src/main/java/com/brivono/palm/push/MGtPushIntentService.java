/*
 * Handles callbacks from the push SDK's GTIntentService. Every callback except h only logs. f
 * routes command results by action number to private handlers, which map a result code to a string
 * resource and log the text. h parses the incoming payload as JSON and, based on msg_type, builds
 * an Intent for the welcome, a named, the web or the message screen and shows it as a
 * notification; for type 4 it also posts a refresh event. The class has no fields, so each
 * callback works only from its arguments.
 */
package com.brivono.palm.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;
import com.brivono.palm.R;
import com.brivono.palm.event.RefreshMessageEvent;
import com.brivono.palm.ui.activity.MessageActivity;
import com.brivono.palm.ui.activity.WebViewActivity;
import com.brivono.palm.ui.activity.WelcomeActivity;
import com.brivono.palm.util.NotificationUtil;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MGtPushIntentService extends GTIntentService {
    /**
     * 回执结果回调
     */
    private void onFeedbackResult(FeedbackCmdMessage message) {
        // The getters' results are only joined into one debug log line, so any null among them
        // appears as the text null.
        String appid = message.a();
        String taskid = message.k();
        String actionid = message.i();
        String result = message.j();
        String cid = message.b();
        long timestamp = message.l();
        String debug = "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result + "\ncid = " + cid + "\ntimestamp = " + timestamp;
        Timber.d(debug);
    }

    /**
     * 绑定别名回调
     */
    private void onBindAliasResult(BindAliasCmdMessage message) {
        String sn = message.j();
        String code = message.i();

        int resId = R.string.bind_alias_unknown_exception;
        // Integer.valueOf parses the code string, and a null or non-numeric code throws
        // NumberFormatException, which is not caught here. Unlisted codes keep the default
        // resource: 30004 falls through to bind_alias_unknown_exception, while 30005 picks
        // bind_alias_error_cid_lost.
        switch (Integer.valueOf(code)) {
            case 0:
                resId = R.string.bind_alias_success;
                break;
            case 30001:
                resId = R.string.bind_alias_error_frequency;
                break;
            case 30002:
                resId = R.string.bind_alias_error_param_error;
                break;
            case 30003:
                resId = R.string.bind_alias_error_request_filter;
                break;
            case 30005:
                resId = R.string.bind_alias_error_cid_lost;
                break;
            case 30006:
                resId = R.string.bind_alias_error_connect_lost;
                break;
            case 30007:
                resId = R.string.bind_alias_error_alias_invalid;
                break;
            case 30008:
                resId = R.string.bind_alias_error_sn_invalid;
                break;
        }
        // getResources resolves the chosen id, so the log line carries the localized text next to
        // the raw sn and code.
        Timber.d("bindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(resId));
    }

    /**
     * 取消绑定别名回调
     */
    private void onUnbindAliasResult(UnBindAliasCmdMessage message) {
        String sn = message.j();
        String code = message.i();

        int resId = R.string.unbind_alias_unknown_exception;
        // Same shape as the bind handler, but all resources come from the unbind_alias set; 30008
        // gives unbind_alias_error_sn_invalid and 0 gives unbind_alias_success.
        switch (Integer.valueOf(code)) {
            case 0:
                resId = R.string.unbind_alias_success;
                break;
            case 30001:
                resId = R.string.unbind_alias_error_frequency;
                break;
            case 30002:
                resId = R.string.unbind_alias_error_param_error;
                break;
            case 30003:
                resId = R.string.unbind_alias_error_request_filter;
                break;
            case 30005:
                resId = R.string.unbind_alias_error_cid_lost;
                break;
            case 30006:
                resId = R.string.unbind_alias_error_connect_lost;
                break;
            case 30007:
                resId = R.string.unbind_alias_error_alias_invalid;
                break;
            case 30008:
                resId = R.string.unbind_alias_error_sn_invalid;
                break;
        }
        Timber.d("unbindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(resId));
    }

    /**
     * 设置标签回调
     */
    private void onSetTagResult(SetTagCmdMessage message) {
        String sn = message.j();
        String code = message.i();

        String responseText;
        int resId = R.string.add_tag_unknown_exception;
        // Tag codes use the 20001 to 20010 range. 20005 is listed explicitly but maps to the same
        // resource as the default, so 20005 and an unlisted 20007 log the same text.
        switch (Integer.valueOf(code)) {
            case 0:
                resId = R.string.add_tag_success;
                break;
            case 20001:
                resId = R.string.add_tag_error_count;
                break;
            case 20002:
                resId = R.string.add_tag_error_frequency;
                break;
            case 20003:
                resId = R.string.add_tag_error_repeat;
                break;
            case 20004:
                resId = R.string.add_tag_error_unbind;
                break;
            case 20006:
                resId = R.string.add_tag_error_null;
                break;
            case 20008:
                resId = R.string.add_tag_error_not_online;
                break;
            case 20009:
                resId = R.string.add_tag_error_black_list;
                break;
            case 20010:
                resId = R.string.add_tag_error_exceed;
                break;
            case 20005:
                resId = R.string.add_tag_unknown_exception;
                break;
        }
        responseText = "settag result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(resId);
        Timber.d(responseText);
    }

    @Override
    public void c(Context context, GTNotificationMessage msg) {
        // Only logs the notification's fields; nothing on screen or in app state changes.
        Timber.d("onNotificationMessageArrived -> " + "appid = " + msg.a() + "\ntaskid = " + msg.i() + "\nmessageid = " + msg.h() + "\npkg = " + msg.c() + "\ncid = " + msg.b() + "\ntitle = " + msg.j() + "\ncontent = " + msg.g());
    }

    @Override
    public void d(Context context, GTNotificationMessage msg) {
        // These locals exist only for the log line below; nothing acts on the click here.
        String appid = msg.a();
        String taskid = msg.i();
        String messageid = msg.h();
        String pkg = msg.c();
        String cid = msg.b();

        String title = msg.j();
        String content = msg.g();

        Timber.d("onNotificationMessageClicked -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg + "\ncid = " + cid + "\ntitle = " + title + "\ncontent = " + content);
    }

    @Override
    public void e(Context context, String clientId) {
        // Logs the clientId argument at error level rather than debug, and does not store it.
        Timber.e("onReceiveClientId -> " + "clientid = " + clientId);
    }

    @Override
    public void f(Context context, GTCmdMessage cmdMessage) {
        // Every command message is logged first. Only action numbers 10009, 10010, 10011 and 10006
        // reach a handler; any other number stops after this log.
        Timber.d("onReceiveCommandResult -> " + cmdMessage);

        int action = cmdMessage.g();
        if (action == 10009) {
            // Each cast assumes the message object is the subclass that matches its action number;
            // a different type throws ClassCastException here.
            onSetTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10010) {
            onBindAliasResult((BindAliasCmdMessage) cmdMessage);
        } else if (action == 10011) {
            onUnbindAliasResult((UnBindAliasCmdMessage) cmdMessage);
        } else if (action == 10006) {
            onFeedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    @Override
    public void h(Context context, GTTransmitMessage msg) {
        byte[] payloads = msg.h();
        // new String(bytes) decodes with the platform default charset, which on Android is UTF-8.
        String push_data = new String(payloads);
        Timber.e("push_data = " + push_data);
        try {
            JSONObject jsonObject = new JSONObject(push_data);
            // optString and optInt do not throw for missing keys: a missing string becomes empty
            // and a missing msg_type becomes 0, so a payload without msg_type shows the welcome
            // notification.
            String title = jsonObject.optString("title");
            String desc = jsonObject.optString("desc");
            String activity = jsonObject.optString("activity");
            int msg_type = jsonObject.optInt("msg_type");
            String url = jsonObject.optString("url");
            String params = jsonObject.optString("params");

            // Only types 0, 1, 2 and 4 are handled; any other value, such as 3, does nothing
            // beyond the log above.
            if (msg_type == 0) {
                Intent i = new Intent(context, WelcomeActivity.class);
                NotificationUtil.showNotification(context, title, desc, i);
            } else if (msg_type == 1) {
                Class activityClass;
                // A name that contains the app's package name is loaded as given. Any other name
                // is treated as a simple class name, so MessageActivity becomes
                // com.brivono.palm.ui.activity.MessageActivity. An unknown name throws
                // ClassNotFoundException, and no notification is shown.
                if (activity.contains(context.getPackageName())) {
                    activityClass = Class.forName(activity);
                } else {
                    activityClass = Class.forName("com.brivono.palm.ui.activity." + activity);
                }
                Intent i = new Intent(context, activityClass);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // params holds a second JSON object whose entries become Intent extras; an empty
                // string skips this block.
                if (params != null && params.length() > 0) {
                    JSONObject params_object = new JSONObject(params);
                    Iterator<String> iterator = params_object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = params_object.opt(key);
                        Timber.tag("push_data").d("key = " + key + " value = " + value);
                        // Only String, Integer, Boolean and Double values are copied. Others, such
                        // as a Long for a number too large for int, a nested object or an array,
                        // are skipped without notice.
                        if (value instanceof String) {
                            i.putExtra(key, (String) value);
                        } else if (value instanceof Integer) {
                            i.putExtra(key, (int) value);
                        } else if (value instanceof Boolean) {
                            i.putExtra(key, (boolean) value);
                        } else if (value instanceof Double) {
                            i.putExtra(key, (Double) value);
                        }
                    }
                }
                NotificationUtil.showNotification(context, title, desc, i);
            } else if (msg_type == 2) {
                Intent i = new Intent(context, WebViewActivity.class);
                // The url value, empty if missing, is passed to the web screen as the url extra.
                i.putExtra("url", url);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NotificationUtil.showNotification(context, title, desc, i);
            } else if (msg_type == 4) {
                //收到新消息,刷新未读消息
                EventBus.getDefault().post(new RefreshMessageEvent());
                // The refresh event goes out for every type 4 message, but the notification is
                // added only when there is a title, so a message with no title only triggers the
                // event.
                if (!TextUtils.isEmpty(title)) {
                    Intent i = new Intent(context, MessageActivity.class);
                    NotificationUtil.showNotification(context, title, desc, i);
                }
            }
        } catch (JSONException | ClassNotFoundException e) {
            // A malformed payload or params string, or an unknown activity class, ends here with a
            // printed stack trace and no notification.
            e.printStackTrace();
        }
    }

    @Override
    public void i(Context context, boolean online) {
        Timber.d("onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void j(Context context, int pid) {
        // Logs through android.util.Log directly, unlike the Timber calls used by the other
        // callbacks.
        Log.d("GTIntentService", "onReceiveServicePid -> " + pid);
    }

}
