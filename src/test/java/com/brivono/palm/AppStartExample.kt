/*
 * Runs one user path with Robolectric, from the launcher activity to MainActivity. Robolectric
 * only records the intents an activity starts, so the test reads the recorded intent, asserts its
 * target and then builds that activity itself. The screens are printed and drawn with visibleTexts
 * and screenshot.
 */
package com.brivono.palm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.brivono.palm.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part: starts the manifest's launcher activity with the real App, accepts the consent
 * dialog and grants the permissions as a user would, follows the activities it opens, and prints
 * each screen's visible texts and a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartExample {

    @Test
    fun launcherShowsConsentThenReachesMain() {
        // Touching the lazy server starts it before the app sends any request.
        TestServer.server
        val app = RuntimeEnvironment.getApplication()
        // The manifest's application class must be App, so that the real startup code runs.
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val welcome = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get() as FragmentActivity
        // The consent dialog can appear only after posted work has run, so the main looper is
        // idled until a DialogFragment is attached.
        waitUntil { welcome.supportFragmentManager.fragments.any { it is DialogFragment } }
        val consent = welcome.supportFragmentManager.fragments.first { it is DialogFragment } as DialogFragment
        show("welcome", consent.dialog!!.window!!.decorView)

        consent.requireView().findViewById<android.view.View>(R.id.btn_open).performClick()
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(*perms)
        // Robolectric shows no system permission dialog, so the result callback is called directly
        // with request code 1. The grant above also makes later permission checks pass.
        welcome.onRequestPermissionsResult(1, perms, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // The intent recorded here is the one the welcome screen started after consent and the
        // permission result.
        val next: Intent? = shadowOf(welcome).nextStartedActivity
        assertNotNull(next)
        assertEquals("com.brivono.palm.ui.activity.MainActivity", next!!.component!!.className)
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
            .setup().get()
        // The condition is always false, so this just idles the main looper for 3 seconds and lets
        // MainActivity's loading run before the screenshot.
        waitUntil(3_000) { false }
        show("main", main.root())
    }

    /**
     * Prints one line of the screen's texts and the path of its PNG, both labelled with name.
     */
    private fun show(name: String, root: android.view.View) {
        println("== $name: " + visibleTexts(root).joinToString(" | "))
        println("   screenshot: " + screenshot(root, name).absolutePath)
    }
}
