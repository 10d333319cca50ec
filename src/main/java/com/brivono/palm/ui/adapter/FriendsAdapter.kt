/*
 * Binds friend rows: display name, update time, a gender icon, a background on btnState chosen by
 * is_care, and the avatar loaded by Glide. Clicks on btnState and ivAvatar are registered on each
 * bind so the adapter's child-click listener receives them.
 */
package com.brivono.palm.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R
import com.brivono.palm.entity.FriendEntity

class FriendsAdapter : BaseQuickAdapter<FriendEntity, BaseViewHolder>(R.layout.item_friend) {

    override fun convert(helper: BaseViewHolder, item: FriendEntity?) {
        if (null != item) {
            helper.setText(com.brivono.rtlfmlocationxjw.R.id.tvName, item.friend_display_name)
            helper.setText(R.id.tvDesc, item.updated_at)

            // sex "1" and "2" show ivGender with the matching icon; any other value, including
            // null, hides it (setGone with false makes the view GONE).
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

            // is_care equal to 1 picks friend_no_special; every other value picks friend_special.
            if (item.is_care == 1) {
                helper.setBackgroundRes(R.id.btnState, R.mipmap.friend_no_special)
            } else {
                helper.setBackgroundRes(R.id.btnState, R.mipmap.friend_special)
            }

            Glide.with(mContext)
                .load(item.avatar)
                .placeholder(R.mipmap.default_user_avt)
                .into(helper.getView<ImageView>(com.brivono.rtlfmlocationxjw.R.id.ivAvatar))
        }
        // Registered outside the null check, so the two click targets exist on every row even when
        // its item is null.
        helper.addOnClickListener(R.id.btnState)
        helper.addOnClickListener(com.brivono.rtlfmlocationxjw.R.id.ivAvatar)
    }
}
