/*
 * Drives the push intent service directly under Robolectric with pass-through payloads and command
 * results, then checks what follows: the notifications posted, the intents behind them, the
 * refresh events on the default EventBus and the lines written to the log. Each payload goes
 * through transmit, which snapshots the shadow NotificationManager's notifications before the
 * call, so a test sees only what that one call added. RefreshCounter stays registered across the
 * first test, so its count builds up message by message. Each test builds its own service with
 * create() before calling into it.
 */
package com.brivono.palm.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.brivono.palm.R
import com.brivono.palm.event.RefreshMessageEvent
import com.brivono.palm.ui.activity.MessageActivity
import com.brivono.palm.ui.activity.UserActivity
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.ui.activity.WelcomeActivity
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.igexin.sdk.message.GTTransmitMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    /**
     * Subscriber on the default EventBus: count is the number of RefreshMessageEvent posts seen
     * while it is registered, read after each message to tell which payloads post one.
     */
    class RefreshCounter {
        var count = 0
        @Subscribe
        fun onRefresh(e: RefreshMessageEvent) { count++ }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its shadow records every posted notification; transmit and the final total read from it.
     */
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Hands [json] in as the push SDK hands a pass-through message; returns the notification it posted, if any. */
    private fun transmit(service: MGtPushIntentService, json: String): Notification? {
        // Taken as a set before the call so the lookup below keeps only what this call added;
        // singleOrNull gives null both when nothing new appears and when more than one does.
        val before = shadowOf(nm).allNotifications.toSet()
        // The JSON travels as the message's byte array; the other constructor arguments are fixed
        // values no assertion reads.
        service.h(app, GTTransmitMessage("app", "cid", app.packageName, "task", "msg", json.toByteArray()))
        return shadowOf(nm).allNotifications.singleOrNull { it !in before }
    }

    @Test
    fun eachMessageTypePostsTheNotificationWithItsIntent() {
        val service = Robolectric.buildService(MGtPushIntentService::class.java).create().get()
        val counter = RefreshCounter()
        EventBus.getDefault().register(counter)
        try {
            // Type 0 leads to the welcome screen, and the title must land in EXTRA_TITLE.
            val welcome = transmit(service, """{"msg_type":0,"title":"Hi","desc":"come back"}""")!!
            assertEquals("Hi", welcome.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(WelcomeActivity::class.java.name, shadowOf(welcome.contentIntent).savedIntent.component!!.className)

            // params is a JSON string nested inside the payload; its string, int and boolean
            // values must arrive as extras of matching types, so getIntExtra reads 2 and not its
            // default 0.
            val user = transmit(service, """{"msg_type":1,"title":"T","desc":"D","activity":"UserActivity",
                "params":"{\"user_id\":\"42\",\"userType\":2,\"vip\":true}"}""")!!
            val ui = shadowOf(user.contentIntent).savedIntent
            assertEquals(UserActivity::class.java.name, ui.component!!.className)
            assertEquals("42", ui.getStringExtra("user_id"))
            assertEquals(2, ui.getIntExtra("userType", 0))
            assertEquals(true, ui.getBooleanExtra("vip", false))
            // a fully named activity of this package is taken as it is
            val full = transmit(service, """{"msg_type":1,"title":"T","activity":"${MessageActivity::class.java.name}"}""")!!
            assertEquals(MessageActivity::class.java.name, shadowOf(full.contentIntent).savedIntent.component!!.className)

            val web = transmit(service, """{"msg_type":2,"title":"W","url":"https://example.org/a"}""")!!
            val wi = shadowOf(web.contentIntent).savedIntent
            assertEquals(WebViewActivity::class.java.name, wi.component!!.className)
            assertEquals("https://example.org/a", wi.getStringExtra("url"))

            // A titled type 4 both posts a notification and fires one refresh event, taking the
            // count from 0 to 1.
            val msg = transmit(service, """{"msg_type":4,"title":"New friend request","desc":"x"}""")!!
            assertEquals(MessageActivity::class.java.name, shadowOf(msg.contentIntent).savedIntent.component!!.className)
            assertEquals(1, counter.count)
            // type 4 without a title only refreshes the counts
            assertEquals(null, transmit(service, """{"msg_type":4}"""))
            // A count of 2 shows the refresh fired although nothing was posted.
            assertEquals(2, counter.count)
            // a bad payload or an unknown activity posts nothing and does not crash
            assertEquals(null, transmit(service, "not json"))
            assertEquals(null, transmit(service, """{"msg_type":1,"activity":"NoSuchActivity"}"""))
            // Five in all: welcome, the two type-1 messages, the web one and the titled type 4;
            // none of the four null cases added any.
            assertEquals(5, shadowOf(nm).allNotifications.size)
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving a subscriber on the
            // shared default bus.
            EventBus.getDefault().unregister(counter)
        }
    }

    @Test
    fun commandResultsLogWithoutCrashing() {
        val service = Robolectric.buildService(MGtPushIntentService::class.java).create().get()
        // Each code runs through both bind and unbind; the assertions below expect 30001 to give
        // the frequency text for bind and 99999 the unknown-exception text for unbind.
        for (code in listOf("0", "30001", "30008", "99999")) {
            service.f(app, BindAliasCmdMessage("app", "cid", app.packageName, "sn", code))
            service.f(app, UnBindAliasCmdMessage("app", "cid", app.packageName, "sn", code))
        }
        for (code in listOf("0", "20001", "20010", "99999")) {
            service.f(app, SetTagCmdMessage("app", "cid", app.packageName, "sn", code))
        }
        service.f(app, FeedbackCmdMessage("app", "cid", app.packageName, "task", "action", "ok", 1L))
        // ShadowLog gathers every log call made in this test, so the checks below search across
        // all tags.
        val logs = ShadowLog.getLogs().map { it.msg }
        // The whole line must match exactly: the sn, the code and the string resource chosen for
        // that code.
        assertTrue(logs.any { it == "bindAlias result sn = sn, code = 30001, text = " + app.getString(R.string.bind_alias_error_frequency) })
        assertTrue(logs.any { it == "unbindAlias result sn = sn, code = 99999, text = " + app.getString(R.string.unbind_alias_unknown_exception) })
        assertTrue(logs.any { it == "settag result sn = sn, code = 20010, text = " + app.getString(R.string.add_tag_error_exceed) })
        // The feedback line is checked only by its prefix and the result it carries.
        assertTrue(logs.any { it.startsWith("onReceiveCommandResult -> appid = app") && it.contains("result = ok") })
    }
}
