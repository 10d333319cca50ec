/*
 * Builds the settings screen as a list of seven entries and turns a tap on an entry into an action
 * chosen by the entry's type number: opening the location or privacy sub-screens, clearing the
 * cache, composing a feedback email, or opening the privacy or protocol web pages. Each handled
 * tap also reports an analytics event with the same page name. The feedback path first checks that
 * some app can handle a mailto intent. It then sends a subject built from the brand and model, and
 * a body from buildDeviceInfo.
 */
package com.brivono.palm.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.LocalValue
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.entity.SettingEntity
import com.brivono.palm.ui.adapter.SettingAdapter
import com.brivono.palm.util.DeviceUtil
import com.brivono.palm.util.FileUtil
import com.brivono.palm.util.ImeiUtil
import com.brivono.palm.util.SpUtil
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.clickWithTrigger
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {

    // Created in initViews; stays null until initData has run.
    private var settingAdapter: SettingAdapter? = null

    override fun showTitleBar(): Boolean = false

    override fun getLayoutId(bundle: Bundle?): Int = R.layout.activity_setting

    // The list is filled before the page-shown event is reported.
    override fun initData(bundle: Bundle?) {
        initViews()
        DataReportUtil.reportEvent("app_setting_show", "app_setting_page")
    }

    private fun initViews() {
        ivBack.clickWithTrigger { finish() }

        settingAdapter = SettingAdapter()
        rvSetting.layoutManager = LinearLayoutManager(this)
        rvSetting.adapter = settingAdapter
        // The type numbers in these entries are what the click listener below switches on.
        settingAdapter?.setNewData(buildSettingItems())

        // Type 7, the version row, matches no branch, so tapping it does nothing and reports no
        // event.
        settingAdapter?.setOnItemClickListener { adapter, _, position ->
            val item = adapter.data[position] as SettingEntity
            when (item.type) {
                1 -> {
                    startActivity(Intent(this@SettingActivity, SettingLocationActivity::class.java))
                    DataReportUtil.reportEvent("app_setting_location_click", "app_setting_page")
                }
                2 -> {
                    startActivity(Intent(this@SettingActivity, SettingPrivacyActivity::class.java))
                    DataReportUtil.reportEvent("app_setting_private_click", "app_setting_page")
                }
                3 -> {
                    // The success toast and the event follow as soon as clearCache returns.
                    FileUtil.clearCache(this@SettingActivity)
                    ToastUtil.show("清理成功!")
                    DataReportUtil.reportEvent("app_setting_clear_cache_click", "app_setting_page")
                }
                4 -> {
                    sendFeedbackEmail()
                    DataReportUtil.reportEvent("app_setting_feedback_click", "app_setting_page")
                }
                5 -> {
                    WebViewActivity.start(this@SettingActivity, LocalValue.privacyUrl)
                    DataReportUtil.reportEvent("app_setting_privacy_click", "app_setting_page")
                }
                6 -> {
                    WebViewActivity.start(this@SettingActivity, LocalValue.protocolUrl)
                    DataReportUtil.reportEvent("app_setting_protocol_click", "app_setting_page")
                }
            }
        }
    }

    // Insertion order is the on-screen row order. Each type number must match a branch in the
    // click listener. Row 7 reuses the protocol icon and shows "版本 " followed by the version name.
    private fun buildSettingItems(): List<SettingEntity> {
        val items = ArrayList<SettingEntity>()
        val version = DeviceUtil.getVersionName(this)
        items.add(SettingEntity(1, R.mipmap.setting_location, "定位设置"))
        items.add(SettingEntity(2, R.mipmap.setting_privacy_edit, "隐私设置"))
        items.add(SettingEntity(3, R.mipmap.setting_cache, "清空缓存"))
        items.add(SettingEntity(4, R.mipmap.setting_feedback, "用户反馈"))
        items.add(SettingEntity(5, R.mipmap.setting_privacy, "隐私协议"))
        items.add(SettingEntity(6, R.mipmap.setting_protocol, "用户协议"))
        items.add(SettingEntity(7, R.mipmap.setting_protocol, "版本 $version"))
        return items
    }

    // Collects the distinct packages able to handle a mailto SENDTO intent. The list of their
    // launch intents only serves to test whether any such app exists before the chooser is opened.
    private fun sendFeedbackEmail() {
        val uri = Uri.parse("mailto:support@feedback.example")
        val pm = packageManager
        @Suppress("DEPRECATION")
        val resolveAllApps = pm.queryIntentActivities(Intent(Intent.ACTION_SENDTO, uri), 0)
        val packages = ArrayList<String>()
        val tmpIntents = ArrayList<Intent?>()
        for (resolveInfo in resolveAllApps) {
            val pkgName = resolveInfo.activityInfo.packageName
            // One package can expose several matching activities. For example, two ResolveInfo
            // entries from the same package add just one package and one launch intent.
            if (!packages.contains(pkgName)) {
                packages.add(pkgName)
                tmpIntents.add(pm.getLaunchIntentForPackage(pkgName))
            }
        }
        // Only open the chooser when at least one app can handle the mail intent
        if (tmpIntents.isNotEmpty()) {
            val email = Intent(Intent.ACTION_SENDTO, uri)
            email.putExtra(
                Intent.EXTRA_SUBJECT,
                "一键反馈(${DeviceUtil.getBrand()} ${DeviceUtil.getModel()})"
            )
            email.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo())
            // Wraps the email intent so the user picks the mail app, rather than the system
            // choosing a default.
            val intent = Intent.createChooser(email, "email")
            if (intent != null) {
                startActivity(intent)
            } else {
                ToastUtil.show("邮箱不存在")
            }
        } else {
            ToastUtil.show("邮箱不存在")
        }
    }

    // Joins four fields with "|": brand and model, "Android" plus the SDK level, the screen size's
    // toString, and a device identifier. This gives a shape like "Brand Model|Android 29|size|id".
    private fun buildDeviceInfo(): String {
        val strBuilder = StringBuilder()
        strBuilder.append("${DeviceUtil.getBrand()} ${DeviceUtil.getModel()}")
        strBuilder.append("|")
        strBuilder.append("Android ${Build.VERSION.SDK_INT}")
        strBuilder.append("|")
        strBuilder.append(DeviceUtil.getScreenSize(this).toString())
        strBuilder.append("|")
        // From API 29 (Q) the stored "oaid" preference is used; below it, the "imei1" entry of the
        // IMEI map is used. A missing map entry is a null String, which StringBuilder appends as
        // "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            strBuilder.append(SpUtil.getString("oaid"))
        } else {
            strBuilder.append(ImeiUtil.getImeiMap(this)["imei1"])
        }
        return strBuilder.toString()
    }
}
