/*
 * Shows the user's profile screen. The header holds the avatar, gender badges, name, ID and VIP
 * marker, and below it is a paged list of location tracks from the last three days. initData wires
 * the listeners, starts observing the view model's userLocationList, sets a time window, requests
 * the first load, then refreshes user data before binding the header. Pull-to-refresh recomputes
 * the window and loads with the flag false, while scrolling to the bottom loads with the flag true
 * over the same window. A RefreshUserEvent on the main thread reloads the tracks and rebinds the
 * header. All loads share startTime and endTime.
 */
package com.brivono.palm.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.event.RefreshUserEvent
import com.brivono.palm.ui.adapter.UserTrackAdapter
import com.brivono.palm.util.click
import com.brivono.palm.util.RecyclerViewUtil
import com.brivono.palm.view.EmptyView
import com.brivono.palm.viewmodels.UserViewModel
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MeActivity : BaseActivity() {

    /**
     * Created lazily on first access, through a ViewModelProvider scoped to this activity.
     */
    private val viewModel: UserViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }

    /**
     * The track window in epoch seconds, set in initData and on pull-to-refresh. Bottom-scroll
     * paging and RefreshUserEvent reuse it unchanged.
     */
    private var startTime = 0L
    private var endTime = 0L
    /**
     * Assigned in initListeners, and the observer reaches it only through safe calls.
     */
    private var trackAdapter: UserTrackAdapter? = null

    override fun showTitleBar() = false
    override fun useEventBus() = true
    override fun getLayoutId(savedInstanceState: Bundle?): Int = R.layout.activity_me

    private fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).click {
            finish()
        }
        findViewById<ImageView>(R.id.ivEditInfo).click {
            // Editing needs an account with a phone number; without one the user goes to login
            // instead. The click is reported in both cases.
            if (UserUtil.hasPhone()) {
                startActivity(Intent(this, EditUserInfoActivity::class.java))
            } else {
                LoginActivity.start(this)
            }
            DataReportUtil.reportEvent("app_user_edit_click", "app_user_page")
        }
        findViewById<ImageView>(R.id.ivSetting).click {
            startActivity(Intent(this, SettingActivity::class.java))
            DataReportUtil.reportEvent("app_user_setting_click", "app_user_page")
        }
        findViewById<ImageView>(R.id.ivVip).click {
            WebViewActivity.start(this, LocalValue.vipUrl)
            DataReportUtil.reportEvent("app_user_vip_click", "app_user_page")
        }
        findViewById<ImageView>(R.id.ivMapTrack).click {
            // Opens MainActivity with 1 and the current user ID, then closes this screen so it is
            // not left on the back stack.
            MainActivity.start(this, 1, UserUtil.getUserId())
            finish()
            DataReportUtil.reportEvent("app_user_location_click", "app_user_page")
        }
        findViewById<SwipeRefreshLayout>(R.id.srlLayout).setOnRefreshListener {
            // The window ends now and starts 259,200 seconds (3 × 24 × 3600) earlier, so an
            // endTime of 1,000,000 gives a startTime of 740,800.
            endTime = System.currentTimeMillis() / 1000
            startTime = endTime - 3 * 24 * 3600
            viewModel.loadLocationList(startTime, endTime, false)
        }
        trackAdapter = UserTrackAdapter()
        findViewById<RecyclerView>(R.id.rvTrack).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvTrack).adapter = trackAdapter
        // Next-page loads reuse the stored window, so later pages cover the same range as the
        // first one.
        RecyclerViewUtil.addOnScrollBottomListener(findViewById(R.id.rvTrack)) {
            viewModel.loadLocationList(startTime, endTime, true)
        }
    }

    private fun observeTracks() {
        viewModel.userLocationList.observe(this) {
            // Stops the refresh spinner on every result, including results from loads that no pull
            // started.
            if (findViewById<SwipeRefreshLayout>(R.id.srlLayout).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.srlLayout).isRefreshing = false
            }
            // When pageIndex is 1 the adapter data is replaced, and any other index appends to it.
            // loadMoreComplete then ends the adapter's load-more state.
            if (viewModel.pageIndex == 1) {
                trackAdapter?.setNewData(it)
            } else {
                trackAdapter?.addData(it)
            }
            trackAdapter?.loadMoreComplete()
            // An empty result on page 1 hides tvPrivateTime and shows the empty view. An empty
            // later page changes nothing, and any non-empty result shows tvPrivateTime.
            if (it.isEmpty()) {
                if (viewModel.pageIndex == 1) {
                    findViewById<TextView>(R.id.tvPrivateTime).visibility = View.GONE
                    trackAdapter?.setEmptyView(
                        EmptyView(this)
                            .setLogoResId(R.mipmap.user_location_empty)
                            .setContent("暂无运动轨迹")
                            .build()
                    )
                }
            } else {
                findViewById<TextView>(R.id.tvPrivateTime).visibility = View.VISIBLE
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindUserInfo() {
        // Skips binding once the activity is finishing, since the user-data callback can arrive
        // after finish.
        if (isFinishing) {
            return
        }
        val userData = UserUtil.userData
        // With no user data only the default avatar is set, and the other header views keep
        // whatever they already show.
        if (userData == null || userData.user == null) {
            findViewById<ShapeableImageView>(R.id.ivAvatar).setImageResource(R.mipmap.default_user_avt)
            return
        }
        val user = userData.user
        if (user.avatar != null) {
            Glide.with(this).load(user.avatar).placeholder(R.mipmap.default_user_avt)
                .into(findViewById(R.id.ivAvatar))
        } else {
            findViewById<ShapeableImageView>(R.id.ivAvatar).setImageResource(R.mipmap.default_user_avt)
        }

        // A sex of "1" or "2" picks the boy or girl images for both gender views, and any other
        // value, including null, hides both.
        when (userData.user.sex) {
            "1" -> {
                findViewById<ImageView>(R.id.ivAvatarGender).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivGender).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivAvatarGender).setImageResource(R.mipmap.me_avt_gender_boy)
                findViewById<ImageView>(R.id.ivGender).setImageResource(R.mipmap.me_gender_boy)
            }
            "2" -> {
                findViewById<ImageView>(R.id.ivAvatarGender).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivGender).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivAvatarGender).setImageResource(R.mipmap.me_avt_gender_girl)
                findViewById<ImageView>(R.id.ivGender).setImageResource(R.mipmap.me_gender_girl)
            }
            else -> {
                findViewById<ImageView>(R.id.ivAvatarGender).visibility = View.GONE
                findViewById<ImageView>(R.id.ivGender).visibility = View.GONE
            }
        }
        if (userData.user.name != null) {
            findViewById<TextView>(R.id.tvName).text = userData.user.name
        } else {
            findViewById<TextView>(R.id.tvName).text = "游客"
        }
        if (userData.user.user_id != null) {
            findViewById<TextView>(R.id.tvId).text = "ID:${userData.user.user_id}"
        } else {
            findViewById<TextView>(R.id.tvId).text = "ID:"
        }
        val device = userData.device
        // The VIP marker shows only when device data exists and is_vip equals 1.
        if (device != null && device.is_vip == 1) {
            findViewById<ImageView>(R.id.ivVipTip).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivVipTip).visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshUserInfo(event: RefreshUserEvent) {
        // Reloads with the stored window rather than a fresh one, so it covers the range set by
        // the last pull-to-refresh or by initData.
        viewModel.loadLocationList(startTime, endTime, false)
        bindUserInfo()
    }


    override fun initData(savedInstanceState: Bundle?) {
        // initListeners creates the adapter and sets up the list before observeTracks and the
        // first load.
        initListeners()
        observeTracks()
        endTime = System.currentTimeMillis() / 1000
        startTime = endTime - 3 * 24 * 3600
        viewModel.loadLocationList(startTime, endTime, false)
        // The header is bound only inside the Consumer passed to refreshUserData, and null is
        // passed as the second argument.
        UserUtil.refreshUserData(Consumer {
            bindUserInfo()
        }, null)
        DataReportUtil.reportEvent("app_user_show", "app_user_page")
    }
}
