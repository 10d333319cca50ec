/*
 * Shows each saved search's content text in its row, and leaves the row untouched when the item is
 * null.
 */
package com.brivono.palm.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brivono.palm.R
import com.brivono.palm.db.table.SearchHistory

class SearchHistoryAdapter : BaseQuickAdapter<SearchHistory, BaseViewHolder>(R.layout.item_search_history) {

    override fun convert(helper: BaseViewHolder, item: SearchHistory?) {
        item?.let {
            helper.setText(R.id.tvSearchHistory, it.content)
        }
    }
}
