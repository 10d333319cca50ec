/*
 * Renders user location track points as item_user_track rows, each showing the entry's description
 * and its formatted time.
 */
package com.brivono.palm.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R
import com.brivono.palm.entity.UserLocationEntity
import com.brivono.palm.util.DateUtils

class UserTrackAdapter : BaseQuickAdapter<UserLocationEntity, BaseViewHolder>(R.layout.item_user_track) {

    override fun convert(helper: BaseViewHolder, entity: UserLocationEntity?) {
        entity?.run {
            helper.setText(R.id.tvTitle, entity.desc)
            // The timestamp is treated as seconds and scaled to the milliseconds formatDate takes,
            // so 90 becomes 90000.
            helper.setText(R.id.tvTime, DateUtils.formatDate(entity.timestamp * 1000, DateUtils.DEFAULT_FORMAT))
        }
    }
}
