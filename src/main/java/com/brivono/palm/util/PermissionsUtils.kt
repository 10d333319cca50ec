/*
 * Checks, requests and reports Android runtime permissions for an Activity. The companion helpers
 * report which permissions from a given set are still denied. They can also show a dialog whose
 * confirm button opens this app's system settings page. An instance keeps one listener from
 * requestPermissions and asks the system for the denied permissions under request code 1. The
 * Activity must pass its own onRequestPermissionsResult to this instance so that the listener
 * receives onGranted or onDenied.
 */
package com.brivono.palm.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.brivono.palm.R

/**
 * 权限管理类
 */
class PermissionsUtils {
    
    /**
     * Set by requestPermissions and read by onRequestPermissionsResult, so only one pending
     * callback exists and a new request replaces the previous one.
     */
    private var listener: PermissionsListener? = null
    
    companion object {
        /**
         * 判断是否具有权限组中的全部权限
         *
         * @param context     上下文
         * @param permissions 需要检测是否授权的权限数组
         * @return true 所有权限组全部授权返回true，否则返回false
         */
        fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            // Every denied permission is collected, so the result is true only when none is
            // denied; an empty permission list gives true, and a null context throws at the !!
            // only when at least one permission is passed.
            val deniedPermissions: MutableList<String?> = ArrayList<String?>()
            for (i in permissions.indices) {
                if (ContextCompat.checkSelfPermission(context!!, permissions[i])
                    == PackageManager.PERMISSION_DENIED
                ) {
                    //没有授权的权限
                    deniedPermissions.add(permissions[i])
                }
            }
            return deniedPermissions.isEmpty()
        }

        /**
         * 获取权限组中未授权的权限
         *
         * @param context     上下文
         * @param permissions 需要检测是否授权的权限数组
         * @return 返回没有权限的数组
         */
        fun getDeniedPermissions(context: Context?, vararg permissions: String): ArrayList<String> {
            // The denied permissions keep their input order, and duplicates in the input stay
            // duplicated.
            val deniedPermissions: ArrayList<String> = ArrayList<String>()
            for (i in permissions.indices) {
                if (ContextCompat.checkSelfPermission(context!!, permissions[i])
                    == PackageManager.PERMISSION_DENIED
                ) {
                    //没有授权的权限
                    deniedPermissions.add(permissions[i])
                }
            }
            return deniedPermissions
        }

        /**
         * 显示提示弹框，可跳转到应用设置页
         * @param text 提示内容
         */
        fun toAppSettings(context: Context, text: String?) {
            // Both null and "" select the default message built from the app name.
            val content = if (TextUtils.isEmpty(text)) {
                "\"${context.resources.getString(R.string.app_name)}\"缺少必要权限,请手动开启"
            } else {
                text
            }
            
            // The context must be able to show a dialog, in practice an Activity; the negative
            // button only dismisses it.
            AlertDialog.Builder(context)
                .setMessage(content)
                .setNegativeButton("取消") { dialog, which -> }
                .setPositiveButton("去设置") { dialog, which ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package: URI tells the settings screen which app's detail page to open.
                    intent.data = Uri.parse("package:${context.packageName}")
                    context.startActivity(intent)
                }
                .show()
        }
    }
    
    /**
     * 权限系统回调，权限获取结果在这里处理
     * @param requestCode 请求码
     * @param permissions 请求的权限
     * @param grantResults 权限授权结果
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only results for code 1 are handled, the code requestPermissions sends; other codes are
        // ignored.
        if (requestCode == 1) {
            val deniedPermissions: MutableList<String> = ArrayList<String>()
            // Stays true only if no denied permission still allows a rationale. Example: camera
            // denied with rationale allowed and location denied permanently gives false.
            var alwaysDenied = true
            // Indexes permissions by the grantResults position, which relies on both arrays having
            // the same length.
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permissions[i])
                    //禁止授权
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]!!)) {
                        //仍可再次请求该权限
                        alwaysDenied = false
                    }
                }
            }
            // An empty grantResults also leaves this list empty, so that case is reported as
            // granted.
            if (deniedPermissions.isEmpty()) {
                // Exceptions thrown by the listener are caught here so they do not escape the
                // Activity's result callback.
                try {
                    listener?.onGranted()
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                    //回调发生异常时按全部拒绝处理
                    listener?.onDenied(permissions.toList(), true)
                }
            } else {
                // An exception from onDenied is only printed, with no further callback.
                try {
                    listener?.onDenied(deniedPermissions, alwaysDenied)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
        }
    }
    
    /**
     * 请求权限
     * @param permissions 请求的权限
     * @param listener 权限请求结果回调
     */
    fun requestPermissions(
        activity: Activity?,
        permissions: Array<String>,
        listener: PermissionsListener?
    ) {
        // Stored before any check, because the result arrives later through
        // onRequestPermissionsResult on this same instance.
        this.listener = listener
        //未授权过的权限申请
        val deniedPermissions: MutableList<String?> = ArrayList<String?>()
        // A null activity throws here at the !!.
        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(activity!!, permissions[i])
                == PackageManager.PERMISSION_DENIED
            ) {
                //没有授权取出来，发起请求
                deniedPermissions.add(permissions[i])
            }
        }
        // The system request is sent only when something is denied and the API level is at least
        // M; in every other case onGranted runs at once, synchronously.
        if (deniedPermissions.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //有未授权的权限
            ActivityCompat.requestPermissions(
                activity!!,
                deniedPermissions.toTypedArray<String?>(),
                1
            )
        } else {
            //权限都已经授权过了
            try {
                listener?.onGranted()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }
    }
    
    //释放引用
    fun clearListener() {
        // Call this when the owner goes away so that this instance stops holding the listener and
        // anything the listener captures.
        listener = null
    }
}
