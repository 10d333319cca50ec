/*
 * Kotlin extension helpers for dp conversion, view visibility and clicks, showing dialogs, Glide
 * image loading and resolving a Uri to a file path. The visibility and click helpers return the
 * view so calls can be chained.
 */
@file:JvmName("ExtKt")

package com.brivono.palm.util

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

/**
 * dp转px
 */
fun Int.dpToPxInt() = DensityUtil.dpToPx(this.toFloat())

/**
 * Unlike dpToPxInt, the result is neither rounded nor truncated.
 */
fun Float.dpToPxFloat() =
        this * Resources.getSystem().displayMetrics.density

fun View.setVisible(isVisible: Boolean): View {
    // GONE removes the view from layout, not just from sight.
    this.visibility = if (isVisible) View.VISIBLE else View.GONE
    return this
}

inline fun View.setOnClick(listener: View.OnClickListener): View {
    this.setOnClickListener(listener)
    return this
}

fun View.setOnClickAction(method: () -> Unit): View {
    this.setOnClickListener { method() }
    return this
}

fun dismissDialog(dialog: DialogFragment) {
    dialog.dismiss()
}


fun AppCompatActivity.showDialog(dialog: DialogFragment) {
    dialog.run { show(this@showDialog.supportFragmentManager, "TAG") }
}

fun Fragment.showFragmentDialog(dialog: DialogFragment) {
    // When fragmentManager is null, the dialog is not shown.
    fragmentManager?.let { dialog.show(it, "TAG") }

}

fun ImageView.loadImage(url: String) {
    // A placeholder of 0 is passed when the caller gives none.
    loadImageWithPlaceholder(url, 0)
}

fun ImageView.loadImageWithPlaceholder(url: String, placeholderResId: Int) {
    Glide.with(this).load(url).placeholder(placeholderResId).into(this)
}

/**
 * Uri转真实的地址
 */
fun Uri.getRealFilePath(context: Context): String? {
    // Returns the path directly for file or scheme-less Uris and reads the DATA column of the
    // first row for content Uris. It returns null for any other scheme, a null or empty cursor, or
    // a missing column.
    val filePath: String?
    val scheme = this.scheme
    if (scheme == null)
        filePath = this.path
    else if (ContentResolver.SCHEME_FILE == scheme) {
        filePath = this.path
    } else if (ContentResolver.SCHEME_CONTENT == scheme) {
        val cursor = context.contentResolver.query(this, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                if (index > -1) {
                    filePath = cursor.getString(index)
                } else {
                    filePath = null
                }
            } else {
                filePath = null
            }
            // Reached after both inner branches, so an opened cursor is always closed.
            cursor.close()
        } else {
            filePath = null
        }
    } else {
        filePath = null
    }

    return filePath
}
