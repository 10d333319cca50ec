/*
 * Builds shareable Uris for files and attaches read or write grants to Intents, branching on API
 * level N. From N on, files are exposed as content Uris through FileProvider, and access is given
 * by grant flags or explicit grantUriPermission calls. Below N a plain file Uri is used and the
 * grant helpers do nothing. setDataAndTypeFromFile chains getFileUri into setDataAndTypeWithFlags.
 */
package com.brivono.palm.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import kotlin.jvm.JvmStatic

object FileProvider7 {

    /**
     * 获取File的Uri
     */
    @JvmStatic
    fun getFileUri(context: Context, file: File): Uri {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = getProviderUri(context, file)
        } else {
            uri = Uri.fromFile(file)
        }
        return uri
    }

    private fun getProviderUri(context: Context, file: File): Uri {
        // The authority is the package name plus ".fileprovider", which must match a provider
        // declared for this app, or getUriForFile throws.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    /**
     * 将对应Uri的读、写权限通过 Context 授予给特定的应用
     */
    fun grantUriPermissions(context: Context, intent: Intent, uri: Uri?, isWrite: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            var flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (isWrite) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

            intent.addFlags(flags)
            // Every activity that resolves the intent gets the same read or optional write grant
            // on uri, by package name.
            val resInfoList = context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            for (resolveInfo in resInfoList) {
                context.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    uri,
                    flags
                )
            }
        }
    }

    /**
     * 为已有的Intent对象添加Uri读、写权限
     */
    fun addGrantFlags(intent: Intent, isWrite: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            var flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (isWrite) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            intent.addFlags(flags)
        }
    }

    fun setDataAndTypeFromFile(
        context: Context, intent: Intent, type: String?,
        file: File, isWrite: Boolean
    ) {
        setDataAndTypeWithFlags(intent, type, getFileUri(context, file), isWrite)
    }

    fun setDataAndTypeWithFlags(intent: Intent, type: String?, uri: Uri?, isWrite: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Read access is always granted on N and later; write access is added only when
            // isWrite is set.
            intent.setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (isWrite) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            intent.setDataAndType(uri, type)
        }
    }
}
