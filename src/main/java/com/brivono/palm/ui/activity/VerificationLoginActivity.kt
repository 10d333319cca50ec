/*
 * Runs the second step of phone login: the phone number arrives as the "phone" intent extra, the
 * user types an SMS code, and a login request goes through LoginViewModel once the code is
 * complete and the agreement box is checked. Results come back through three LiveData streams. A
 * token triggers a user-data refresh, then a LoginEvent broadcast and closing the screen. The
 * SMS-sent flag restarts the 60-second countdown, and errors only dismiss the loading dialog. The
 * countdown and the resendDisabled flag together gate the resend button, and initData must check
 * the phone before wiring listeners, since every request uses phone!!.
 */
package com.brivono.palm.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.entity.TokenEntity
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.event.LoginEvent
import com.brivono.palm.util.DialogUtils
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.clickWithTrigger
import com.brivono.palm.view.verification.VerificationCodeView
import com.brivono.palm.viewmodels.LoginViewModel
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_verification_login.*
import org.greenrobot.eventbus.EventBus

class VerificationLoginActivity : BaseActivity() {

    /**
     * Set once in initData and non-empty from then on, which the phone!! calls depend on.
     */
    private var phone: String? = null

    /**
     * Starts true because the countdown is started in initData; only onFinish or a failed send
     * sets it false, so resend works only outside a running countdown.
     */
    private var resendDisabled = true

    /**
     * Created on first access and scoped to this activity, so the requests sent here and the
     * LiveData observed here share one instance.
     */
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * Counts 60 s in 1 s ticks; nullable so onDestroy can drop it.
     */
    private var countDownTimer: CountDownTimer? = object : CountDownTimer(60000, 1000) {

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left, e.g. 59000 ms gives 59.
            btnConfirm.text = "重新发送(" + millisUntilFinished / 1000 + ")"
        }

        override fun onFinish() {
            btnConfirm.text = "获取验证码"
            resendDisabled = false
        }
    }

    private fun initListeners() {
        // 返回按钮
        ivBack.clickWithTrigger {
            finish()
        }

        // 验证码输入框监听器
        verificationLayout.setInputCompleteListener(object : VerificationCodeView.InputCompleteListener {
            override fun inputComplete() {
                // Blocks login until the agreement is accepted; the checkbox listener below
                // retries once the box gets checked.
                if (!cbAgreement.isChecked) {
                    ToastUtil.show("请先勾选用户协议与隐私政策")
                    return
                }
                val code = verificationLayout.verification
                DialogUtils.showLoading(this@VerificationLoginActivity)
                // The loading dialog shown just before is closed by the loginResult observer or by
                // ErrorObserver.
                viewModel.login(phone!!, code)
                DataReportUtil.reportEvent("app_verification_login_click", "app_verification_page")

            }

            override fun deleteContent() {
            }
        })

        // 同意复选框
        cbAgreement?.setOnCheckedChangeListener { _, isChecked ->
            // 当勾选状态改变时，检查验证码是否已输入完整
            val code = verificationLayout.verification
            // Second path to login: if the full code was typed while the box was unchecked,
            // checking it sends the request without retyping.
            if (isChecked && code.length >= VerificationCodeView.CODE_LENGTH) {
                DialogUtils.showLoading(this@VerificationLoginActivity)
                viewModel.login(phone!!, code)
                DataReportUtil.reportEvent("app_verification_login_click", "app_verification_page")
            }
        }

        // 重新发送按钮
        btnConfirm.clickWithTrigger {
            if (!resendDisabled) {
                // Locks resend at once so taps before the reply don't send again; the smsSent
                // observer then either restarts the countdown or unlocks it.
                resendDisabled = true
                // 重新发送验证码
                viewModel.sendSmsCode(phone!!)

            } else {
                ToastUtil.show("请勿重复发送")
            }
            // Reported on every tap, including refused ones.
            DataReportUtil.reportEvent("app_verification_send_click", "app_verification_page")
        }

        // 协议文本点击事件
        val text = "我已阅读并同意《用户协议》及《隐私政策》"
        val spannableString = SpannableString(text)
        // Ranges come from indexOf on the fixed text: 《 sits at 7 and 议》 at 11, so the first span
        // covers 7..13, 《用户协议》; the second covers 14..20, the end of the string.
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.permission_privacy_color)),
            text.indexOf("《用"), text.indexOf("议》") + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 跳转用户协议页面
                WebViewActivity.start(this@VerificationLoginActivity, LocalValue.protocolUrl)
            }

            // Not calling super keeps the default link color and underline off, so the
            // ForegroundColorSpan above decides the color.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, text.indexOf("《用"), text.indexOf("议》") + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.permission_privacy_color)),
            text.indexOf("《隐"), text.indexOf("策》") + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 跳转隐私政策页面
                WebViewActivity.start(this@VerificationLoginActivity, LocalValue.privacyUrl)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, text.indexOf("《隐"), text.indexOf("策》") + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        tvAgreement.text = spannableString
        // Without LinkMovementMethod the TextView doesn't pass taps to the ClickableSpans.
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        verificationLayout.et.setFocusable(true)
        verificationLayout.et.requestFocus()
        // Opens the keyboard 200 ms later, after the field has taken focus.
        verificationLayout.et?.postDelayed({
            showKeyboard(verificationLayout.et)
        }, 200)
    }

    private fun observeViewModel() {
        viewModel.loginResult.observe(this, object : Observer<TokenEntity?> {
            override fun onChanged(entity: TokenEntity?) {
                // On success the loading dialog closes and the user data is refreshed; only in
                // that refresh callback is the LoginEvent posted and the screen closed.
                DialogUtils.dismissLoading()
                UserUtil.refreshUserData(object : Consumer<UserEntity?> {
                    override fun accept(userEntity: UserEntity?) {
                        EventBus.getDefault().post(LoginEvent())
                        finish()
                    }
                }, null)
            }
        })

        viewModel.smsSent.observe(this, object : Observer<Boolean> {
            override fun onChanged(sent: Boolean) {
                // A failed send unlocks resend at once; a successful one cancels and restarts the
                // timer so it counts a fresh 60 s.
                if (!sent) {
                    resendDisabled = false
                } else {
                    countDownTimer?.cancel()
                    countDownTimer?.start()
                }
            }
        })

        viewModel.errorMessage.observe(this, ErrorObserver)
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_verification_login
    }

    override fun showTitleBar(): Boolean {
        return true
    }

    override fun initData(savedInstanceState: Bundle?) {
        phone = intent.getStringExtra("phone")
        // Leaves before any listener or observer is set up, so no phone!! can meet null.
        if (phone.isNullOrEmpty()) {
            finish()
            return
        }

        initListeners()
        observeViewModel()

        // Starts the first countdown right away, which is why resendDisabled begins true.
        countDownTimer?.start()

        tvPhoneNumber.setText(phone.toString())
        DataReportUtil.reportEvent("app_verification_show", "app_verification_page")
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理 SpannableString 中的 ClickableSpan
        if (tvAgreement.text is SpannableString) {
            val spannable = tvAgreement.text as SpannableString
            val clickableSpans = spannable.getSpans(
                0,
                spannable.length,
                ClickableSpan::class.java
            )
            for (span in clickableSpans) {
                spannable.removeSpan(span)
            }
            tvAgreement.text = spannable
        }

        countDownTimer?.cancel()
        // Nulling the timer turns any later countDownTimer?. call into a no-op.
        countDownTimer = null
    }
}
