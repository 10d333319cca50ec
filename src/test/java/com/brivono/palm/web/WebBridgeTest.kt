/*
 * Drives the JS bridge of WebViewActivity straight from the JVM. No page script runs; the test
 * reads the private handlers map of BridgeWebView by reflection and calls each handler with a
 * callback. Before each test, setUp logs out, starts the activity through its own start method and
 * builds it from the intent that call fired. call() then waits until the handler answers and keeps
 * the first answer. The tests cover app and user queries, local and session storage, the HTTP
 * proxy against TestServer, membership and pay, opening screens, device actions, title bar control
 * and data reports.
 */
package com.brivono.palm.web

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import com.brivono.palm.R
import com.brivono.palm.TestServer
import com.brivono.palm.config.AppConfigUtil
import com.brivono.palm.config.EnvironmentConfig
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportSaveUtil
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.PrivacySettingActivity
import com.brivono.palm.ui.activity.SettingActivity
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.ui.dialog.SubscribeDialog
import com.brivono.palm.util.DeviceUtil
import com.brivono.palm.waitUntil
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private lateinit var page: WebViewActivity
    private lateinit var web: BridgeWebView

    @Before
    fun setUp() {
        // Accessing the server first makes sure it exists before any request in the test reaches
        // it.
        TestServer.server
        // Clears the token and user so every test starts logged out. The first query expects the
        // logged-out answer "-1".
        UserUtil.saveToken("")
        UserUtil.userData = null
        // Going through start() and reusing the intent it fired gives the activity the same extras
        // the app would send.
        WebViewActivity.start(app, LocalValue.vipUrl)
        val intent = shadowOf(app).nextStartedActivity
        page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        web = page.findViewById(R.id.webView)
    }

    /** The handler the page's call [name] reaches. */
    private fun handler(name: String) =
        (BridgeWebView::class.java.getDeclaredField("handlers").apply { isAccessible = true }.get(web) as Map<String, BridgeHandler>)[name]!!

    /** Calls a handler as the page does and waits for its answer; as the page's bridge script does, the first answer counts. */
    private fun call(name: String, data: String = ""): String? {
        // answered is tracked apart from answer because a handler may legitimately answer null.
        var answer: String? = null
        var answered = false
        handler(name).handler(name, data, CallBackFunction { if (!answered) answer = it; answered = true })
        // The message names the handler that never answered.
        assertTrue("no answer from $name", waitUntil { answered })
        return answer
    }

    /**
     * Fails if the handler answered null; otherwise the answer is parsed as a JSON object.
     */
    private fun json(name: String, data: String = "") = JSONObject(call(name, data)!!)

    @Test
    fun pageLoadsAndAnswersAppAndUserQueries() {
        assertEquals(LocalValue.vipUrl, shadowOf(web).lastLoadedUrl)
        assertEquals("-1", call("currentLoginState"))
        assertEquals(DeviceUtil.getAppVersionCode(app).toString(), call("getAppVersion"))
        // getAppConfig answers the stored config string verbatim.
        AppConfigUtil.saveConfig("""{"version":1}""")
        assertEquals("""{"version":1}""", call("getAppConfig"))

        val uid = loginAs("13930000021")
        // After login the state turns to "0", and getUserInfo nests the user under "user".
        assertEquals("0", call("currentLoginState"))
        assertEquals(uid, json("getUserInfo").getJSONObject("user").getString("user_id"))
        assertEquals(DeviceUtil.getDeviceId(app), json("getDeviceData").getString("device_id"))
    }

    @Test
    fun localAndSessionStorage() {
        // set takes a JSON object of key–value pairs. A missing local key reads as "", and an
        // empty name array returns every stored item.
        call("setLocalStorageItem", """{"a":"1","b":"2"}""")
        assertEquals("1", call("getLocalStorageItem", "a"))
        assertEquals("2", json("getLocalStorageItems", "[]").getString("b"))
        call("delLocalStorageItem", """["a"]""")
        assertEquals("", call("getLocalStorageItem", "a"))
        call("clearLocalStorage")
        assertEquals("{}", call("getLocalStorageItems", "[]"))

        call("setSessionStorageItem", """{"k":"v","w":"x"}""")
        // The batch read returns only names that exist, so "none" is left out. Unlike local
        // storage, a missing session key answers null.
        assertEquals("v", call("getSessionStorageItem", "k"))
        assertEquals("""{"k":"v"}""", call("getSessionStorageItems", """["k","none"]"""))
        call("delSessionStorageItem", """["k"]""")
        assertNull(call("getSessionStorageItem", "k"))
        call("clearSessionStorage")
        assertEquals("{}", call("getSessionStorageItems", "[]"))
    }

    @Test
    fun requestProxyReachesTheServer() {
        loginAs("13930000022")
        // apiHost already ends with a slash, so paths are appended directly.
        val host = EnvironmentConfig.instance.apiHost
        // A GET answer is the server's JSON body, with the payload under "data".
        val got = json("request", """{"url":"${host}api/v1/app/config","method":"get"}""")
        assertTrue(got.getJSONObject("data").has("is_check"))

        // A POSTed body is stored by the server. Reading the locations back through HttpManager
        // proves it arrived with its fields.
        call("request", """{"url":"${host}api/v1/data/location/rdd","method":"post",
            "data":{"lng":"116.5","lat":"39.8","type":"1","desc":"网页"}}""")
        assertEquals("网页", HttpManager.api.getAllLocations().blockingFirst().data!!.list!!.first().desc)

        // A PUT updates the privacy settings, which show up in the user info.
        call("request", """{"url":"${host}api/v1/user/private","method":"put",
            "data":{"private_local_type":"2","private_friend_type":"1"}}""")
        val private = HttpManager.api.getUserInfo().blockingFirst().data!!.privateX
        assertEquals(listOf("2", "1"), listOf(private.private_local_type, private.private_friend_type))

        // Any method other than get, post or put is answered with this error text.
        assertEquals("请求方式错误,请输入 get or post or put 请求", call("request", """{"url":"${host}x","method":"delete"}"""))
        // a request that cannot connect still answers the page
        assertTrue(call("request", """{"url":"http://localhost:1/x","method":"get"}""")!!.isNotEmpty())
    }

    @Test
    fun membershipListsProductsAndPayStaysUnpaid() {
        val uid = loginAs("13930000023")
        // The server offers two products, and is_vip comes back as the string "false".
        assertEquals(2, json("vipProductList").getJSONObject("data").getJSONArray("list").length())
        assertEquals("false", json("isVip").getString("is_vip"))

        // Both payment kinds answer "-1" here. Afterwards the server and the local user still show
        // no membership.
        assertEquals("-1", call("pay", """{"product_id":1,"payment":1}"""))
        assertEquals("-1", call("pay", """{"product_id":2,"payment":2}"""))
        assertEquals(0, HttpManager.api.getUserInfo().blockingFirst().data!!.device.is_vip)
        assertFalse(UserUtil.isVip())

        // Once the server marks the user as a member, refreshUserInfo answers "0" and isVip
        // reflects the new state.
        TestServer.setVip(uid, true)
        assertEquals("0", call("refreshUserInfo"))
        assertEquals("true", json("isVip").getString("is_vip"))
    }

    @Test
    fun pagesOpenScreensAndClose() {
        // openUrl opens a new WebViewActivity and passes the address in the "url" extra.
        call("openUrl", "http://pages.test/a.html")
        val opened = shadowOf(page).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        assertEquals("http://pages.test/a.html", opened.getStringExtra("url"))

        // Activities are named by their simple class name. Params become extras and keep their int
        // type.
        call("openActivity", "SettingActivity")
        assertEquals(SettingActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        call("openActivityWithParams", """{"name":"PrivacySettingActivity","params":{"mode":1}}""")
        val withParams = shadowOf(page).nextStartedActivity
        assertEquals(PrivacySettingActivity::class.java.name, withParams.component!!.className)
        assertEquals(1, withParams.getIntExtra("mode", -1))

        // closePage finishes the hosting activity.
        call("closePage")
        assertTrue(page.isFinishing)
    }

    @Test
    fun subscribeDialogConfirmOpensTheVipPage() {
        val host = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val dialog = SubscribeDialog()
        dialog.show(host.supportFragmentManager, "subscribe")
        // The view exists only once the dialog is resumed, so the click waits for that.
        waitUntil { dialog.isResumed }
        dialog.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        waitUntil { !dialog.isAdded }
        // The VIP page is started from the application context, so the intent is read from the
        // app's shadow. Confirm also removes the dialog.
        val vip = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, vip.component!!.className)
        assertEquals(LocalValue.vipUrl, vip.getStringExtra("url"))
        assertFalse(dialog.isAdded)
    }

    @Test
    fun deviceActionsTitleBarAndReports() {
        call("copyText", "邀请码 42")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("邀请码 42", clip.getItemAt(0).text.toString())
        call("showToast", "已保存")
        // The toast is shown asynchronously, so the test waits for it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "已保存" }
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())

        var alerted = false
        // call() cannot be used here. alert answers only after its positive button is clicked, so
        // the handler is called directly and the click follows.
        handler("alert").handler("alert", "注意", CallBackFunction { alerted = true })
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(alerted)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { alerted })
        assertFalse(dialog.isShowing)

        // sendSms opens the SMS composer with an empty recipient and the text as sms_body.
        call("sendSms", "来看看我的位置")
        val sms = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:", sms.dataString)
        assertEquals("来看看我的位置", sms.getStringExtra("sms_body"))
        // openExternalUrl hands the address to an outside viewer through ACTION_VIEW.
        call("openExternalUrl", "https://pages.test/b")
        val browser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://pages.test/b", browser.dataString)

        // The right title-bar button becomes visible with the given text.
        call("setTitleBarRightButton", "分享")
        val right = page.findViewById<TextView>(R.id.tvRight)
        assertEquals(View.VISIBLE, right.visibility)
        assertEquals("分享", right.text.toString())
        // hintTitle answers "1" and hides the whole bar that contains the title.
        assertEquals("1", call("hintTitle"))
        assertEquals(View.GONE, (page.findViewById<View>(R.id.tvTitle).parent as View).visibility)
        // The height is converted from px to dp. The answer is the Float's string form, for
        // example "24.0".
        val dp = page.resources.getIdentifier("status_bar_height", "dimen", "android")
            .let { page.resources.getDimensionPixelSize(it) / page.resources.displayMetrics.density }
        assertTrue(dp > 0)
        assertEquals(dp.toString(), call("getStatusBarHeight"))
        val bar = WindowCompat.getInsetsController(page.window, page.window.decorView)!!
        // "1" turns on light status-bar appearance and "0" turns it off. Both calls answer "1".
        assertEquals("1", call("statusBarDartFont", "1"))
        assertTrue(bar.isAppearanceLightStatusBars)
        assertEquals("1", call("statusBarDartFont", "0"))
        assertFalse(bar.isAppearanceLightStatusBars)

        // This first read is discarded, so the later read holds only the row this report writes.
        DataReportSaveUtil.readLog(app)
        // sendReportData answers null.
        assertNull(call("sendReportData", """{"key":"h5_share_click","route":"vip","uid":"7","custom_params":"a","custom_params2":"b"}"""))
        // The log ends with "###" after the row. Fields 1 to 5 hold key, route, uid and the two
        // custom params, in that order.
        val row = JSONArray(DataReportSaveUtil.readLog(app).removeSuffix("###"))
        assertEquals(listOf("h5_share_click", "vip", "7", "a", "b"), (1..5).map { row.getString(it) })
    }
}
