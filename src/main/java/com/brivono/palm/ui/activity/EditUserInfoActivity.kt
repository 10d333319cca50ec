/*
 * Shows the user's avatar, nickname and gender, lets them edit each, and handles logout. Click
 * handlers open a loading dialog and call UserViewModel, and the LiveData observers close it,
 * refresh the user cached in UserUtil and redraw the views. An avatar change takes two steps: the
 * picker result is uploaded first, then the returned avatar_id is saved in a profile update.
 */
package com.brivono.palm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.event.LogoutEvent
import com.brivono.palm.ui.dialog.EditNicknameDialog
import com.brivono.palm.ui.dialog.GenderCheckDialog
import com.brivono.palm.util.DialogUtils
import com.brivono.palm.util.GlideEngine
import com.brivono.palm.util.ToastUtil
import com.brivono.palm.util.clickWithTrigger
import com.brivono.palm.viewmodels.UserViewModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import org.greenrobot.eventbus.EventBus

class EditUserInfoActivity: BaseActivity() {
    companion object {
        /**
         * Request code given to the picker and matched in onActivityResult to recognise the avatar
         * pick.
         */
        const val IMAGE_SELECT_REQ = 111
    }
    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_edit_user_info
    }

    /**
     * ViewModelProvider(this) returns the same UserViewModel for this activity across
     * configuration changes.
     */
    private val _viewModel by lazy {
        ViewModelProvider(this)[UserViewModel::class.java]
    }

    override fun showTitleBar(): Boolean { return false }

    private fun initListener() {
        findViewById<ImageView>(R.id.ivBack).clickWithTrigger {
            finish()
        }
        findViewById<ConstraintLayout>(R.id.clAvatar).clickWithTrigger {
            openImagePicker()
            DataReportUtil.reportEvent("app_edit_user_avatar_click", "app_edit_user_page")
        }
        findViewById<ConstraintLayout>(R.id.clGender).clickWithTrigger {
            val sex = UserUtil.userData?.user?.sex
            GenderCheckDialog.newInstance(
                sex
            ).setOnItemClickListener {
                // The loading dialog opened here stays up until the profileResult or errorMessage
                // observer dismisses it.
                DialogUtils.showLoading(this)
                // Only the sex chosen in the dialog is sent, with avatar and nickname null.
                _viewModel.updateUserInfo(null, null, it)
            }.show(
                supportFragmentManager,
                "edit_gender"
            )
            DataReportUtil.reportEvent("app_edit_user_gender_click", "app_edit_user_page")
        }
        findViewById<ConstraintLayout>(R.id.clNickname).clickWithTrigger {
            val name = UserUtil.userData?.user?.name
            EditNicknameDialog.newInstance(
                name
            ).setItemClickListener {
                // The current sex is sent again with the new nickname, using "0" when no user is
                // cached.
                val sex = if (UserUtil.userData != null) UserUtil.userData!!.user.sex else "0"
                DialogUtils.showLoading(this)
                _viewModel.updateUserInfo(null, it, sex)
            }.show(
                supportFragmentManager,
                "edit_nickname"
            )
            DataReportUtil.reportEvent("app_edit_user_nickname_click", "app_edit_user_page")
        }
        findViewById<CardView>(R.id.cvLogout).clickWithTrigger {
            // The logoutState observer closes this loading dialog once the user refresh ends.
            DialogUtils.showLoading(this)
            _viewModel.logout()
            DataReportUtil.reportEvent("app_edit_user_logout_click", "app_edit_user_page")
        }
    }

    /**
     * The profileResult, errorMessage and logoutState observers close the loading dialogs opened
     * by the click handlers and by onActivityResult.
     */
    private fun initObserver() {
        // The view model has already cleared the old session and saved the new device token; this
        // refreshes the guest user, then closes the screen whether or not that request succeeds.
        _viewModel.logoutState.observe(this) { isLoggedOut ->
            UserUtil.refreshUserData({ userData ->
                DialogUtils.dismissLoading()
                // Posted in both branches before finishing, so LogoutEvent subscribers are told
                // even when the refresh fails.
                EventBus.getDefault().post(LogoutEvent())
                finish()
            }, { _ ->
                DialogUtils.dismissLoading()
                EventBus.getDefault().post(LogoutEvent())
                finish()
            })
        }
        // This is the second step of an avatar change: the uploaded image is shown at once, then
        // its avatar_id is saved with the current sex. The loading dialog stays up until
        // profileResult or errorMessage arrives.
        _viewModel.uploadAvatarResult.observe(this) { it ->
            Glide.with(this).load(it.avatar_url)
                .into(findViewById<ShapeableImageView>(R.id.ivAvatar))
            val sex = if (UserUtil.userData != null) UserUtil.userData!!.user.sex else "0"
            _viewModel.updateUserInfo(it.avatar_id, null, sex)

        }
        // The views are redrawn only after UserUtil refreshes its cached user, and a failed
        // refresh skips the redraw because its error callback is null.
        _viewModel.profileResult.observe(this) {
            DialogUtils.dismissLoading()
            ToastUtil.show("修改成功")
            UserUtil.refreshUserData({
                updateUserInfo()
            }, null)
        }
        // A failure only closes the loading dialog, so the views keep their earlier values.
        _viewModel.errorMessage.observe(this) {
            DialogUtils.dismissLoading()
        }
    }

    /**
     * Reads the cached user in UserUtil, not the view model results. When getAvatar returns an
     * empty string, the default image is set directly.
     */
    private fun updateUserInfo() {
        val avatar = UserUtil.getAvatar()
        if (avatar != "") {
            Glide.with(this).load(avatar)
                .placeholder(R.mipmap.default_user_avt)
                .into(findViewById<ShapeableImageView>(R.id.ivAvatar))
        } else {
            findViewById<ShapeableImageView>(R.id.ivAvatar)?.setImageResource(R.mipmap.default_user_avt)
        }
        findViewById<TextView>(R.id.tvNickname).text = UserUtil.userData?.user?.name ?: ""

        // Gender is left as it is when no user is cached. Sex "1" and "2" map to their own labels,
        // and any other value maps to the unknown label.
        UserUtil.userData?.user?.let {
            val gender = when (it.sex) {
                "1" -> "男"
                "2" -> "女"
                else -> "未知"
            }
            findViewById<TextView>(R.id.tvGender)?.text = gender
        }
    }

    // 打开图片选择器选择头像
    private fun openImagePicker() {
        // The result returns through onActivityResult under IMAGE_SELECT_REQ.
        PictureSelector.create(this)
            .l(PictureMimeType.v())
            .U(GlideEngine.createEngine())
            .V(1)
            .X(0)
            .y(4)
            .o0(1)
            .e0(true)
            .A(false)
            .x(".png")
            .T(true)
            .I0(0.5f)
            .n(true)
            .O0(1, 1)
            .w(false)
            .u(true)
            .e(true)
            .G0(false)
            .H0(false)
            .D(true)
            .l0(true)
            .m0(true)
            .f(false)
            .m(40)
            .d0(true)
            .Z(100)
            .J0(true)
            .q(IMAGE_SELECT_REQ)
    }

    override fun initData(savedInstanceState: Bundle?) {
        initListener()
        initObserver()
        DataReportUtil.reportEvent("app_edit_user_show", "app_edit_user_page")
        updateUserInfo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                IMAGE_SELECT_REQ -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    // Returns before the loading dialog opens, so an empty pick leaves no dialog
                    // stuck on screen.
                    if (selectList.isNullOrEmpty()) return
                    val media = selectList[0]
                    DialogUtils.showLoading(this)
                    // The cutPath of the first item is uploaded, and the flow continues in the
                    // uploadAvatarResult observer.
                    _viewModel.uploadAvatar(media.cutPath)
                }
            }
        }
    }
}
