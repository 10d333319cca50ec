/*
 * Lets the user pick one of three position-upload modes, stored as an Int under the SpUtil key
 * "positionReportMode", with 2 as the default. A tap saves the mode, moves the single check mark
 * to that row and restarts PositionReportManager. Mode 1 additionally needs background location
 * permission on Android Q and later, and after it is applied it opens a whitelist intent. A denied
 * permission saves nothing and sends the user to the app's settings instead.
 */
package com.brivono.palm.ui.activity

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.datareport.PositionReportManager
import com.brivono.palm.entity.SettingCheckEntity
import com.brivono.palm.ui.adapter.SettingCheckAdapter
import com.brivono.palm.util.IntentWrapper
import com.brivono.palm.util.PermissionsListener
import com.brivono.palm.util.PermissionsUtils
import com.brivono.palm.util.SpUtil
import com.brivono.palm.util.clickWithTrigger
import kotlinx.android.synthetic.main.activity_setting_location.*

class SettingLocationActivity : BaseActivity() {

    // Created in initViews; updateCheckState dereferences it with !!, so it must not run before
    // initViews.
    private var checkAdapter: SettingCheckAdapter? = null

    override fun showTitleBar(): Boolean = false

    override fun getLayoutId(bundle: Bundle?): Int = R.layout.activity_setting_location

    override fun initData(bundle: Bundle?) {
        initViews()
    }

    private fun initViews() {
        ivBack.clickWithTrigger { finish() }

        checkAdapter = SettingCheckAdapter()
        rvSettingLocation.layoutManager = LinearLayoutManager(this)
        rvSettingLocation.adapter = checkAdapter
        checkAdapter?.setNewData(buildCheckItems())

        // Types here are the strings "1" to "3" set in buildCheckItems, and position is the tapped
        // row's index in adapter data.
        checkAdapter?.setOnItemClickListener { adapter, _, position ->
            val item = adapter.data[position] as SettingCheckEntity
            when (item.type) {
                "1" -> {
                    // ACCESS_BACKGROUND_LOCATION exists only from API 29, so older devices apply
                    // mode 1 directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val granted = PermissionsUtils.hasPermissions(
                            this@SettingLocationActivity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                        if (granted) {
                            SpUtil.putInt("positionReportMode", 1)
                            updateCheckState(position, "1")
                            // Runs only after the mode has been saved and the check mark moved.
                            IntentWrapper.whiteListIntent(this@SettingLocationActivity, "实时上传")
                        } else {
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                object : PermissionsListener {
                                    override fun onGranted() {
                                        SpUtil.putInt("positionReportMode", 1)
                                        updateCheckState(position, "1")
                                        IntentWrapper.whiteListIntent(this@SettingLocationActivity, "实时上传")
                                    }

                                    // Neither the mode nor the check marks change on denial. The
                                    // user is pointed to the app settings page with a message to
                                    // enable background location by hand.
                                    override fun onDenied(list: List<String>?, isForeverDenied: Boolean) {
                                        PermissionsUtils.toAppSettings(
                                            this@SettingLocationActivity,
                                            "实时上传 需要开启后台定位权限 请手动开启"
                                        )
                                    }
                                }
                            )
                        }
                    } else {
                        SpUtil.putInt("positionReportMode", 1)
                        updateCheckState(position, "1")
                        IntentWrapper.whiteListIntent(this@SettingLocationActivity, "实时上传")
                    }
                }
                "2" -> {
                    SpUtil.putInt("positionReportMode", 2)
                    updateCheckState(position, "2")
                }
                "3" -> {
                    SpUtil.putInt("positionReportMode", 3)
                    updateCheckState(position, "3")
                }
            }
        }
    }

    private fun buildCheckItems(): List<SettingCheckEntity> {
        val items = ArrayList<SettingCheckEntity>()
        items.add(SettingCheckEntity("1", false, "实时上传"))
        items.add(SettingCheckEntity("2", false, "每分钟上传"))
        items.add(SettingCheckEntity("3", false, "停止上传"))
        // The stored Int is compared as a string against each type. For example, a stored 3 checks
        // only the third row, while a stored value outside 1 to 3 leaves no row checked.
        val mode = SpUtil.getIntOrDefault("positionReportMode", 2).toString()
        val currentMode = mode.ifEmpty { "2" }
        for (item in items) {
            item.check = currentMode == item.type
        }
        return items
    }

    // Clears every check before setting the tapped row, so exactly one row stays checked.
    // selectedType is not read here. The manager is restarted on every selection, even when the
    // same mode is tapped again.
    private fun updateCheckState(selectedIndex: Int, selectedType: String) {
        val adapter = checkAdapter!!
        for (item in adapter.data) {
            item.check = false
        }
        adapter.data[selectedIndex].check = true
        // Every row may have changed state, so the whole list is redrawn.
        adapter.notifyDataSetChanged()
        PositionReportManager.getInstance().start()
    }
}
