/*
 * Binds friend-notice rows: a name or masked phone, update time, gender icon, avatar, and either
 * llState or a result text chosen by status. Clicks on ivAvatar, btnConfirm and btnIgnore are
 * registered on each bind so the adapter's child-click listener receives them.
 */
package com.brivono.palm.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R
import com.brivono.palm.entity.FriendNoticeEntity

class MessageAdapter : BaseQuickAdapter<FriendNoticeEntity, BaseViewHolder>(R.layout.item_message) {

    override fun convert(helper: BaseViewHolder, item: FriendNoticeEntity?) {
        if (null != item) {
            if (item.name.isNullOrEmpty()) {
                // With no name, the phone keeps its first three and last three characters around
                // five asterisks, e.g. 12345678901 becomes 123*****901; a null phone leaves mobile
                // null.
                val mobile =
                    item.phone?.let { mobile -> "${mobile.substring(0, 3)}*****${mobile.substring(mobile.length - 3, mobile.length)}" }
                helper.setText(com.brivono.rtlfmlocationxjw.R.id.tvName, mobile)
            } else {
                helper.setText(com.brivono.rtlfmlocationxjw.R.id.tvName, item.name)
            }
            helper.setText(R.id.tvDesc, item.updated_at)

            // sex "1" and "2" show ivGender with the matching icon; any other value hides it.
            when (item.sex) {
                "1" -> {
                    helper.setGone(com.brivono.rtlfmlocationxjw.R.id.ivGender, true)
                    helper.setImageResource(com.brivono.rtlfmlocationxjw.R.id.ivGender, R.mipmap.gender_boy)
                }
                "2" -> {
                    helper.setGone(com.brivono.rtlfmlocationxjw.R.id.ivGender, true)
                    helper.setImageResource(com.brivono.rtlfmlocationxjw.R.id.ivGender, R.mipmap.gender_girl)
                }
                else -> {
                    helper.setGone(com.brivono.rtlfmlocationxjw.R.id.ivGender, false)
                }
            }

            // Status 1 shows llState and hides tvResult; 2, 3 and 4 hide llState and show tvResult
            // with a fixed text each; any other status touches neither view, so a recycled row
            // keeps the state it last had.
            when (item.status) {
                1 -> {
                    helper.setGone(R.id.llState, true)
                    helper.setGone(R.id.tvResult, false)
                }
                2 -> {
                    helper.setGone(R.id.llState, false)
                    helper.setGone(R.id.tvResult, true)
                    helper.setText(R.id.tvResult, "已忽略")
                }
                3 -> {
                    helper.setGone(R.id.llState, false)
                    helper.setGone(R.id.tvResult, true)
                    helper.setText(R.id.tvResult, "已同意")
                }
                4 -> {
                    helper.setGone(R.id.llState, false)
                    helper.setGone(R.id.tvResult, true)
                    helper.setText(R.id.tvResult, "已解除")
                }
            }

            Glide.with(mContext)
                .load(item.avatar)
                .placeholder(R.mipmap.default_user_avt)
                .into(helper.getView<ImageView>(com.brivono.rtlfmlocationxjw.R.id.ivAvatar))
        }
        // Registered outside the null check, so these targets are set even for a null item.
        helper.addOnClickListener(com.brivono.rtlfmlocationxjw.R.id.ivAvatar)
        helper.addOnClickListener(com.brivono.rtlfmlocationxjw.R.id.btnConfirm)
        helper.addOnClickListener(R.id.btnIgnore)
    }
}
