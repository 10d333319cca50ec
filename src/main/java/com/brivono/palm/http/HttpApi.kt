/*
 * Declares the Retrofit service behind every backend call shown here. Methods with a relative path
 * resolve against the base URL set on the Retrofit instance, and methods taking @Url target
 * whatever full link the caller passes. Most methods return RxJava Observables of either a
 * BaseResponse wrapping a decoded entity or a raw ResponseBody that the caller parses itself.
 * loginDeviceCall and refreshToken return Call instead, which can be executed synchronously or
 * enqueued. No request is sent until an Observable is subscribed or a Call executed, and each
 * subscription issues a new request. Retrofit omits null @Query and @Field values, so nullable
 * arguments such as phone or avatar_id simply drop out of the request.
 */
package com.brivono.palm.http

import com.brivono.palm.entity.ApplyResultEntity
import com.brivono.palm.entity.BaseResponse
import com.brivono.palm.entity.ConfigEntity
import com.brivono.palm.entity.FriendListEntity
import com.brivono.palm.entity.FriendNoticeResultEntity
import com.brivono.palm.entity.MessageNumberEntity
import com.brivono.palm.entity.NearbyUserEntity
import com.brivono.palm.entity.OrderEntity
import com.brivono.palm.entity.PayCallbackEntity
import com.brivono.palm.entity.SearchResultEntity
import com.brivono.palm.entity.TokenEntity
import com.brivono.palm.entity.UploadAvatarEntity
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.entity.UserLocationResultEntity

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface HttpApi {
    /**
     * 以 gzip-json 格式 POST 到完整链接.
     */
    @Headers("Content-Type: application/gzip-json", "Accept-Encoding: gzip")
    @POST
    fun postGzipJson(@Url url: String?, @Body data: RequestBody): Observable<ResponseBody>

    /**
     * 以表单方式 POST 到完整链接, 表单和header可空.
     */
    @FormUrlEncoded
    @POST
    fun postFormToUrl(@Url url: String?, @FieldMap map: Map<String, String>?,
                      @HeaderMap headerMap: Map<String, String>?): Observable<ResponseBody>?

    /**
     * 以 body 方式 POST 到完整链接, body和header可空.
     */
    @POST
    fun postBodyToUrl(@Url url: String?, @Body body: RequestBody?,
                      @HeaderMap headerMap: Map<String, String>?): Observable<ResponseBody>?


    @FormUrlEncoded
    @PUT
    fun putFormToUrl(@Url url: String?, @FieldMap map: Map<String, String>?,
                     @HeaderMap headerMap: Map<String, String>?): Observable<ResponseBody>?

    /**
     * 上传位置数据点
     */
    @FormUrlEncoded
    @POST("api/v1/data/location/rdd")
    fun uploadLocation(@Field("lng") lng: String, @Field("lat") lat: String,
                       @Field("type") type: String, @Field("desc") desc: String): Observable<ResponseBody>

    /**
     * 使用地图格式上传数据点
     */
    @FormUrlEncoded
    @POST("api/v1/data/data/rdd")
    fun uploadData(@FieldMap data: Map<String, @JvmSuppressWildcards Any>): Observable<ResponseBody>


    /**
     * 获取推送消息
     */
    @GET("api/v1/user/push-messages")
    fun getPushMessages(): Observable<BaseResponse<MessageNumberEntity>>

    /**
     * url 是完整的路径
     */
    @GET
    fun fetchUrl(@Url url: String, @Query("r") r: Long): Observable<ResponseBody>

    /**
     * url 是完整的路径
     */
    @GET
    fun fetchUrlNonNull(@Url url: String, @Query("r") r: Long): Observable<ResponseBody>

    /**
     * 获取带url参数, 但是参数和header可空的链接
     */
    @GET
    fun getUrlWithQuery(@Url url: String?, @QueryMap query: Map<String, String>?,
                        @HeaderMap headers: Map<String, String>?): Observable<ResponseBody>?


    /**
     * 获取 AppConfig
     */
    @GET("api/v1/app/config")
    fun getAppConfig(): Observable<BaseResponse<ConfigEntity>>

    /**
     * 搜索好友
     */
    @GET("api/v1/user/friend/find")
    fun searchFriend(@Query("phone") phone: String?): Observable<BaseResponse<SearchResultEntity>>

    /**
     * 申请添加好友
     */
    @FormUrlEncoded
    @POST("api/v1/user/friend/apply")
    fun applyFriend(@Field("phone") phone: String): Observable<BaseResponse<ApplyResultEntity>>

    /**
     * 查看请求好友通知
     */
    @GET("api/v1/user/friend/apply/notices")
    fun getFriendApplyNotices(): Observable<BaseResponse<FriendNoticeResultEntity>>

    /**
     * 同意好友请求
     */
    @FormUrlEncoded
    @POST("api/v1/user/friend/apply/{apply_id}/pass")
    fun passFriendApply(@Path("apply_id") applyId: String, @Field("apply_id") formApplyId: String): Observable<BaseResponse<Any>>

    /**
     * 拒绝好友请求
     */
    @FormUrlEncoded
    @POST("api/v1/user/friend/apply/{apply_id}/refuse")
    fun refuseFriendApply(@Path("apply_id") applyId: String, @Field("apply_id") formApplyId: String): Observable<BaseResponse<Any>>

    /**
     * 获取好友列表
     */
    @GET("api/v1/user/friend")
    fun getFriendList(@Query("is_care") careType: String): Observable<BaseResponse<FriendListEntity>>

    /**
     * 设置某个好友为特别关注和取消关注
     */
    @FormUrlEncoded
    @PUT("api/v1/user/friend/{friend_id}/care")
    fun setFriendCare(@Path("friend_id") friendId: String, @Field("is_care") isCare: Int): Observable<BaseResponse<Any>>

    /**
     * 获取用户位置列表
     */
    @GET("api/v1/user/others/location/all-list")
    fun getOthersLocationAll(@Query("others_id") uid: String?): Observable<BaseResponse<UserLocationResultEntity>>

    /**
     * Requests one page of location points between start_time and end_time for the user given by
     * others_id. getLocationList sends the same paging query without others_id, and the all-list
     * endpoints take no paging at all. A null uid is left out of the query string, so startTime
     * 100, endTime 200, uid null, page 1 and pageSize 20 request
     * api/v1/user/others/location/list?start_time=100&end_time=200&page=1&limit=20. Both paged
     * methods decode into UserLocationResultEntity, whose list may be null. Further down, the two
     * payment callbacks send their productId argument as the order_id field.
     */
    @GET("api/v1/user/others/location/list")
    fun getOthersLocationList(@Query("start_time") startTime: Long, @Query("end_time") endTime: Long,
                              @Query("others_id") uid: String?,
                              @Query("page") page: Int, @Query("limit") pageSize: Int)
    : Observable<BaseResponse<UserLocationResultEntity>>

    /**
     * 登录接口: 设备登录
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("api/v1/auth/login/device")
    fun loginDeviceCall(): Call<BaseResponse<TokenEntity>>

    /**
     * 刷新 token
     */
    @PUT("api/v1/auth/token/refresh")
    fun refreshToken(): Call<BaseResponse<TokenEntity>>

    /**
     * 获取用户所有的位置列表(历史轨迹)
     */
    @GET("api/v1/user/location/all-list")
    fun getAllLocations(): Observable<BaseResponse<UserLocationResultEntity>>

    /**
     * 分页获取用户位置列表
     */
    @GET("api/v1/user/location/list")
    fun getLocationList(@Query("start_time") startTime: Long, @Query("end_time") endTime: Long,
                        @Query("page") pageNum: Int, @Query("limit") pageSize: Int)
    : Observable<BaseResponse<UserLocationResultEntity>>

    /**
     * 设备登录
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("api/v1/auth/login/device")
    fun loginDevice(): Observable<BaseResponse<TokenEntity>>

    /**
     * 通过短信方式登录
     */
    @FormUrlEncoded
    @POST("api/v1/auth/login/sms")
    fun loginBySms(@Field("phone") phone: String?, @Field("code") code: String?,
                   @Field("phone_area") phoneArea: String?, @Field("push_id") pushId: String?)
    : Observable<BaseResponse<TokenEntity>>

    /**
     * 发送短信验证码
     */
    @GET("api/v1/auth/sms")
    fun sendSmsCode(@Query("phone") phone: String?, @Query("phone_area") phoneArea: String?)
    : Observable<BaseResponse<Any>>

    /**
     * 获取附近的好友
     */
    @GET("api/v1/user/nearby")
    fun getNearbyUsers(@Query("lat") lat: String, @Query("lng") lng: String, @Query("country_code") countryCode: String)
    : Observable<BaseResponse<NearbyUserEntity>>

    /**
     * 设置隐私模式
     */
    @FormUrlEncoded
    @PUT("api/v1/user/private")
    fun updatePrivacy(@Field("private_local_type") typeLocation: String, @Field("private_friend_type") typeFriend: String)
    : Observable<BaseResponse<Any>>

    /**
     * 获取用户信息
     */
    @GET("api/v1/user/info")
    fun getUserInfo(): Observable<BaseResponse<UserEntity>>

    /**
     * 根据传入的 userId 查看用户的信息
     */
    @GET("api/v1/user/display/info")
    fun getUserDisplayInfo(@Query("user_id") userId: String): Observable<BaseResponse<UserEntity>>

    /**
     * 设置用户信息, 包括性别, 头像, 名字之类, 这些都放在了 profile 中了.
     */
    @FormUrlEncoded
    @PUT("api/v1/user/profile")
    fun updateProfile(@Field("avatar_id") avatarId: String?, @Field("name") nickName: String?, @Field("sex") sex: String): Observable<BaseResponse<Any>>

    /**
     * 上传头像
     */
    @Multipart
    @POST("api/v1/user/avatar")
    fun uploadAvatar(@Part part: MultipartBody.Part): Observable<BaseResponse<UploadAvatarEntity>>

    /**
     * 退出登录
     */
    @FormUrlEncoded
    @POST("api/v1/auth/logout")
    fun logout(@Field("default") default: String?): Observable<BaseResponse<Any>>


    /**
     * 获取会员商品列表
     */
    @GET("api/v1/vip/android/product/list")
    fun getProductList(): Observable<ResponseBody>

    /**
     * 创建订单号
     */
    @FormUrlEncoded
    @POST("api/v1/vip/android/order")
    fun createOrder(@Field("product_id") productId: Int, @Field("payment") paymentType: Int): Observable<BaseResponse<OrderEntity>>

    /**
     * 微信支付回调
     */
    @FormUrlEncoded
    @POST("api/v1/vip/android/payment/wechat/callback")
    fun wechatPayCallback(@Field("order_id") productId: Int): Observable<BaseResponse<PayCallbackEntity>>

    /**
     * ali支付回调 order_id
     */
    @FormUrlEncoded
    @POST("api/v1/vip/android/payment/ali/callback")
    fun aliPayCallback(@Field("order_id") productId: Int): Observable<BaseResponse<PayCallbackEntity>>
}
