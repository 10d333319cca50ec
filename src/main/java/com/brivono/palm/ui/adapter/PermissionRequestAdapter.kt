/*
 * Fills a permission list row with an icon, a name and a description chosen by the permission
 * string. Both storage permissions share one row look.
 */
package com.brivono.palm.ui.adapter

import android.Manifest
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R

class PermissionRequestAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.list_item_permission_request) {

    override fun convert(holder: BaseViewHolder, item: String?) {
        // A string matching no branch, or null, changes nothing, so the row keeps its layout
        // defaults or, when recycled, the content of the row it last showed.
        when (item) {
            Manifest.permission.ACCESS_COARSE_LOCATION -> {
                holder.run {
                    setImageResource(R.id.iv_icon, R.mipmap.permission_location)
                        .setText(R.id.tv_name, "位置")
                        .setText(R.id.tv_desc, "为您推荐更多精彩内容")
                }
            }
            Manifest.permission.READ_PHONE_STATE -> {
                holder.run {
                    setImageResource(R.id.iv_icon, R.mipmap.permission_phone_state)
                        .setText(R.id.tv_name, "设备信息")
                        .setText(R.id.tv_desc, "判断设备信息，保障您的手机安全")
                }
            }
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                holder.run {
                    setImageResource(R.id.iv_icon, R.mipmap.permission_storage)
                        .setText(R.id.tv_name, "储存")
                        .setText(R.id.tv_desc, "为您提供精确的实时定位找人大师、清理服务")
                }
            }
        }

    }
}
