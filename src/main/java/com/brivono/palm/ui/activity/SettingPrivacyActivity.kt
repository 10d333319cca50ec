/*
 * Shows the user's current location-visibility and friend-request settings from UserUtil.userData.
 * Tapping either row opens PrivacySettingActivity with a "mode" extra of 0 or 1. The labels are
 * refreshed in initData and again in onResume, so changes made on the next screen appear on
 * return.
 */
package com.brivono.palm.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.UserUtil
import com.brivono.palm.util.clickWithTrigger
import kotlinx.android.synthetic.main.activity_setting_privacy.*

class SettingPrivacyActivity : BaseActivity() {

    override fun showTitleBar(): Boolean = false

    override fun getLayoutId(bundle: Bundle?): Int = R.layout.activity_setting_privacy

    override fun initData(bundle: Bundle?) {
        initListeners()
        refreshPrivacyLabels()
    }

    override fun onResume() {
        super.onResume()
        refreshPrivacyLabels()
    }

    private fun initListeners() {
        ivBack.clickWithTrigger { finish() }
        clLocation.clickWithTrigger {
            val intent = Intent(this@SettingPrivacyActivity, PrivacySettingActivity::class.java)
            // Mode 0 opens the location-visibility setting; mode 1, set below, opens the
            // friend-request setting.
            intent.putExtra("mode", 0)
            startActivity(intent)
        }
        clFriendRequest.clickWithTrigger {
            val intent = Intent(this@SettingPrivacyActivity, PrivacySettingActivity::class.java)
            intent.putExtra("mode", 1)
            startActivity(intent)
        }
    }

    // A null userData, null private data, or a value outside the listed codes leaves that label's
    // existing text unchanged. Location codes "2" and "1" mean friends only and everyone; friend
    // codes "1" to "3" mean automatic, manual and approval after 72 hours.
    @SuppressLint("SetTextI18n")
    private fun refreshPrivacyLabels() {
        // 定位可见范围
        if (UserUtil.userData?.getPrivateX()?.getPrivate_local_type() == "2") {
            tvLocationInfo.text = "好友可见"
        } else if (UserUtil.userData?.getPrivateX()?.getPrivate_local_type() == "1") {
            tvLocationInfo.text = "所有人可见"
        }

        // 添加好友设置
        when (UserUtil.userData?.getPrivateX()?.getPrivate_friend_type()) {
            "1" -> tvRequestInfo.text = "自动通过"
            "2" -> tvRequestInfo.text = "手动通过"
            "3" -> tvRequestInfo.text = "72小时通过"
        }
    }
}
