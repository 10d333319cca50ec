// In the plug-in's package: the host SDK hands register results to its package-private callback.
package com.igexin.assist.control.st

import com.smartisan.sdk.bean.result.TokenResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartisanPushTest {

    /** The host SDK's part: create, register, turn on and off, read the token, unregister. */
    @Test
    fun managerRegistersTurnsPushOnAndOffAndUnregisters() {
        val context = RuntimeEnvironment.getApplication()
        val manager = SmartisanPushManager(context)
        manager.registerPush(context)
        // no vendor push service on this device: registration fails and no token is stored
        assertEquals("", manager.getToken(context))
        manager.turnOnPush(context)
        manager.turnOffPush(context)
        manager.turnOnPush(null)

        // the vendor service's answer to a successful registration stores the prefixed token
        TokenRegisterCallback(manager, context).b(TokenResult(0, "ok", "abc"))
        println("Smartisan token: " + manager.getToken(context))
        assertEquals("ST_abc", manager.getToken(context))
        // an empty token keeps the stored one; turning push off keeps it too
        TokenRegisterCallback(manager, context).b(TokenResult(0, "ok", ""))
        manager.turnOffPush(context)
        assertEquals("ST_abc", manager.getToken(context))
        manager.unregisterPush(context)
        assertEquals("", manager.getToken(context))
        assertFalse(SmartisanPushManager.isSmartisanRom(context))
    }

    @Test
    fun versionsCompareByNumericPartsIgnoringTrailingZerosAndSuffix() {
        assertEquals(0, SmartisanPushManager.compareVersion("7.2.0", "7.2.0"))
        assertEquals(0, SmartisanPushManager.compareVersion("7.2", "7.2.0"))
        assertEquals(0, SmartisanPushManager.compareVersion("7.2.0-beta", "7.2.0"))
        assertEquals(1, SmartisanPushManager.compareVersion("7.2.1", "7.2"))
        assertEquals(1, SmartisanPushManager.compareVersion("7.10.0", "7.9.9"))
        assertEquals(-1, SmartisanPushManager.compareVersion("7.1.9", "7.2.0"))
        assertEquals(-1, SmartisanPushManager.compareVersion("7", "7.0.1"))
        assertEquals(-2, SmartisanPushManager.compareVersion("unknown", "7.2.0"))
    }
}
