package com.brivono.palm

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.PositionReportManager
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.server.StubServer
import com.brivono.palm.util.SpUtil
import io.reactivex.functions.Consumer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.BindException

/**
 * The server stand-in on the port that the app's `api_host` setting names, started once per run. Robolectric
 * loads test classes anew per sandbox, so the running server is kept in the system properties and reached
 * through reflection from every sandbox.
 */
object TestServer {
    val server: Any by lazy {
        System.getProperties().getOrPut("palm.stubServer") {
            val port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_host)).port
            // A server stand-in already running on that port (the README's start) is used as it is.
            try { StubServer.start(port) } catch (e: BindException) { "running on $port" }
        }
    }

    private fun call(name: String, vararg args: Any): Any? =
        server.javaClass.methods.first { it.name == name }.invoke(server, *args)

    fun lastSmsCode(phone: String) = call("lastSmsCode", phone) as String?
    fun setVip(userId: String, vip: Boolean) { call("setVip", userId, vip) }
}

/**
 * SpUtil's preferences, UserUtil's cached user and the position reports' location client outlive a test's App: every
 * test starts with its App's preferences, as a guest, with consent [consent] stored, and with no earlier fix that would
 * be uploaded before the device login ends.
 */
fun startAsGuest(consent: Boolean = true) {
    TestServer.server
    SpUtil::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    SpUtil.putBoolean("userPrivacyFlag", consent)
    UserUtil.saveToken("")
    UserUtil.userData = null
    PositionReportManager::class.java.getDeclaredField("client").apply { isAccessible = true }.set(PositionReportManager.getInstance(), null)
}

/** Logs [phone] in through the app's own API and UserUtil (the SMS code read from the server's log); returns the user id. */
fun loginAs(phone: String): String {
    val api = HttpManager.api
    api.sendSmsCode(phone, "86").blockingFirst()
    val token = api.loginBySms(phone, TestServer.lastSmsCode(phone), "86", "").blockingFirst().data!!.token.token
    UserUtil.saveToken(token)
    var user: UserEntity? = null
    UserUtil.refreshUserData(Consumer { user = it }, null)
    waitUntil { user != null }
    return user!!.user.user_id
}

/** Idles the main looper until [done] holds, while network calls complete on their own threads. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** The texts of the visible TextViews under [view], in layout order. */
fun visibleTexts(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
    if (view !is ViewGroup) return own
    return own + (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
}

/** Draws [root] into target/screenshots/[name].png. */
fun screenshot(root: View, name: String): File {
    shadowOf(Looper.getMainLooper()).idle()
    val bmp = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val out = File("target/screenshots/$name.png")
    out.parentFile.mkdirs()
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}

fun Activity.root(): View = window.decorView.rootView
