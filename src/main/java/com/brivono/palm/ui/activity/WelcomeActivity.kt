/*
 * Startup screen that gates entry to MainActivity behind a stored privacy consent flag and the
 * runtime permissions. initData records first start and first install time and fires two config
 * requests whose results land in AppConfigUtil and LocalValue.isCheck. Every onResume reruns
 * checkPrivacyAndPermissions: with consent stored it runs post-consent setup and moves on,
 * otherwise it shows PermissionRequestDialog once, which leads into the permission request. toMain
 * leaves only when permissionFlag is set and the activity is not paused, so a grant that arrives
 * while paused waits for the next onResume, which reaches toMain through the consent branch.
 */
package com.brivono.palm.ui.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brivono.palm.R
import com.brivono.palm.app.App
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.AppConfigUtil
import com.brivono.palm.config.Constant
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.datareport.PositionReportManager
import com.brivono.palm.entity.ConfigEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.ui.dialog.PermissionRequestDialog
import com.brivono.palm.ui.dialog.UserPrivacyDialog
import com.brivono.palm.util.PermissionsListener
import com.brivono.palm.util.PermissionsUtils
import com.brivono.palm.util.RxUtils
import com.brivono.palm.util.SpUtil
import com.brivono.palm.util.Util
import com.brivono.palm.util.showDialog
import io.reactivex.disposables.Disposable
import java.io.File
import okhttp3.ResponseBody

class WelcomeActivity : BaseActivity() {

    /**
     * Set by onPause and cleared by onResume; toMain checks it so MainActivity is not started
     * while this screen is in the background.
     */
    private var paused = false
    /**
     * Becomes true on a grant or when stored consent is found; no shown code sets it back to
     * false.
     */
    private var permissionFlag = false
    /**
     * Non-null while a permission dialog is pending, which stops each onResume from stacking
     * another copy; cleared on grant, on a plain denial, or when the user opens settings, so the
     * next check can build a fresh one.
     */
    private var permissionRequestDialog: PermissionRequestDialog? = null

    override fun initData(savedInstanceState: Bundle?) {
        // Started again while the task is already running: just close this screen
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }

        // Read before the false is written, so only the first launch ever sees true; a missing key
        // defaults to true.
        LocalValue.isFirstStart = SpUtil.getBooleanOrDefault("firstStart", true)
        SpUtil.putBoolean("firstStart", false)

        // Both requests are asynchronous and their results are not awaited; MainActivity can open
        // before they arrive.
        getAppConfig()
        getCheckConfig()

        // 0 marks the value as unset, so the time is written once: milliseconds divided by 1000
        // and truncated to an Int number of seconds.
        if (SpUtil.getIntOrDefault("firstInstallTime", 0) == 0) {
            SpUtil.putInt("firstInstallTime", (System.currentTimeMillis() / 1000).toInt())
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false

        checkPrivacyAndPermissions()
    }

    // Back is ignored on the welcome screen
    override fun onBackPressed() {
    }

    override fun getLayoutId(savedInstanceState: Bundle?) = R.layout.activity_welcome

    /**
     * mkdirs also creates missing parent folders; folders that exist are skipped and the mkdirs
     * result is ignored.
     */
    private fun createDirs() {
        val list = mutableListOf<File>()
        list.add(File(Constant.mapDir))
        list.add(File(Constant.apkDir))
        list.forEach {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
    }

    private fun toMain() {
        if (!paused && permissionFlag) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * The raw response body is read as a string and handed to AppConfigUtil.saveConfig; the
     * subscription is passed to addDisposable.
     */
    private fun getAppConfig() {
        HttpManager.getInstance().getAppConfig(Constant.appConfigPath, System.currentTimeMillis())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<ResponseBody>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }


                override fun onNext(t: ResponseBody) {
                    AppConfigUtil.saveConfig(t.string())
                }
            })
    }

    /**
     * unwrapResponse runs before the scheduler switch, and only is_check from the returned
     * ConfigEntity is kept.
     */
    private fun getCheckConfig() {
        HttpManager.getInstance().getConfig()
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<ConfigEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }


                override fun onNext(t: ConfigEntity) {
                    LocalValue.isCheck = t.is_check
                }
            })
    }

    /**
     * Rebuilt on each access: READ_PHONE_STATE is added only below Android 10 (Q), so the list
     * holds two permissions there and only ACCESS_FINE_LOCATION from Q on.
     */
    private val startupPermissions: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                list.add(Manifest.permission.READ_PHONE_STATE)
            }
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
            return list
        }

    /**
     * On grant, the pending dialog is forgotten, the folders are created and toMain is tried; on
     * denial the outcome depends on goSetting.
     */
    private fun requestStartupPermissions() {
        requestPermissions(startupPermissions.toTypedArray(), object : PermissionsListener {
            override fun onGranted() {
                permissionRequestDialog = null

                permissionFlag = true
                createDirs()
                toMain()
            }

            override fun onDenied(deniedList: List<String>?, goSetting: Boolean) {
                // Without the permissions the stored consent is taken back, so the resume after
                // the prompt does not skip to MainActivity.
                SpUtil.putBoolean("userPrivacyFlag", false)
                // Without goSetting, the check reruns and, since consent was just cleared and the
                // dialog field is null, the permission dialog is shown again.
                if (!goSetting) {
                    permissionRequestDialog = null
                    checkPrivacyAndPermissions()
                } else {
                    // The alert cannot be cancelled, so the user must either open app settings or
                    // quit, which finishes this screen.
                    AlertDialog.Builder(this@WelcomeActivity)
                        .setTitle("温馨提示")
                        .setMessage("权限已被禁止，为了能正常使用${getString(R.string.app_name)},请手动开启所需权限")
                        .setPositiveButton("开启", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Clearing the field lets the check on returning from settings
                                // build a new dialog, from which permissions are requested again.
                                permissionRequestDialog = null

                                Util.startAppSettings(this@WelcomeActivity)
                                dialog?.dismiss()
                            }

                        })
                        .setNegativeButton("退出", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog?.dismiss()
                                finish()
                            }

                        })
                        .setCancelable(false)
                        .show()
                }
            }
        })
    }

    /**
     * With stored consent this branch runs on every resume, so the setup calls here repeat if the
     * screen resumes more than once before it finishes.
     */
    private fun checkPrivacyAndPermissions() {
        PermissionsUtils.getDeniedPermissions(this, *startupPermissions.toTypedArray())
        if (SpUtil.getBoolean("userPrivacyFlag")) {
            permissionFlag = true
            App.initAfterPrivacy()
            UserUtil.loginDevice()
            PositionReportManager.getInstance().start()
            createDirs()
            toMain()
            return
        }

        // Both dialog routes store consent and then call requestStartupPermissions; only
        // cancelling the second dialog ends the flow, by finishing the activity.
        if (permissionRequestDialog == null) {
            DataReportUtil.reportEvent("app_startup_permission_dialog", "app_welcome_page")
            permissionRequestDialog = PermissionRequestDialog.Builder()
                .setOpenListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Consent is saved before permissions are requested, and taken back
                        // if they are denied.
                        SpUtil.putBoolean("userPrivacyFlag", true)
                        requestStartupPermissions()

                        DataReportUtil.reportEvent("app_startup_permission_dialog_click", "app_welcome_page")
                    }

                })
                .setCloseListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        DataReportUtil.reportEvent(
                            "app_startup_permission_dialog_cancel_click",
                            "app_welcome_page"
                        )

                        // Closing the first dialog opens UserPrivacyDialog as a second chance: its
                        // open button repeats the consent and request steps, its cancel button
                        // finishes.
                        UserPrivacyDialog.Builder()
                            .setOpenListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    SpUtil.putBoolean("userPrivacyFlag", true)
                                    requestStartupPermissions()

                                    DataReportUtil.reportEvent(
                                        "app_startup_permission_config_dialog_click",
                                        "app_welcome_page"
                                    )
                                }

                            })
                            .setCancelListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    DataReportUtil.reportEvent(
                                        "app_startup_permission_config_dialog_cancel_click",
                                        "app_welcome_page"
                                    )

                                    finish()
                                }

                            }).build()
                            .show(supportFragmentManager, "UserPrivacyDialog")
                    }

                })
                .build()
            showDialog(permissionRequestDialog!!)
        }
    }

    override fun finish() {
        super.finish()

        // Zero animation ids turn off the exit transition for every finish, including the early
        // one in initData.
        overridePendingTransition(0, 0)
    }
}
