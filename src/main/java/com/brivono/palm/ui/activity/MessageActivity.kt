/*
 * Shows the user's notices in a pull-to-refresh list and lets each friend request be accepted or
 * rejected from its row. initData wires the list and click handlers first, then the LiveData
 * observers, then starts the first load from MessageViewModel. Load results toggle between an
 * empty placeholder and the list. Accept and reject results patch the tapped row's status in place
 * instead of reloading. Every accept or reject result posts RefreshMessageEvent(1). This screen's
 * own subscriber ignores type 1, while any other type makes it reload.
 */
package com.brivono.palm.ui.activity

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.event.RefreshMessageEvent
import com.brivono.palm.ui.adapter.MessageAdapter
import com.brivono.palm.util.DialogUtils
import com.brivono.palm.util.click
import com.brivono.palm.viewmodels.MessageViewModel

import kotlinx.android.synthetic.main.activity_message.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageActivity : BaseActivity() {

    /**
     * Created in initListener, which runs before initObserver, so the observers can reach it
     * through the safe calls below.
     */
    private var messageAdapter: MessageAdapter? = null
    override fun getLayoutId(bundle: Bundle?) = R.layout.activity_message
    override fun isFullScreen() = false
    override fun useEventBus() = true
    /**
     * Obtained lazily on first use and scoped to this activity through ViewModelProvider.
     */
    private val _viewModel by lazy { ViewModelProvider(this).get(MessageViewModel::class.java) }

    private fun initListener() {
        ivBack.click { finish() }
        messageAdapter = MessageAdapter()
        rvMessage.layoutManager = LinearLayoutManager(this)
        rvMessage.adapter = messageAdapter
        // Pull-to-refresh reloads the notices, and the spinner is cleared in the notices observer.
        srlLayout.setOnRefreshListener {
            _viewModel.loadNotices()
        }
        messageAdapter?.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                com.brivono.rtlfmlocationxjw.R.id.btnConfirm -> {
                    // The click position indexes the adapter's current data, and apply_id is
                    // asserted non-null, so a row without one throws here.
                    val entity = messageAdapter!!.data[position]
                    _viewModel.acceptFriend(entity.apply_id!!, position)
                    DataReportUtil.reportEvent("app_message_pass_click", "app_message_page")
                }
                R.id.btnIgnore -> {
                    val entity = messageAdapter!!.data[position]
                    _viewModel.rejectFriend(entity.apply_id!!, position)
                    DataReportUtil.reportEvent("app_message_refuse_click", "app_message_page")
                }
            }
        }
    }

    private fun initObserver() {
        // Runs for the first load and for every refresh. The spinner and loading dialog are
        // cleared before the empty check, so they stop even when nothing came back.
        _viewModel.getNotices().observe(this, { notices ->
            srlLayout.isRefreshing = false
            DialogUtils.dismissLoading()
            // A null or empty result shows the clState placeholder and hides the list entirely.
            if (notices == null || notices.isEmpty()) {
                clState.visibility = View.VISIBLE
                srlLayout.visibility = View.GONE
            } else {
                clState.visibility = View.GONE
                srlLayout.visibility = View.VISIBLE
                messageAdapter?.setNewData(notices)
            }
        })
        _viewModel.getAcceptResult().observe(this, { position ->
            if (messageAdapter != null && messageAdapter!!.data.size >= position + 1) {
                val entity = messageAdapter!!.data[position]
                // Accept marks the row with status 3 and reject with 2, and only that row is
                // redrawn.
                entity.status = 3
                messageAdapter?.notifyItemChanged(position)
            }
            // Posted even when the row check fails. Type 1 keeps this activity's own subscriber
            // from reloading.
            EventBus.getDefault().post(RefreshMessageEvent(1))
        })
        _viewModel.getRejectResult().observe(this, { position ->
            if (messageAdapter != null && messageAdapter!!.data.size >= position + 1) {
                val entity = messageAdapter!!.data[position]
                entity.status = 2
                messageAdapter?.notifyItemChanged(position)
            }
            EventBus.getDefault().post(RefreshMessageEvent(1))
        })
        // On error only the loading dialog is dismissed.
        _viewModel.errorMessage.observe(this, {
            DialogUtils.dismissLoading()
        })
    }

    override fun initData(bundle: Bundle?) {
        initListener()
        initObserver()
        _viewModel.loadNotices()
        DataReportUtil.reportEvent("app_message_show", "app_message_page")
    }

    /**
     * Delivered on the main thread, so reloading from here is done on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: RefreshMessageEvent) {
        // type 1 is posted by this screen after a change it has already applied
        if (event.type != 1) {
            _viewModel.loadNotices()
        }
    }
}
