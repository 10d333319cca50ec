/*
 * Wires the screen to FriendViewModel. The friends data fills the adapter, each followState
 * emission triggers a reload and a FriendCareEvent, and errorMessage goes to ErrorObserver.
 * initData attaches every observer before it starts the first load.
 */
package com.brivono.palm.ui.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.entity.FriendEntity
import com.brivono.palm.event.FriendCareEvent
import com.brivono.palm.ui.adapter.FriendsAdapter
import com.brivono.palm.viewmodels.FriendViewModel
import org.greenrobot.eventbus.EventBus

/**
 * The friend list. The button on a row turns special care on or off; after the server confirms,
 * the list is reloaded and FriendCareEvent tells MainActivity to reload its friends. A row or its
 * avatar opens that friend's page.
 */
class FriendsActivity : BaseActivity() {

    /**
     * Created on first use, which is in initData, once the activity exists.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(FriendViewModel::class.java) }
    private val friendsAdapter = FriendsAdapter()

    override fun getLayoutId(savedInstanceState: Bundle?): Int = R.layout.activity_friends

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = friendsAdapter
        // The position indexes the adapter's current data, which setNewData replaces on each load.
        friendsAdapter.setOnItemClickListener { _, _, position ->
            openUser(friendsAdapter.data[position])
        }
        friendsAdapter.setOnItemChildClickListener { _, view, position ->
            val friend = friendsAdapter.data[position]
            when (view.id) {
                R.id.btnState -> {
                    // Flips the flag: a friend with is_care 1 sends 0, and any other value sends
                    // 1. The same value goes into both of the last two arguments.
                    val care = if (friend.is_care == 1) 0 else 1
                    // friend_id!! throws if the row has no id.
                    viewModel.updateFriendStatus(friend.friend_id!!, care, care)
                }
                R.id.ivAvatar -> openUser(friend)
            }
        }
        viewModel.friends.observe(this) { friendsAdapter.setNewData(it) }
        // The emitted value is ignored. Any confirmation reloads the list and notifies other
        // screens.
        viewModel.followState.observe(this) {
            viewModel.loadFriends()
            EventBus.getDefault().post(FriendCareEvent())
        }
        viewModel.errorMessage.observe(this, ErrorObserver)
        viewModel.loadFriends()
    }

    private fun openUser(friend: FriendEntity) {
        // The friend's display id is passed as both of the first two arguments.
        UserActivity.start(friend.friend_display_id, friend.friend_display_id, 1, this)
    }
}
