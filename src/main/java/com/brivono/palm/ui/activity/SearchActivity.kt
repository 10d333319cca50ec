/*
 * Runs a phone-number search screen with a recent-search history, and turns a successful search
 * into a stored location before handing off to MainActivity. initData wires the listeners, then
 * the observers, then asks the view model for history; the history observer fills the chip list
 * that initListener created. Every typed search first saves or refreshes a history entry through
 * performSearch, which runs the actual search only as the callback it gives the view model.
 * Results come back through searchResult, where the friend's coordinates are taken from the
 * response, from a stored LocationTable row, or from two chained asynchronous AMap POI searches,
 * and then written to the database.
 */
package com.brivono.palm.ui.activity

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.brivono.palm.R
import com.brivono.palm.app.App
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.db.DBManager
import com.brivono.palm.db.table.LocationTable
import com.brivono.palm.entity.SearchResultEntity
import com.brivono.palm.ui.adapter.SearchHistoryAdapter
import com.brivono.palm.ui.dialog.SearchTipDialog
import com.brivono.palm.util.DialogUtils
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.clickWithTrigger
import com.brivono.palm.util.map.MapUtil
import com.brivono.palm.viewmodels.SearchViewModel

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity() {
    // Created on first access, through ViewModelProvider, so it is scoped to this activity.
    private val viewModel by lazy {
        ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    override fun getLayoutId(savedInstanceState: Bundle?) = R.layout.activity_search

    override fun initData(savedInstanceState: Bundle?) {
        initListener()
        initObserver()
        viewModel.loadHistory()
        DataReportUtil.reportEvent(
            event = "app_search_show",
            ext = "app_search_page",
        )
    }

    // Lays history entries out left to right and wraps them onto new rows when a row is full, so
    // short entries sit side by side.
    private fun createLayoutManager(): FlexboxLayoutManager {
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.alignItems = AlignItems.STRETCH
        return layoutManager
    }

    private fun initListener() {
        ivBack.clickWithTrigger {
            finish()
        }
        ivDelete.clickWithTrigger {
            viewModel.clearHistory()
            DataReportUtil.reportEvent(
                event = "app_search_clear_click",
                ext = "app_search_page",
            )
        }

        // Input is trimmed, so an empty or spaces-only field does nothing; the loading dialog, the
        // search and the report event all wait inside the callback handed to performSearch.
        btnSearch.clickWithTrigger {
            val searchValue = etContent.text.toString().trim()
            if (searchValue.isNotEmpty()) {
                performSearch(searchValue) {
                    DialogUtils.showLoading(this)
                    viewModel.searchByPhone(searchValue)
                    DataReportUtil.reportEvent(
                        event = "app_search_confirm_click",
                        ext = "app_search_page",
                    )
                }
            }
        }
        etContent.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // This checks the untrimmed text, so a field holding only spaces gets the checked
            // background even though a click then trims it to empty and does nothing.
            override fun afterTextChanged(s: Editable?) {
                if (etContent.text.toString().isNotEmpty()) {
                    btnSearch.setBackgroundResource(R.drawable.shape_search_btn_check_bg)
                } else {
                    btnSearch.setBackgroundResource(R.drawable.shape_search_btn_bg)
                }
            }
        })
        // The field stays null until this line, and performSearch dereferences it with !!, so
        // initListener must run before any search path.
        historyAdapter = SearchHistoryAdapter()
        rvHistory.layoutManager = createLayoutManager()
        rvHistory.adapter = historyAdapter
        // Tapping a history entry skips performSearch: it refreshes that entry and starts the
        // search at once, without waiting for the history call to finish. It assumes the entry's
        // content is non-null.
        historyAdapter?.setOnItemClickListener { _, _, index ->
            val value = historyAdapter!!.data[index]
            etContent.setText(value.content)
            etContent.setSelection(value.content!!.length)
            DialogUtils.showLoading(this)
            viewModel.updateHistory(value)
            viewModel.searchByPhone(value.content!!)
            DataReportUtil.reportEvent(
                event = "app_search_history_click",
                ext = "app_search_page",
                designator = value.content
            )
        }
        etContent.apply {
            isFocusable = true
            requestFocus()
        }
        // The keyboard request is posted with a 300 ms delay rather than made directly, so it runs
        // after initData has returned.
        etContent?.postDelayed({ showKeyboard(etContent) }, 300)
        etContent.setOnEditorActionListener(editTextEnterListener)
    }

    // Only the IME_ACTION_NEXT key starts a search, and unlike the button it sends no report
    // event. Returning true consumes every editor action, including ones that start no search.
    private val editTextEnterListener =
        TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                val searchValue = etContent.text.toString().trim()
                if (searchValue.isNotEmpty()) {
                    performSearch(searchValue) {
                        DialogUtils.showLoading(this)
                        viewModel.searchByPhone(searchValue)
                    }
                }
            }
            true
        }

    // The history is scanned in order for an exact match. The return exits performSearch itself,
    // because forEach is inline. For example, with history "123" and "456", searching "456"
    // refreshes that entry and creates no new one. Only the first match is refreshed.
    private fun performSearch(searchValue: String, action: () -> Unit) {
        historyAdapter!!.data.forEach {
            if (it.content == searchValue) {
                viewModel.updateHistory(it, action)
                return
            }
        }
        viewModel.saveHistory(searchValue, action)
    }

    private fun initObserver() {
        // A non-empty list shows the history block and replaces the adapter data; an empty list
        // hides it and shows the empty-state text instead.
        viewModel.history.observe(this, Observer {
            if (it.isNotEmpty()) {
                clHistory.visibility = View.VISIBLE
                clState.visibility = View.GONE
                historyAdapter?.setNewData(it)
            } else {
                clHistory.visibility = View.GONE
                clState.visibility = View.VISIBLE
                tvState.text = "没有最近搜索记录"
            }
        })

        viewModel.searchResult.observe(this, object : Observer<SearchResultEntity> {
            // This field lives as long as the observer and is reassigned on every emission.
            var storedLocation: LocationTable? = null
            override fun onChanged(t: SearchResultEntity) {
                DialogUtils.dismissLoading()
                val userId = t.friend?.user_id
                // A missing or empty friend user id means nobody was found, so the tip dialog is
                // shown and nothing is stored.
                if (userId.isNullOrEmpty()) {//无用户，展示弹框
                    val dialog = SearchTipDialog.newInstance()
                    dialog.show(supportFragmentManager, "no_find")
                    return
                }
                // Looked up before the coordinate check, so a row saved by an earlier search of
                // the same user can replace a POI lookup.
                storedLocation = DBManager.getDB().locationDao().queryLocationForUserId(userId)
                // Both values must be exactly the string "0", so "0.0" or an empty string does not
                // count as missing. It also assumes friend_location is present.
                if (TextUtils.equals(t.friend_location!!.lat, "0")
                    && TextUtils.equals(t.friend_location!!.lng, "0")
                ) {
                    // With no coordinates and no description there is nothing to resolve, so the
                    // screen shows a toast and stops.
                    if (t.friend_location?.desc.isNullOrEmpty()) {//无位置
                        ToastUtil.show("手机号格式不正确")
                        return
                    } else {
                        // With a stored row for this user, no POI lookup runs, and control falls
                        // through to the insert below with the stored coordinates.
                        if (storedLocation == null) {
                            val keyword = t.friend_location!!.desc
                            // The description is used as a free-text keyword, and a one-item page
                            // means only the best match is used.
                            val searchQuery = PoiSearch.Query(keyword, "", null)
                            searchQuery.pageSize = 1
                            searchQuery.pageNum = 1
                            val poiSearch = PoiSearch(this@SearchActivity, searchQuery)
                            poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                                override fun onPoiSearched(model: PoiResult?, code: Int) {
                                    // A null result and an empty POI list are both treated as not
                                    // found.
                                    if (model?.pois.isNullOrEmpty()) {
                                        val dialog = SearchTipDialog.newInstance()
                                        dialog.show(supportFragmentManager, "no_find")
                                    } else {
                                        val first = model!!.pois.first()
                                        val latLonPoint = first.latLonPoint
                                        // MapUtil.randomNearby derives a new point from the
                                        // matched POI's coordinates, with 5000 as its third
                                        // argument.
                                        val randomLatLng =
                                            MapUtil.randomNearby(latLonPoint.latitude, latLonPoint.longitude, 5000)
                                        // An empty keyword inside a circle of radius 5000 around
                                        // that point returns whatever POI ranks first there, and
                                        // that POI becomes the friend's stored location.
                                        val nearbyQuery = PoiSearch.Query("", "")
                                        nearbyQuery.pageSize = 1
                                        nearbyQuery.pageNum = 1
                                        val nearbySearch =
                                            PoiSearch(App.context, nearbyQuery)
                                        nearbySearch.bound = PoiSearch.SearchBound(
                                            LatLonPoint(randomLatLng.latitude, randomLatLng.longitude), 5000
                                        )
                                        nearbySearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                                            override fun onPoiSearched(
                                                searchResult: PoiResult?,
                                                p1: Int
                                            ) {
                                                // The callback is asynchronous, so it can arrive
                                                // after the activity has begun finishing; it then
                                                // does nothing.
                                                if (isFinishing) return
                                                if (searchResult != null && searchResult.pois.isNotEmpty()) {
                                                    val firstPoiItem = searchResult.pois.first()
                                                    val latLonPoint = firstPoiItem.latLonPoint
                                                    storedLocation = LocationTable()
                                                    // Stored in seconds; for example, 12345678 ms
                                                    // becomes 12345.
                                                    storedLocation!!.timestamp = System.currentTimeMillis() / 1000
                                                    storedLocation!!.userId = userId
                                                    storedLocation!!.lat = latLonPoint.latitude
                                                    storedLocation!!.lng = latLonPoint.longitude
                                                    DBManager.getDB().locationDao()
                                                        .insertLocation(storedLocation!!)
                                                    // Passes userId in both id positions, matching the
                                                    // synchronous path below, where the friend's user_id
                                                    // is the same value.
                                                    MainActivity.startWithSearch(
                                                        this@SearchActivity,
                                                        1,
                                                        userId,
                                                        userId
                                                    )
                                                    finish()
                                                    DataReportUtil.reportEvent(
                                                        event = "app_search_success",
                                                        ext = "app_search_page",
                                                    )
                                                } else {
                                                    val dialog = SearchTipDialog.newInstance()
                                                    dialog.show(supportFragmentManager, "no_find")
                                                }
                                            }

                                            override fun onPoiItemSearched(p0: PoiItem?, p1: Int) {
                                            }

                                        })
                                        nearbySearch.searchPOIAsyn()
                                    }
                                }

                                override fun onPoiItemSearched(model: PoiItem?, code: Int) {

                                }
                            })
                            // Both searches finish later on their own callbacks, so the return
                            // keeps the synchronous insert below from running with the "0"
                            // coordinates.
                            poiSearch.searchPOIAsyn()
                            return
                        }
                        // The stored doubles are written back into the response as strings so the
                        // shared insert below can parse them again.
                        t.friend_location!!.lat = storedLocation!!.lat.toString()
                        t.friend_location!!.lng = storedLocation!!.lng.toString()
                    }
                }
                // A new row is built and inserted on every successful result, whichever source
                // gave the coordinates; the timestamp is in seconds.
                val location = LocationTable()
                location.timestamp = System.currentTimeMillis() / 1000
                location.userId = userId
                location.lat = t.friend_location!!.lat!!.toDouble()
                location.lng = t.friend_location!!.lng!!.toDouble()
                DBManager.getDB().locationDao().insertLocation(location)
                MainActivity.startWithSearch(this@SearchActivity, 1, t.friend!!.user_id!!, userId)
                finish()
                DataReportUtil.reportEvent(
                    event = "app_search_success",
                    ext = "app_search_page",
                )
            }

        })
        // Only closes the loading dialog; the error text itself is not shown.
        viewModel.errorMessage.observe(this, Observer<String> {
            DialogUtils.dismissLoading()
        })
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline to
        // show it.
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    private var historyAdapter: SearchHistoryAdapter? = null
}
