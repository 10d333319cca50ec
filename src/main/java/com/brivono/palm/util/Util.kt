/*
 * Stateless helpers that each take a Context or plain values and either return at once or start
 * another app. None of them keeps anything between calls.
 */
package com.brivono.palm.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import androidx.core.os.ConfigurationCompat
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object Util {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, which yields false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Opens this app's page in the system settings, where permissions can be granted by hand.
     */
    fun startAppSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: URI selects this app's own details page.
        intent.data = Uri.parse("package:${activity.packageName}")
        activity.startActivity(intent)
    }

    /**
     * The UTF-8 bytes of text, gzip-compressed.
     */
    fun gzip(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream before out is read, and closing writes the gzip trailer;
        // reading earlier would give truncated data. toByteArray() with no charset encodes as
        // UTF-8 in Kotlin.
        GZIPOutputStream(out).use { it.write(text.toByteArray()) }
        return out.toByteArray()
    }

    fun getCountry(context: Context): String =
        ConfigurationCompat.getLocales(context.resources.configuration)[0]?.country ?: ""

    fun getLanguage(context: Context): String =
        ConfigurationCompat.getLocales(context.resources.configuration)[0]?.language ?: ""

    /**
     * Asks the QQ app to join the group with this key; a toast says so when QQ is missing.
     */
    fun openQQGroup(context: Context, key: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The key is URL-encoded and appended after an already percent-encoded QQ group URL, so
        // after one decoding it becomes the k parameter of that inner URL.
        intent.data = Uri.parse(
            "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" +
                    Uri.encode(key)
        )
        // NEW_TASK lets a Context that is not an Activity start the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // This is thrown when no installed app handles the mqqopensdkapi scheme.
            ToastUtil.show("未安装手Q或安装的版本不支持")
        }
    }

    fun copyText(context: Context, text: String?) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun isEmpty(text: String?): Boolean = TextUtils.isEmpty(text)

    fun getStatusBarHeight(context: Context): Int {
        // Looks up the platform's status_bar_height dimension by name and returns 0 when that
        // resource is not found.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Whether method names the HTTP method name, ignoring case ("GET" matches "get").
     */
    fun isMethod(name: String, method: String): Boolean = name.equals(method, ignoreCase = true)
}
