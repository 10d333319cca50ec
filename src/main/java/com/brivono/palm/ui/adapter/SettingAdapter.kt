/*
 * Binds settings rows in two looks chosen by type, toggling which views are visible and filling
 * either the version text or the title and icon.
 */
package com.brivono.palm.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R
import com.brivono.palm.entity.SettingEntity

class SettingAdapter : BaseQuickAdapter<SettingEntity, BaseViewHolder>(R.layout.item_setting) {

    override fun convert(holder: BaseViewHolder, item: SettingEntity?) {
        item?.let {
            // Type 7 hides the title, icon, divider and ivMore and shows only tvVersion with the
            // title text; every other type does the reverse. Each branch sets all five views, so
            // recycled rows switch cleanly between the two looks.
            if (it.type == 7) {
                holder.setGone(R.id.tvTitle, false)
                holder.setGone(R.id.ivIcon, false)
                holder.setGone(R.id.vDivider, false)
                holder.setGone(R.id.ivMore, false)
                holder.setGone(R.id.tvVersion, true)
                holder.setText(R.id.tvVersion, it.title)
            } else {
                holder.setGone(R.id.tvTitle, true)
                holder.setGone(R.id.ivIcon, true)
                holder.setGone(R.id.vDivider, true)
                holder.setGone(R.id.ivMore, true)
                holder.setGone(R.id.tvVersion, false)
                holder.setText(R.id.tvTitle, it.title)
                holder.setImageResource(R.id.ivIcon, it.icon)
            }
        }
    }
}
