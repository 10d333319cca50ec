/*
 * Checks the app's HTTP layer against the test server. It covers the common parameters and the
 * token header as seen in Timber log lines, form bodies whose encoded values must stay whole, and
 * session handling for unknown and expired tokens. It also covers how server errors become user
 * messages, and how VIP-required answers open a web page or a dialog. Each test starts as a guest.
 * Test-only server controls are called by reflection on TestServer.server.
 */
package com.brivono.palm.http

import com.brivono.palm.TestServer
import com.brivono.palm.startAsGuest
import com.brivono.palm.config.EnvironmentConfig
import com.brivono.palm.config.UserUtil
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.LoginActivity
import com.brivono.palm.util.RxUtils
import com.brivono.palm.waitUntil
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.brivono.palm.config.LocalValue
import com.brivono.palm.ui.activity.SettingActivity
import com.brivono.palm.ui.activity.WebViewActivity
import com.brivono.palm.ui.dialog.SubscribeDialog
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.RequestBody
import com.brivono.palm.util.DeviceUtil
import timber.log.Timber
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HttpLayerTest {
    /**
     * A getter, so each use reads whatever instance HttpManager holds at that moment.
     */
    private val api get() = HttpManager.api

    @Before
    fun fresh() = startAsGuest()

    /**
     * Looked up by name on the server object's class at run time and called with the token.
     */
    private fun expireToken(token: String) {
        TestServer.server.javaClass.methods.first { it.name == "expireToken" }.invoke(TestServer.server, token)
    }

    /**
     * Refreshes the current user and waits until either callback fires, returning the user or the
     * error with the other left null.
     */
    private fun refreshUser(): Pair<UserEntity?, Throwable?> {
        var user: UserEntity? = null
        var error: Throwable? = null
        UserUtil.refreshUserData(Consumer { user = it }, Consumer { error = it })
        waitUntil { user != null || error != null }
        return user to error
    }

    @Test
    fun commonParamsAndTokenHeaderReachServer() {
        // what the app sends, as its logging interceptor (the last one) sees it
        val sent = CopyOnWriteArrayList<String>()
        val tree = object : Timber.Tree() {
            // Every log message is kept, whatever its priority or tag.
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { sent += message }
        }
        Timber.plant(tree)
        try {
            val deviceId = DeviceUtil.getDeviceId(RuntimeEnvironment.getApplication())
            // a guest's GET: the common params in the query, no token header
            api.getAppConfig().blockingFirst()
            // The GET log line, with its prefix removed, parses as a URL whose query holds the
            // common parameters.
            val get = HttpUrl.get(sent.first { it.startsWith("http:--> GET ") }.removePrefix("http:--> GET "))
            assertEquals(deviceId, get.queryParameter("device_id"))
            assertEquals("1", get.queryParameter("system"))
            assertTrue(sent.none { it.startsWith("http:token:") })

            // logged in: the token header; a form's common params join its fields (kept whole) in the body
            loginAs("13910000291")
            sent.clear()
            // The name "a=b" contains '=' on purpose: it must come back as one whole field value.
            api.updateProfile(null, "a=b", "1").blockingFirst()
            assertTrue(sent.contains("http:token: " + UserUtil.token))
            // The logged body line is put behind a dummy URL so its form fields can be read as
            // query parameters.
            val form = HttpUrl.get("http://body/?" + sent.first { it.contains("name=") }.removePrefix("http:"))
            assertEquals(deviceId, form.queryParameter("device_id"))
            assertEquals("a=b", form.queryParameter("name"))
        } finally {
            // Uprooted in finally so the tree never outlives this test, even when an assert fails.
            Timber.uproot(tree)
        }
    }

    @Test
    fun bodyPostKeepsEncodedValuesWhole() {
        loginAs("13910000321")
        // desc is sent percent-encoded, and the server must decode it once to "a&b=c d", with '+'
        // becoming a space.
        val form = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "lng=116.5&lat=39.8&type=1&desc=a%26b%3Dc+d")
        api.postBodyToUrl(EnvironmentConfig.instance.apiHost + "api/v1/data/location/rdd", form, emptyMap())!!.blockingFirst()
        assertEquals("a&b=c d", api.getAllLocations().blockingFirst().data!!.list!!.first().desc)
    }

    @Test
    fun unknownSessionClearsUserAndOpensLogin() {
        loginAs("13910000301")
        // A token the server has never issued makes the refresh fail with 401.
        UserUtil.saveToken("0123456789abcdef")
        val (_, error) = refreshUser()

        assertEquals(401, (error as HttpException).code())
        // The 401 clears the login and user data and starts LoginActivity from the application
        // context.
        assertFalse(UserUtil.isLoggedIn())
        assertNull(UserUtil.userData)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun expiredTokenIsRefreshedAndCallReplayed() {
        val id = loginAs("13910000311")
        val old = UserUtil.token
        // The server marks the current token expired; the refresh must renew it and replay the
        // call, returning the same user under a new token.
        expireToken(old)

        val (user, error) = refreshUser()
        assertNull(error)
        assertEquals(id, user!!.user.user_id)
        assertNotEquals(old, UserUtil.token)
        assertEquals(id, api.getUserInfo().blockingFirst().data!!.user.user_id)
    }

    @Test
    fun errorsReachUserAsMessages() {
        // The short number is refused by the server. HttpSubscriber's own error handling shows the
        // server's message as a toast, since only onSubscribe and onNext are overridden here.
        HttpManager.getInstance().sendSmsCode("1391", "86").compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers()).subscribe(object : HttpSubscriber<Any>() {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: Any) {}
            })
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == "手机号格式不正确" })

        // materialize turns the failure into a notification, so its error can be handed to
        // ResponseErrorUtil for the message.
        val missing = HttpManager.getInstance().get(EnvironmentConfig.instance.apiHost + "api/v1/none", emptyMap(), emptyMap())!!
            .materialize().blockingFirst().error!!
        assertEquals("请求地址不存在", ResponseErrorUtil.getErrorMessage(missing))
    }

    private fun requireVip(path: String, exCode: Int) {
        TestServer.server.javaClass.methods.first { it.name == "requireVip" }.invoke(TestServer.server, path, exCode)
    }

    @Test
    fun vipRequiredOpensVipPageOrSubscribeDialog() {
        val path = "api/v1/user/others/location/all-list"
        val id = loginAs("13950000301")
        val app = RuntimeEnvironment.getApplication()
        try {
            // With code 2, the call opens the VIP web page; userData was cleared first, and the
            // assert shows it gets loaded again for the same user.
            requireVip(path, 2)
            UserUtil.userData = null
            api.getOthersLocationAll(id).materialize().blockingFirst()
            var next: android.content.Intent? = null
            assertTrue(waitUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null })
            assertEquals(WebViewActivity::class.java.name, next!!.component!!.className)
            assertEquals(LocalValue.vipUrl, next!!.getStringExtra("url"))
            assertEquals(id, UserUtil.userData!!.user.user_id)

            // With code 3 and SettingActivity in front, the SubscribeDialog is shown on that
            // screen.
            requireVip(path, 3)
            val shown = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
            api.getOthersLocationAll(id).materialize().blockingFirst()
            assertTrue(waitUntil { shown.supportFragmentManager.fragments.any { it is SubscribeDialog } })
        } finally {
            // Resets the requirement in finally so other tests on the same path are not affected.
            requireVip(path, 0)
        }
    }
}
