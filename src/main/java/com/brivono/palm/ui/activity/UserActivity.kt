/*
 * Shows another user's profile with their location tracks from the last three days, and sets the
 * bottom button to either apply for friendship or open the VIP page. initData reads the intent
 * extras, wires listeners and observers, then asks UserViewModel for the user info and the first
 * page of tracks. The two results arrive on separate LiveData streams: one fills userInfo, the
 * other fills userStatus. The button click and updateFriendButton read both, so either may still
 * be unset when the other arrives. Statuses 1 and 2 hide the track list behind a blurred image,
 * chosen once per user and kept in the blur table.
 */
package com.brivono.palm.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.db.DBManager
import com.brivono.palm.db.table.BlurTable
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.event.RefreshUserEvent
import com.brivono.palm.ui.adapter.UserTrackAdapter
import com.brivono.palm.ui.dialog.ApplyFriendDialog
import com.brivono.palm.util.DialogUtils
import com.brivono.palm.util.RecyclerViewUtil
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.clickWithTrigger
import com.brivono.palm.view.DrawableTextView
import com.brivono.palm.view.EmptyView
import com.brivono.palm.viewmodels.UserViewModel
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserActivity : BaseActivity() {


    /**
     * Required: initData finishes the screen when this is null or empty, and the later userId!!
     * calls rely on that.
     */
    private var userId: String? = null
    private var localId: String? = null

    /**
     * Stays -1 until the first page of track results arrives; the code below handles the values 0
     * to 4.
     */
    private var userStatus = -1
    private var userInfo: UserEntity? = null

    private var userType = 2

    /**
     * Both are Unix seconds spanning three days (3 * 24 * 3600 = 259200). For example, an endTime
     * of 1000000 gives a startTime of 740800. Paging and the event refresh reuse this window.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0

    private var trackAdapter: UserTrackAdapter? = null

    /**
     * ViewModelProvider(this) scopes the view model to this activity, so repeated access returns
     * the same instance and its LiveData.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }


    // 生成 0-4 的 type
    private fun randomBlurIndex(): Int {
        // nextInt(5) yields 0 to 4 inclusive, one value for each of the five images in
        // getBlurResId.
        return Random.nextInt(5)
    }

    // type -> 模糊图 mipmap 资源
    private fun getBlurResId(index: Int): Int {
        // The index must lie in 0..4 or the list access throws; values read back from the blur
        // table are passed in unchanged.
        val list = ArrayList<Int>()
        list.add(R.mipmap.blur_1)
        list.add(R.mipmap.blur_2)
        list.add(R.mipmap.blur_3)
        list.add(R.mipmap.blur_4)
        list.add(R.mipmap.blur_5)
        return list[index]
    }

    override fun showTitleBar(): Boolean {
        return false
    }

    override fun getLayoutId(bundle: Bundle?): Int {
        return R.layout.activity_user
    }

    override fun initData(bundle: Bundle?) {
        // These keys must match the ones written by start() in the companion object.
        userId = intent.getStringExtra("user_id")
        localId = intent.getStringExtra("local_id")
        userType = intent.getIntExtra("userType", 0)
        // Returns before any listener, observer or request is set up, so nothing else on the
        // screen loads.
        if (userId.isNullOrEmpty()) {
            ToastUtil.show("用户信息错误")
            finish()
            return
        }

        endTime = System.currentTimeMillis() / 1000
        startTime = endTime - 3 * 24 * 3600
        // Observers are attached before the two requests are issued.
        initListeners()
        observeViewModel()
        viewModel.loadUserInfo(userId!!)
        // The bottom-scroll listener calls this with the same window and true. The observer then
        // separates a fresh list from an appended page through viewModel.pageIndex.
        viewModel.loadOthersLocationList(startTime, endTime, localId, false)

        // 上报
        DataReportUtil.reportEvent("app_other_user_show", "app_other_user_page")
    }

    private fun initListeners() {
        // 返回
        findViewById<ImageView>(R.id.ivBack).clickWithTrigger { finish() }

        // 轨迹按钮
        findViewById<ImageView>(R.id.ivMapTrack).clickWithTrigger {
            // Opens MainActivity with 1 and this user's id, then closes this profile screen.
            MainActivity.start(
                this,
                1,
                userId!!
            )
            finish()

            // 上报
            DataReportUtil.reportEvent("app_other_user_location_click", "app_other_user_page")
        }


        // 刷新
        findViewById<SwipeRefreshLayout>(R.id.srlLayout).setOnRefreshListener {
            // A swipe refresh moves the three-day window up to now. The event-driven refresh
            // further down keeps the old window.
            endTime = System.currentTimeMillis() / 1000
            startTime = endTime - 3 * 24 * 3600
            viewModel.loadOthersLocationList(startTime, endTime, localId, false)
        }

        // 轨迹列表
        trackAdapter = UserTrackAdapter()
        findViewById<RecyclerView>(R.id.rvTrack).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvTrack).adapter = trackAdapter
        // Reaching the bottom asks for more tracks in the same startTime/endTime window, passing
        // true.
        RecyclerViewUtil.addOnScrollBottomListener(findViewById<RecyclerView>(R.id.rvTrack), object :
            RecyclerViewUtil.OnScrollBottomListener {
            override fun onBottomReached() {
                viewModel.loadOthersLocationList(startTime, endTime, localId, true)
            }
        })

        // 底部按钮：申请好友或开通会员
        findViewById<DrawableTextView>(R.id.btnConfirm).clickWithTrigger {
            // With no profile yet, the click only retries the profile load and returns without
            // reporting.
            if (userInfo == null) {
                ToastUtil.show("正在获取信息中")
                viewModel.loadUserInfo(userId!!)
                return@clickWithTrigger
            } else {
                // Statuses 2 and 4, or a non-friend with status 0, take the apply path; every
                // other status takes the VIP path. For example, a loaded profile with userStatus
                // still -1 opens the VIP page.
                if (userStatus == 2 || userStatus == 4 || (userInfo!!.is_friend == 0 && userStatus == 0)) {
                    // The current account needs a phone number before it can apply, so without one
                    // the user is sent to login.
                    if (!UserUtil.hasPhone()) {
                        LoginActivity.start(this)
                    } else {
                        // Without a target phone, the dialog opens at once. With one, applyByPhone
                        // runs under a loading dialog, and the applyResult observer later shows
                        // the same dialog.
                        if (userInfo!!.user.phone.isNullOrEmpty()) {
                            val applyFriendDialog = ApplyFriendDialog.newInstance()
                            applyFriendDialog.show(
                                supportFragmentManager,
                                "apply_friend"
                            )
                        } else {
                            DialogUtils.showLoading(this)
                            viewModel.applyByPhone(userInfo!!.user!!.phone)
                        }
                    }
                } else {
                    // The return below keeps a VIP click from also reporting the apply-friend
                    // event.
                    WebViewActivity.start(this, LocalValue.vipUrl)

                    // 上报
                    DataReportUtil.reportEvent("app_other_user_vip_click", "app_other_user_page")
                    return@clickWithTrigger
                }
            }

            // 上报
            DataReportUtil.reportEvent("app_other_user_apply_friend_click", "app_other_user_page")
        }
    }

    private fun observeViewModel() {
        viewModel.userLocationResult.observe(this) { result ->
            val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.srlLayout)
            // Stops the pull-to-refresh spinner whether this was a refresh or a page load.
            if (refreshLayout.isRefreshing) {
                refreshLayout.isRefreshing = false
            }
            // 列表
            if (viewModel.pageIndex == 1) {
                trackAdapter?.setNewData(result.list)
            } else {
                result.list?.let {
                    trackAdapter?.addData(it)
                }
            }
            // Status and the empty view are taken only from the first page, so paging never
            // changes the button or the overlay.
            if (viewModel.pageIndex == 1) {
                userStatus = result.status
                // Status 0 depends on the friend flag, which needs userInfo, so it goes through
                // updateFriendButton; other statuses go to updateStatusView.
                if (userStatus != 0) {
                    updateStatusView(result.status)
                } else {
                    updateFriendButton()
                }
                if (result.list.isNullOrEmpty()) {
                    trackAdapter?.setEmptyView(
                        EmptyView(this)
                            .setLogoResId(R.mipmap.user_location_empty)
                            .setContent("暂无运动轨迹")
                            .build()
                    )
                }
            }
        }

        // Calls updateFriendButton again because the track status may have arrived before the
        // profile did.
        viewModel.userInfo.observe(this) { userInfo ->
            this.userInfo = userInfo
            updateFriendButton()
            bindUserInfo(userInfo)
        }

        // The emitted value is ignored; any emission closes the loading dialog and opens the apply
        // dialog.
        viewModel.applyResult.observe(this) { _ ->
            DialogUtils.dismissLoading()
            val applyFriendDialog = ApplyFriendDialog.newInstance()
            applyFriendDialog.show(
                supportFragmentManager,
                "apply_friend"
            )
        }

        // Errors only stop the spinner and close the loading dialog; no message is shown here.
        viewModel.errorMessage.observe(this) { _ ->
            val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.srlLayout)
            if (refreshLayout.isRefreshing) {
                refreshLayout.isRefreshing = false
            }
            DialogUtils.dismissLoading()
        }
    }

    /**
     * Statuses 2 and 4 set the apply label, and status 2 also shows cvNoView. Statuses 1 and 3 set
     * the VIP label; other values leave the label unchanged, but the button is made visible in
     * every case.
     */
    private fun updateStatusView(status: Int) {
        if (status == 2 || status == 4) {
            if (status == 2) {
                findViewById<CardView>(R.id.cvNoView).visibility = View.VISIBLE
            } else {
                findViewById<CardView>(R.id.cvNoView).visibility = View.GONE
            }
            findViewById<DrawableTextView>(R.id.btnConfirm).text = "申请好友"
            // setCompoundDrawables draws a drawable within its own bounds, so they are set from
            // its minimum size first; without them it would have zero size.
            val drawableTop = ContextCompat.getDrawable(this, R.mipmap.user_add_friend)
            drawableTop?.setBounds(
                0,
                0,
                drawableTop.minimumWidth,
                drawableTop.minimumHeight
            )
            findViewById<DrawableTextView>(R.id.btnConfirm).setCompoundDrawables(
                drawableTop,
                null,
                null,
                null
            )
        } else if (status == 1 || status == 3) {
            findViewById<DrawableTextView>(R.id.btnConfirm).text = "开通会员"
            val drawableTop = ContextCompat.getDrawable(this, R.mipmap.user_bottom_vip)
            drawableTop?.setBounds(
                0,
                0,
                drawableTop.minimumWidth,
                drawableTop.minimumHeight
            )
            findViewById<DrawableTextView>(R.id.btnConfirm).setCompoundDrawables(
                drawableTop,
                null,
                null,
                null
            )
        }

        // 状态 1、2 显示模糊遮罩
        if (status == 1 || status == 2) {
            // 首先检查数据库里有没有这个 userId 的记录
            lifecycleScope.launch(Dispatchers.Main) {
                // Database access runs on the IO dispatcher, and the result comes back to the
                // Main-dispatched coroutine.
                val type = withContext(Dispatchers.IO) {
                    val dao = DBManager.getDB().getBlurDao()
                    val table = dao.findByUserId(userId!!)
                    // Reusing the stored type keeps the same blur image on every visit. A first
                    // visit picks a random type and inserts it.
                    if (table != null) {
                        table.type
                    } else {
                        // 没有记录时生成一个随机模糊图并保存
                        val newTable = BlurTable()
                        newTable.userId = userId!!
                        newTable.type = randomBlurIndex()
                        DBManager.getDB().getBlurDao().insert(newTable)
                        newTable.type
                    }
                }

                // 切主线程，刷新图
                findViewById<ImageView>(R.id.ivBlur).setImageResource(getBlurResId(type))
            }
            // These run at once, before the coroutine finishes, so the overlay appears first and
            // its image is filled in afterwards.
            findViewById<ScrollView>(R.id.svBlur).visibility = View.VISIBLE
            findViewById<SwipeRefreshLayout>(R.id.srlLayout).visibility = View.GONE
        } else {
            findViewById<ScrollView>(R.id.svBlur).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.srlLayout).visibility = View.VISIBLE
        }
        findViewById<DrawableTextView>(R.id.btnConfirm).visibility = View.VISIBLE
    }

    /**
     * Acts only for a non-friend with status 0 and otherwise leaves the button as it is; it needs
     * both userInfo and userStatus set.
     */
    private fun updateFriendButton() {
        if (userInfo != null) {
            if (userInfo!!.is_friend == 0 && userStatus == 0) {
                findViewById<DrawableTextView>(R.id.btnConfirm).visibility = View.VISIBLE
                findViewById<DrawableTextView>(R.id.btnConfirm).text = "申请好友"
                val drawableTop = ContextCompat.getDrawable(this, R.mipmap.user_add_friend)
                drawableTop?.setBounds(
                    0,
                    0,
                    drawableTop.minimumWidth,
                    drawableTop.minimumHeight
                )
                findViewById<DrawableTextView>(R.id.btnConfirm).setCompoundDrawables(
                    drawableTop,
                    null,
                    null,
                    null
                )
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindUserInfo(userInfo: UserEntity?) {
        // Without a user object there is nothing to show, and the views keep their layout
        // defaults.
        if (userInfo == null || userInfo.user == null) {
            return
        }
        // Glide shows the placeholder while loading; a null avatar sets the default image
        // directly.
        if (userInfo.user.avatar != null) {
            Glide.with(this)
                .load(userInfo.user.avatar)
                .placeholder(R.mipmap.default_user_avt)
                .into(findViewById<ShapeableImageView>(R.id.ivAvatar))
        } else {
            findViewById<ShapeableImageView>(R.id.ivAvatar).setImageResource(R.mipmap.default_user_avt)
        }
        // Sex values "1" and "2" choose the gender icons; any other value, null included, hides
        // both icons.
        when (userInfo.user.sex) {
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
        // A null name shows the guest label instead.
        findViewById<TextView>(R.id.tvName).text = userInfo.user.name ?: "游客"
        findViewById<TextView>(R.id.tvId).text = "ID:${userInfo.user.user_id}"
        if (userInfo.device.is_vip == 1) {
            findViewById<ImageView>(R.id.ivVip).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivVip).visibility = View.GONE
        }
    }

    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * Delivered on the main thread. It reloads with the stored window, so the three days do not
     * move forward.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: RefreshUserEvent) {
        viewModel.loadUserInfo(userId!!)
        viewModel.loadOthersLocationList(startTime, endTime, localId, false)
    }

    companion object {
        fun start(userId: String?, localId: String?, userType: Int, context: Context) {
            val intent = Intent(context, UserActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("local_id", localId)
            intent.putExtra("userType", userType)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK on
            // Android. A null userId is accepted here but makes initData close the screen.
            if (context !is Activity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
