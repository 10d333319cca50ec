/*
 * Runs a phone-number login screen that requests an SMS code and then opens the verification
 * screen. The confirm button checks the `canRequestSms` gate, the number length and the agreement
 * checkbox, then shows a loading dialog and calls `LoginViewModel.sendSmsCode`. The `smsSent`
 * observer closes that dialog, opens `VerificationLoginActivity` with the typed number under the
 * "phone" extra on success, and reopens the gate. A `LoginEvent` delivered on the main thread
 * closes the screen. `initData` wires the views first, then the observer, then reports the page
 * view.
 */
package com.brivono.palm.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.LocalValue
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.event.LoginEvent
import com.brivono.palm.util.DeviceUtil
import com.brivono.palm.util.DialogUtils
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.clickWithTrigger
import com.brivono.palm.viewmodels.LoginViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : BaseActivity() {

    /**
     * Created on first use; `ViewModelProvider(this)` scopes it to this activity, so it outlives
     * configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }
    /**
     * Shared by the confirm click and the `smsSent` observer. It is false from sending until a
     * result arrives, so repeat taps during a request are ignored.
     */
    private var canRequestSms = true

    companion object {
        /**
         * Adds `FLAG_ACTIVITY_NEW_TASK` only for non-Activity contexts, such as an application
         * context, because Android needs a task to start an activity from them.
         */
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_login
    }

    override fun isImmersive(): Boolean {
        return true
    }

    override fun useEventBus(): Boolean {
        return true
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.ivBack).clickWithTrigger {
            finish()
        }
        findViewById<ImageView>(R.id.ivClear).clickWithTrigger {
            findViewById<EditText>(R.id.etNumber).setText("")
            DataReportUtil.reportEvent("app_login_clear_click", "app_login_page")
        }
        // Checks run in this order: pending request, then fewer than 11 characters, then the
        // agreement checkbox. Only a request that passes all three sets the gate and shows the
        // dialog.
        findViewById<Button>(R.id.btnConfirm).clickWithTrigger {
            if (!canRequestSms) return@clickWithTrigger
            val account = findViewById<EditText>(R.id.etNumber).text.toString()
            if (account.length < 11) {
                ToastUtil.show("请输入完整的手机号码")
                return@clickWithTrigger
            }
            val isAgreement = findViewById<CheckBox>(R.id.cbAgreement).isChecked
            if (!isAgreement) {
                ToastUtil.show("请先勾选用户协议与隐私政策")
                return@clickWithTrigger
            }
            // The loading dialog stays up until the `smsSent` observer dismisses it.
            DialogUtils.showLoading(this, "发送中")
            canRequestSms = false
            viewModel.sendSmsCode(account)
            DataReportUtil.reportEvent("app_login_send_sms_click", "app_login_page")

        }
        // Swaps the button background between the empty and non-empty drawables after each edit.
        findViewById<EditText>(R.id.etNumber).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (findViewById<EditText>(R.id.etNumber).text.toString().isNotEmpty()) {
                    findViewById<Button>(R.id.btnConfirm).setBackgroundResource(R.drawable.shape_search_btn_check_bg)
                } else findViewById<Button>(R.id.btnConfirm).setBackgroundResource(R.drawable.shape_search_btn_bg)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })

        //设置部分文字点击事件
        val ss = SpannableString("我已阅读并同意《用户协议》及《隐私政策》")
        // Both spans use the same character range. For the 20-character text, "《用" is at index 7
        // and "议》" at 11, so the user-agreement range is [7, 13). That end index is exclusive, so
        // it covers 《用户协议》 including both brackets.
        var clickableSpan: ClickableSpan
        var foregroundColorSpan: ForegroundColorSpan
        var start = 0
        clickableSpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                WebViewActivity.start(this@LoginActivity, LocalValue.protocolUrl)
                DataReportUtil.reportEvent("app_login_protocol_click", "app_login_page")
            }

            // Drops the default underline and keeps only the colour span's look.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        start = "我已阅读并同意《用户协议》及《隐私政策》".indexOf("《用")
        foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.permission_privacy_color))
        ss.setSpan(
            foregroundColorSpan,
            start,
            "我已阅读并同意《用户协议》及《隐私政策》".indexOf("议》") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        ss.setSpan(
            clickableSpan,
            "我已阅读并同意《用户协议》及《隐私政策》".indexOf("《用"),
            "我已阅读并同意《用户协议》及《隐私政策》".indexOf("议》") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        // The same variables are reused for the second link. "《隐" is at 14 and "策》" at 18, giving
        // [14, 20), which runs to the end of the text.
        clickableSpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                WebViewActivity.start(this@LoginActivity, LocalValue.privacyUrl)
                DataReportUtil.reportEvent("app_login_privacy_click", "app_login_page")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        start = "我已阅读并同意《用户协议》及《隐私政策》".indexOf("《隐")
        foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.permission_privacy_color))
        ss.setSpan(
            foregroundColorSpan,
            start,
            "我已阅读并同意《用户协议》及《隐私政策》".indexOf("策》") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        ss.setSpan(
            clickableSpan,
            "我已阅读并同意《用户协议》及《隐私政策》".indexOf("《隐"),
            "我已阅读并同意《用户协议》及《隐私政策》".indexOf("策》") + 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        findViewById<TextView>(R.id.tvAgreement).text = ss
        // Without `LinkMovementMethod` the `TextView` does not pass taps to
        // `ClickableSpan.onClick`.
        findViewById<TextView>(R.id.tvAgreement).movementMethod = LinkMovementMethod.getInstance()

        findViewById<EditText>(R.id.etNumber).isFocusable = true
        findViewById<EditText>(R.id.etNumber).requestFocus()
        // The keyboard request is posted to run 200 ms later, not straight after `requestFocus`.
        findViewById<EditText>(R.id.etNumber)?.postDelayed({
            showKeyboard(findViewById(R.id.etNumber))
        }, 200)

        // A second watcher, separate from the background one, hides the keyboard as soon as the
        // field holds exactly 11 characters.
        findViewById<EditText>(R.id.etNumber).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val numberField = findViewById<EditText>(R.id.etNumber)
                if (numberField.length() == 11) {
                    DeviceUtil.hideKeyboard(this@LoginActivity, findViewById<EditText>(R.id.etNumber))
                }
            }
        })
    }

    private fun observeSmsResult() {
        // Runs on each `smsSent` value. The dialog is dismissed and the gate reopened whether or
        // not sending succeeded; only a true value navigates.
        viewModel.smsSent.observe(this, Observer { success ->
            DialogUtils.dismissLoading()
            if (success) {
                // The number is read from the field when the result arrives, so it is whatever the
                // field holds then.
                val account = findViewById<EditText>(R.id.etNumber).text.toString()
                val intent = Intent(this, VerificationLoginActivity::class.java)
                intent.putExtra("phone", account)
                startActivity(intent)
            }
            canRequestSms = true
        })
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * EventBus calls this on the main thread. Any posted `LoginEvent` closes this screen, whatever
     * its contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginEvent(event: LoginEvent) {
        finish()
    }

    /**
     * `initViews` runs before `observeSmsResult`, so the views exist before a result can be
     * handled.
     */
    override fun initData(savedInstanceState: Bundle?) {
        initViews()
        observeSmsResult()
        DataReportUtil.reportEvent("app_login_show", "app_login_page")
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理SpannableString中的ClickableSpan
        if (findViewById<TextView>(R.id.tvAgreement).text is SpannableString) {
            val spannableString = findViewById<TextView>(R.id.tvAgreement).text as SpannableString
            val spans = spannableString.getSpans(0, spannableString.length, ClickableSpan::class.java)
            spans.forEach { spannableString.removeSpan(it) }
            findViewById<TextView>(R.id.tvAgreement).text = spannableString
        }
    }

}
