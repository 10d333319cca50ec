/*
 * Binds rows of avatars on a card, with one row at most marked as selected by its card color. The
 * avatar is center-cropped and then cut to a circle, with the default avatar shown while loading
 * and on error.
 */
package com.brivono.palm.ui.adapter

import android.graphics.Color
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R
import com.brivono.palm.entity.FriendEntity

class HomeFriendAdapter : BaseQuickAdapter<FriendEntity,BaseViewHolder>(R.layout.item_home_friend){

    /**
     * Compared with each row's layoutPosition; -1 matches no row, so nothing is highlighted.
     * Assigning it does not redraw rows: the caller must notify the adapter for colors to change.
     */
    var selectedPosition = -1

    override fun convert(holder: BaseViewHolder, item: FriendEntity?) {
        holder.let {
            val cardView = it.getView<CardView>(R.id.bg_card)
            // The selected row gets the highlight color and every other row white, so recycled
            // cards never keep a stale highlight.
            if (selectedPosition == it.layoutPosition)
                cardView.setCardBackgroundColor(Color.parseColor("#ED018D"))
            else
                cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
            Glide.with(mContext).load(item!!.avatar).transform(
                MultiTransformation(
                    CenterCrop(),
                    CircleCrop()
                )
            ).error(R.mipmap.default_user_avt).placeholder(R.mipmap.default_user_avt).into(it.getView<ImageView>(R.id.avatar_iv))
        }
    }


}
