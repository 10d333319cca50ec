/*
 * Drives the phone login screens under Robolectric against the test server, which records the last
 * SMS code sent to each number. The tests cover the input checks on the first screen, and logging
 * in by typing the code received. They also cover a wrong code, the screen closing when it gets no
 * phone, the resend countdown, and the agreement links. Each test starts as a guest. Waits and
 * looper clock steps are timed so the buttons' tap guard and countdowns let each action through.
 */
package com.brivono.palm.login

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.brivono.palm.R
import com.brivono.palm.TestServer
import com.brivono.palm.startAsGuest
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportSaveUtil
import com.brivono.palm.http.HttpManager
import com.brivono.palm.ui.activity.LoginActivity
import com.brivono.palm.ui.activity.VerificationLoginActivity
import com.brivono.palm.waitUntil
import kotlinx.android.synthetic.main.activity_verification_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import com.brivono.palm.config.LocalValue
import com.brivono.palm.ui.activity.WebViewActivity
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    @Before
    fun fresh() = startAsGuest()

    /**
     * Opens the verification screen with the phone passed in the "phone" extra, as the login
     * screen does.
     */
    private fun verification(phone: String) = Robolectric.buildActivity(
        VerificationLoginActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VerificationLoginActivity::class.java).putExtra("phone", phone)
    ).setup().get()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun loginScreenRefusesShortNumberAndUntickedAgreementElseSendsSms() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val number = login.findViewById<EditText>(R.id.etNumber)
        val confirm = login.findViewById<Button>(R.id.btnConfirm)
        // Each tap is followed by a 700 ms pause (the condition never holds) so the toast has time
        // to appear.
        fun tap() { confirm.performClick(); waitUntil(700) { false } }

        // Ten digits: the screen refuses the number and no SMS is recorded for it.
        number.setText("1391000020")
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        tap()
        assertEquals("请输入完整的手机号码", toast())
        assertNull(TestServer.lastSmsCode("1391000020"))

        // Eleven digits with the agreement unticked: refused as well, still with no SMS.
        number.setText("13910000201")
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = false
        tap()
        assertEquals("请先勾选用户协议与隐私政策", toast())
        assertNull(TestServer.lastSmsCode("13910000201"))

        // Ticking the agreement lets the same number through: an SMS is recorded and the
        // verification screen starts with the phone.
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        tap()
        var next: Intent? = null
        assertTrue(waitUntil { shadowOf(login).nextStartedActivity?.also { next = it } != null })
        assertEquals(VerificationLoginActivity::class.java.name, next!!.component!!.className)
        assertEquals("13910000201", next!!.getStringExtra("phone"))
        assertTrue(TestServer.lastSmsCode("13910000201") != null)
    }

    @Test
    fun codeFromServerLogsInAndClosesLogin() {
        val phone = "13910000211"
        // The code is sent through the API first so the server has one to look up; the login
        // screen is built so its closing can be checked.
        HttpManager.api.sendSmsCode(phone, "86").blockingFirst()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val screen = verification(phone)
        screen.cbAgreement.isChecked = true
        // Typing the full code is enough; no button is tapped, and both screens finish once the
        // login succeeds.
        screen.verificationLayout.et.setText(TestServer.lastSmsCode(phone))

        assertTrue(waitUntil { screen.isFinishing })
        assertTrue(login.isFinishing)
        assertTrue(UserUtil.isLoggedIn())
        assertEquals(phone, UserUtil.userData!!.user.phone)
    }

    @Test
    fun missingPhoneClosesTheScreenBeforeItIsShown() {
        val app = RuntimeEnvironment.getApplication()
        DataReportSaveUtil.readLog(app)
        // With no phone extra, the screen finishes during setup and logs no show event.
        val screen = Robolectric.buildActivity(VerificationLoginActivity::class.java).setup().get()
        assertTrue(screen.isFinishing)
        assertFalse(DataReportSaveUtil.readLog(app).contains("app_verification_show"))
    }

    @Test
    fun wrongCodeShowsServerMessage() {
        val phone = "13910000221"
        HttpManager.api.sendSmsCode(phone, "86").blockingFirst()
        val screen = verification(phone)
        screen.cbAgreement.isChecked = true
        val right = TestServer.lastSmsCode(phone)!!
        // Picks a code that surely differs from the one the server holds.
        screen.verificationLayout.et.setText(if (right == "1234") "4321" else "1234")

        assertTrue(waitUntil { toast() == "验证码错误" })
        assertFalse(screen.isFinishing)
        assertFalse(UserUtil.isLoggedIn())
    }

    @Test
    fun resendWaitsForTheCountdownThenSendsAndCountsAgain() {
        val phone = "13950000201"
        val screen = verification(phone)
        // a minute on the looper's clock; the button's tap guard counts on the wall clock
        fun second() = Thread.sleep(650).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)) }
        // The screen opens with a countdown already running, so the first tap is refused locally
        // and no SMS goes out.
        assertTrue(screen.btnConfirm.text.startsWith("重新发送("))
        screen.btnConfirm.performClick()
        assertTrue(waitUntil { toast() == "请勿重复发送" })
        assertNull(TestServer.lastSmsCode(phone))

        // Once the countdown ends, the button offers a new code; tapping it sends one and starts a
        // new countdown.
        second()
        assertEquals("获取验证码", screen.btnConfirm.text.toString())
        screen.btnConfirm.performClick()
        assertTrue(waitUntil { TestServer.lastSmsCode(phone) != null })
        assertTrue(waitUntil { screen.btnConfirm.text.startsWith("重新发送(") })

        // the server refuses a second SMS within a minute: no new countdown, the button stays usable
        second()
        // The server refuses this send, and the button keeps its label instead of counting down
        // again.
        screen.btnConfirm.performClick()
        assertTrue(waitUntil { toast() == "发送太频繁,请稍后再试" })
        assertEquals("获取验证码", screen.btnConfirm.text.toString())
    }

    @Test
    fun agreementLinksOpenTheirWebPages() {
        val screen = verification("13950000211")
        val text = screen.tvAgreement.text as Spanned
        // The clickable spans are taken in text order and clicked one by one; each must start
        // WebViewActivity, the protocol page first and then the privacy page.
        val urls = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }.map {
            it.onClick(screen.tvAgreement)
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, next.component!!.className)
            next.getStringExtra("url")
        }
        assertEquals(listOf(LocalValue.protocolUrl, LocalValue.privacyUrl), urls)
    }
}
