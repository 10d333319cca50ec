// In the plug-in's package: the host SDK hands register results to its package-private callback.
package com.igexin.assist.control.st

import com.smartisan.sdk.bean.result.TokenResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SmartisanPushTest {

    /** The host SDK's part: create, register, turn on and off, read the token, unregister. */
    @Test
    fun managerRegistersTurnsPushOnAndOffAndUnregisters() {
        val context = RuntimeEnvironment.getApplication()
        val manager = SmartisanPushManager(context)
        manager.registerPush(context)
        // the vendor service answers the manifest's app id with a token, stored with its prefix
        val token = manager.getToken(context)
        assertTrue(token.matches(Regex("ST_\\w+")))

        manager.turnOnPush(context)
        manager.turnOffPush(context)
        manager.turnOnPush(null)
        val turns = ShadowLog.getLogsForTag(SmartisanPushManager.TAG).map { it.msg }.filter { it.startsWith("turn") }
        assertEquals(listOf("turn on push:success 0", "turn off push:success 0"), turns)
        // an empty token keeps the stored one; turning push off keeps it too
        TokenRegisterCallback(manager, context).b(TokenResult(0, "ok", ""))
        assertEquals(token, manager.getToken(context))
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
