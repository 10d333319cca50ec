/*
 * Tests the consent and location-permission flow of WelcomeActivity. Before each test,
 * startAsGuest runs with no stored consent. dialog<T>() waits until a fragment of type T is added,
 * and tap() clicks a view in it and then waits a fixed time. The paths covered are opening from
 * the first dialog, closing into the privacy dialog (also across recreation), denying and then
 * choosing settings or quit, and launching with consent already stored. The userPrivacyFlag
 * preference holds the consent, and MainActivity starts once location is granted or consent
 * exists.
 */
package com.brivono.palm.welcome

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.brivono.palm.R
import com.brivono.palm.startAsGuest
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.ui.activity.MainActivity
import com.brivono.palm.ui.activity.WelcomeActivity
import com.brivono.palm.ui.dialog.PermissionRequestDialog
import com.brivono.palm.ui.dialog.UserPrivacyDialog
import com.brivono.palm.util.SpUtil
import com.brivono.palm.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    @Before
    fun fresh() = startAsGuest(consent = false)

    private fun launch(): WelcomeActivity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    private inline fun <reified T> WelcomeActivity.dialog(): T {
        // The dialogs are added after setup, so the test waits for the fragment before returning
        // it.
        waitUntil { supportFragmentManager.fragments.any { it is T } }
        return supportFragmentManager.fragments.first { it is T } as T
    }

    private fun androidx.fragment.app.Fragment.tap(id: Int) {
        requireView().findViewById<View>(id).performClick()
        // The condition never holds, so this always waits out the full 200 limit. That gives work
        // posted by the click time to run.
        waitUntil(200) { false }
    }

    @Test
    fun openStoresConsentAndGrantOnReturnLogsDeviceInAndStartsMain() {
        // The controller is kept so the test can pause and resume the activity around the
        // permission result.
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val welcome = controller.get()
        welcome.dialog<PermissionRequestDialog>().tap(R.id.btn_open)

        // Opening stores consent and asks for fine location through the system's
        // REQUEST_PERMISSIONS intent.
        assertTrue(SpUtil.getBoolean("userPrivacyFlag"))
        assertTrue(shadowOf(welcome).lastRequestedPermission.requestedPermissions.contains(location[0]))
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(welcome).nextStartedActivity.action)
        // The system's permission dialog pauses the screen; the result arrives before it resumes.
        controller.pause()
        shadowOf(welcome.application).grantPermissions(*location)
        welcome.onRequestPermissionsResult(1, location, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // While paused, a granted result starts nothing. MainActivity is started only on resume.
        assertNull(shadowOf(welcome).nextStartedActivity)
        controller.resume()

        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
        // The user data arrives later, after a login as a device with no phone number.
        assertTrue(waitUntil { UserUtil.userData != null })
    }

    @Test
    fun closeShowsPrivacyDialogWhoseOpenRequestsAndWhoseCancelFinishes() {
        val first = launch()
        first.dialog<PermissionRequestDialog>().tap(R.id.close_tv)
        // The privacy dialog's open button has the same effect as opening from the first dialog.
        first.dialog<UserPrivacyDialog>().tap(R.id.btn_open)
        assertTrue(SpUtil.getBoolean("userPrivacyFlag"))
        assertTrue(shadowOf(first).lastRequestedPermission.requestedPermissions.contains(location[0]))

        // Consent is cleared so the next launch shows the dialogs again and can take the cancel
        // path.
        SpUtil.putBoolean("userPrivacyFlag", false)
        val second = launch()
        second.dialog<PermissionRequestDialog>().tap(R.id.close_tv)
        // Cancelling finishes the screen and stores no consent.
        second.dialog<UserPrivacyDialog>().tap(R.id.tv_cancel)
        assertTrue(second.isFinishing)
        assertFalse(SpUtil.getBoolean("userPrivacyFlag"))

        // Recreated (e.g. rotated) while the privacy dialog shows, the screen asks again with working dialogs.
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        controller.get().dialog<PermissionRequestDialog>().tap(R.id.close_tv)
        controller.get().dialog<UserPrivacyDialog>()
        val third = controller.recreate().get()
        // After recreation, the privacy dialog is not restored. The first dialog comes back and
        // its open button still works.
        waitUntil(200) { false }
        assertTrue(third.supportFragmentManager.fragments.none { it is UserPrivacyDialog })
        third.dialog<PermissionRequestDialog>().tap(R.id.btn_open)
        assertTrue(SpUtil.getBoolean("userPrivacyFlag"))
    }

    @Test
    fun deniedPermissionOffersSettingsOrQuit() {
        val welcome = launch()
        welcome.dialog<PermissionRequestDialog>().tap(R.id.btn_open)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(welcome).nextStartedActivity.action)
        // A denied result brings up an alert. Its positive button opens the app's details settings
        // and keeps the screen open.
        welcome.onRequestPermissionsResult(1, location, intArrayOf(PackageManager.PERMISSION_DENIED))

        val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(welcome).nextStartedActivity.action)
        assertFalse(welcome.isFinishing)

        // A second denial brings the alert back. Its negative button finishes the screen.
        welcome.onRequestPermissionsResult(1, location, intArrayOf(PackageManager.PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun storedConsentLogsDeviceInKeepsConfigAndStartsMain() {
        // With consent stored, the config cleared and isCheck set to -1, the later wait can only
        // pass once fresh values arrive.
        SpUtil.putBoolean("userPrivacyFlag", true)
        SpUtil.putString("AppConfigValue", "")
        LocalValue.isCheck = -1
        val welcome = launch()

        // With stored consent, MainActivity starts straight away with no dialog.
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
        // Afterwards the device is logged in without a phone number. The fetched config is stored,
        // contains vip_page, and sets isCheck to 0.
        assertTrue(waitUntil { UserUtil.userData != null && SpUtil.getString("AppConfigValue").isNotEmpty() && LocalValue.isCheck == 0 })
        assertTrue(UserUtil.isLoggedIn())
        assertFalse(UserUtil.hasPhone())
        assertTrue(SpUtil.getString("AppConfigValue").contains("vip_page"))
    }
}
