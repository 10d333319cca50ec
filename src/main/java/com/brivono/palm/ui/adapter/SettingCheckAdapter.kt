/*
 * Binds each SettingCheckEntity to an item_setting_location row: the title goes into tvTitle, and
 * the entity's check flag decides whether ivCheck is shown or gone.
 */
package com.brivono.palm.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R
import com.brivono.palm.entity.SettingCheckEntity

class SettingCheckAdapter : BaseQuickAdapter<SettingCheckEntity, BaseViewHolder>(R.layout.item_setting_location) {

    override fun convert(helper: BaseViewHolder, entity: SettingCheckEntity?) {
        entity?.run {
            helper.setText(R.id.tvTitle, entity.title)
            helper.setGone(R.id.ivCheck, entity.check)
        }
    }
}
