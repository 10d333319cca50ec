/*
 * Lists the options for one privacy setting, chosen by the "mode" extra, and checks the option
 * that matches the user's stored value. Mode 0 edits private_local_type and mode 1 edits
 * private_friend_type. Tapping an option sends both settings through UserViewModel.updatePrivacy.
 * The list is not changed locally. When privacyResult emits, the user data is re-fetched through
 * UserUtil and the list is rebuilt, so the check mark moves only after the stored value changes.
 */
package com.brivono.palm.ui.activity

import android.os.Bundle

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.entity.SettingCheckEntity
import com.brivono.palm.ui.adapter.SettingCheckAdapter
import com.brivono.palm.util.click
import com.brivono.palm.viewmodels.UserViewModel

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_privacy_setting.*

class PrivacySettingActivity : BaseActivity() {

    // Must be read from the intent before initListener, because getSettingItems branches on it.
    private var mode: Int = 0
    private var settingAdapter: SettingCheckAdapter? = null
    override fun getLayoutId(bundle: Bundle?) = R.layout.activity_privacy_setting
    override fun isFullScreen() = false
    private val _viewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }

    // Builds a fresh list on each call, with string type codes that are compared against the
    // stored setting. Any mode other than 0 or 1 gives an empty list, and missing user data leaves
    // nothing checked.
    private fun getSettingItems(): MutableList<SettingCheckEntity> {
        val items = mutableListOf<SettingCheckEntity>()
        if (mode == 0) {
            items.add(SettingCheckEntity("2", false, "好友可见"))
            items.add(SettingCheckEntity("1", false, "所有人可见"))
        } else if (mode == 1) {
            items.add(SettingCheckEntity("1", false, "自动通过"))
            items.add(SettingCheckEntity("2", false, "手动通过"))
            items.add(SettingCheckEntity("3", false, "72小时通过"))
        }
        // For example, in mode 1 with private_friend_type "3", only the third item is checked.
        items.forEach {
            if (mode == 0 && it.type == UserUtil.userData?.privateX?.private_local_type) {
                it.check = true
            }
            if (mode == 1 && it.type == UserUtil.userData?.privateX?.private_friend_type) {
                it.check = true
            }
        }
        return items
    }

    private fun initListener() {
        settingAdapter = SettingCheckAdapter()
        rvPrivacy.layoutManager = LinearLayoutManager(this)
        rvPrivacy.adapter = settingAdapter
        settingAdapter?.setNewData(getSettingItems())
        settingAdapter?.setOnItemClickListener { _, view, position ->
            onSettingSelected(position)
        }
        ivBack.click { finish() }
    }

    private fun initObserver() {
        // The list is rebuilt only in the success callback of the user data refresh. No failure
        // handler is passed.
        _viewModel.privacyResult.observe(this, {
            UserUtil.refreshUserData(Consumer {
                settingAdapter?.setNewData(getSettingItems())
            }, null)
        })
    }

    private fun onSettingSelected(position: Int) {
        // Taps are ignored until user data has loaded.
        if (UserUtil.userData == null) return
        val entity = settingAdapter!!.data[position]
        val localType = UserUtil.userData!!.privateX.private_local_type
        val friendType = UserUtil.userData!!.privateX.private_friend_type
        // updatePrivacy always takes both settings. The one not being changed is resent with its
        // current value.
        if (mode == 0) {
            // Mode 0 replaces the local setting with the tapped type. Every other mode falls to
            // the else branch and changes the friend setting.
            _viewModel.updatePrivacy(entity.type!!, friendType)
            DataReportUtil.reportEvent("app_private_setting_local_click", "app_private_setting_page", entity.type)
        } else {
            _viewModel.updatePrivacy(localType, entity.type!!)
            DataReportUtil.reportEvent("app_private_setting_friend_click", "app_private_setting_page", entity.type)
        }
    }

    override fun initData(bundle: Bundle?) {
        // Defaults to 0 when the extra is absent.
        mode = intent.getIntExtra("mode", 0)
        initListener()
        initObserver()
        DataReportUtil.reportEvent("app_private_setting_show", "app_private_setting_page")
    }
}
