/*
 * Holds the event names for the app's usage reporting as compile-time string constants. The prefix
 * groups them by screen or dialog, and the suffix (show, click, page, dialog) groups them by kind.
 * Each value is the constant's name lowercased with "app_" in front, so MAIN_SHOW is
 * "app_main_show". Because these are const val, each value is copied into every use site at
 * compile time. Any string passed as the event of DataReportUtil.reportEvent lands at index 1 of
 * the stored event array. Renaming a value changes the recorded event name from then on, while
 * entries already in the log keep the old name.
 */
package com.brivono.palm.datareport

/**
 * None of the values contains "###", the separator DataReportSaveUtil writes between stored
 * events. A new name must not contain it either, or DataReportManager would split the entry into
 * pieces that are not valid JSON.
 */
object DataReportConstants {

    /**
     * The declarations are not sorted, and entries for different screens alternate. Look a name up
     * rather than relying on its position, and keep the name-to-value rule when adding one.
     */
    const val SETTING_LOCATION_CLICK = "app_setting_location_click"
    const val USER_PAGE = "app_user_page"
    const val SETTING_PRIVATE_CLICK = "app_setting_private_click"//隐私空间点击
    const val OTHER_USER_PAGE = "app_other_user_page"
    const val SETTING_CLEAR_CACHE_CLICK = "app_setting_clear_cache_click"//清除缓存点击
    const val SETTING_FEEDBACK_CLICK = "app_setting_feedback_click"//反馈建议点击
    const val SETTING_PRIVACY_CLICK = "app_setting_privacy_click"//隐私政策点击
    const val SETTING_PROTOCOL_CLICK = "app_setting_protocol_click"//用户协议点击
    const val PRIVATE_SETTING_SHOW = "app_private_setting_show"//隐私设置展示
    const val PRIVATE_SETTING_LOCAL_CLICK = "app_private_setting_local_click"//地理位置点击
    const val PRIVATE_SETTING_FRIEND_CLICK = "app_private_setting_friend_click"
    const val EDIT_USER_SHOW = "app_edit_user_show"//编辑个人资料展示
    const val EDIT_USER_AVATAR_CLICK = "app_edit_user_avatar_click"//头像点击
    const val EDIT_USER_GENDER_CLICK = "app_edit_user_gender_click"//性别点击
    const val EDIT_USER_NICKNAME_CLICK = "app_edit_user_nickname_click"//昵称点击
    const val EDIT_USER_LOGOUT_CLICK = "app_edit_user_logout_click"//退出登录点击
    const val DIALOG_EDIT_NICKNAME_SHOW = "app_dialog_edit_nickname_show"//修改昵称弹窗展示
    const val DIALOG_EDIT_NICKNAME_CLEAR_CLICK = "app_dialog_edit_nickname_clear_click"//昵称清空点击
    const val DIALOG_EDIT_NICKNAME_CONFIRM_CLICK = "app_dialog_edit_nickname_confirm_click"//昵称确定点击
    const val DIALOG_EDIT_NICKNAME_CANCEL_CLICK = "app_dialog_edit_nickname_cancel_click"//昵称取消点击
    const val DIALOG_GENDER_SHOW = "app_dialog_gender_show"//性别弹窗展示
    const val DIALOG_GENDER_CONFIRM_CLICK = "app_dialog_gender_confirm_click"//性别确定点击
    /**
     * The "_show" and "_page" forms of one screen are separate values, such as USER_SHOW
     * "app_user_show" and USER_PAGE "app_user_page", so they count as different events.
     */
    const val USER_SHOW = "app_user_show"
    const val USER_SETTING_CLICK = "app_user_setting_click"
    const val USER_VIP_CLICK = "app_user_vip_click"//会员点击
    const val USER_EDIT_CLICK = "app_user_edit_click"
    const val USER_LOCATION_CLICK = "app_user_location_click"
    const val OTHER_USER_SHOW = "app_other_user_show"//其他用户展示
    const val STARTUP_PERMISSION_DIALOG = "app_startup_permission_dialog"//启动页权限弹窗
    /**
     * Shares its Chinese comment with USER_VIP_CLICK, but the two values differ, so the two
     * screens stay apart in the data.
     */
    const val OTHER_USER_VIP_CLICK = "app_other_user_vip_click"//会员点击
    const val STARTUP_PERMISSION_DIALOG_CLICK = "app_startup_permission_dialog_click"
    const val OTHER_USER_APPLY_FRIEND_CLICK = "app_other_user_apply_friend_click"//申请成为好友点击
    const val STARTUP_PERMISSION_DIALOG_CANCEL_CLICK = "app_startup_permission_dialog_cancel_click"//启动页权限弹窗取消点击
    const val OTHER_USER_LOCATION_CLICK = "app_other_user_location_click"
    const val STARTUP_PERMISSION_CONFIG_DIALOG_CLICK = "app_startup_permission_config_dialog_click"//权限设置
    const val MAIN_SHOW = "app_main_show"
    /**
     * Split over two lines only for length; the value is still one string built by the same rule.
     */
    const val STARTUP_PERMISSION_CONFIG_DIALOG_CANCEL_CLICK =
        "app_startup_permission_config_dialog_cancel_click"//权限设置取消点击
    const val MAIN_USER_AVATAR_CLICK = "app_main_user_avatar_click"
    const val FRIENDS_SHOW = "app_friends_show"
    const val MAIN_SEARCH_CLICK = "app_main_search_click"//搜索点击
    const val FRIENDS_CARE_CLICK = "app_friends_care_click"//设为星标点击
    const val MAIN_LOCATION_CLICK = "app_main_location_click"//一键定位点击
    const val FRIENDS_CANCEL_CARE_CLICK = "app_friends_cancel_care_click"//取消星标点击
    const val MAIN_BACK_CLICK = "app_main_back_click"
    const val FRIENDS_ADD_CLICK = "app_friends_add_click"//添加好友点击
    const val MAIN_MESSAGE_TAB_CLICK = "app_main_message_tab_click"
    const val MESSAGE_SHOW = "app_message_show"
    const val MAIN_FRIEND_TAB_CLICK = "app_main_friend_tab_click"
    const val MESSAGE_PASS_CLICK = "app_message_pass_click"
    const val MAIN_HOT_FRIEND_CLICK = "app_main_hot_friend_click"
    const val MESSAGE_REFUSE_CLICK = "app_message_refuse_click"
    const val MAIN_MAP_USER_CLICK = "app_main_map_user_click"//用户点击
    const val SEARCH_SHOW = "app_search_show"
    const val PAY_TO_PAY = "app_pay_to_pay"//支付
    const val SEARCH_CONFIRM_CLICK = "app_search_confirm_click"
    const val PAY_SUCCESS = "app_pay_success"
    const val SEARCH_CLEAR_CLICK = "app_search_clear_click"//搜索清空点击
    const val WELCOME_PAGE = "app_welcome_page"
    const val SEARCH_HISTORY_CLICK = "app_search_history_click"//搜索历史点击
    const val MAIN_PAGE = "app_main_page"
    const val SEARCH_SUCCESS = "app_search_success"//匹配成功
    const val FRIENDS_PAGE = "app_friends_page"
    const val LOGIN_SHOW = "app_login_show"
    const val MESSAGE_PAGE = "app_message_page"
    const val LOGIN_CLEAR_CLICK = "app_login_clear_click"//登录清空点击
    const val SEARCH_PAGE = "app_search_page"
    const val LOGIN_SEND_SMS_CLICK = "app_login_send_sms_click"//登录发送短信点击
    const val LOGIN_PAGE = "app_login_page"
    const val LOGIN_PROTOCOL_CLICK = "app_login_protocol_click"//登录协议点击
    const val VERIFICATION_PAGE = "app_verification_page"
    const val LOGIN_PRIVACY_CLICK = "app_login_privacy_click"//登录隐私点击
    const val SETTING_PAGE = "app_setting_page"
    const val VERIFICATION_SHOW = "app_verification_show"//验证码会话展示
    const val PRIVATE_SETTING_PAGE = "app_private_setting_page"
    const val VERIFICATION_LOGIN_CLICK = "app_verification_login_click"//登录点击
    const val EDIT_USER_PAGE = "app_edit_user_page"
    const val VERIFICATION_SEND_CLICK = "app_verification_send_click"//验证码发送点击
    /**
     * GENDER_DIALOG and EDIT_NICKNAME_DIALOG are distinct from DIALOG_GENDER_SHOW and
     * DIALOG_EDIT_NICKNAME_SHOW, whose words come in a different order.
     */
    const val GENDER_DIALOG = "app_gender_dialog"
    const val SETTING_SHOW = "app_setting_show"//设置页面展示
    const val EDIT_NICKNAME_DIALOG = "app_edit_nickname_dialog"
}
