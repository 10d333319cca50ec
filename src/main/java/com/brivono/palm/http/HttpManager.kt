/*
 * A lazily created singleton builds one Retrofit HttpApi over an OkHttp client and exposes its
 * calls through thin forwarding methods that return the api's results unchanged. Each request
 * first passes ParamsInterceptor, which adds the token and common parameters, and then the token
 * interceptor. The token interceptor buffers textual JSON bodies from the configured API host and
 * reacts to an error object in one of several ways: rewriting the status to 200, refreshing user
 * data, showing the subscribe dialog, sending the user to login, or renewing the token and
 * replaying the request. The refreshing flag and lastTokenRefreshTime are shared across request
 * threads so concurrent 401s wait for one renewal. Renewal goes through a separate cached client
 * that lacks the token interceptor.
 */
package com.brivono.palm.http

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.google.gson.GsonBuilder
import com.brivono.palm.app.ActivityLifecycleCallbacksImpl
import com.brivono.palm.app.App
import com.brivono.palm.app.AppManager
import com.brivono.palm.config.EnvironmentConfig
import com.brivono.palm.config.UserUtil
import com.brivono.palm.ui.activity.LoginActivity
import com.brivono.palm.util.ToastUtil
import okhttp3.Cache
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpHeaders
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import io.reactivex.Observable
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.io.EOFException
import java.io.File
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.Proxy
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.TimeUnit

/**
 * 网络请求管理
 */
class HttpManager private constructor() {
    /**
     * Main API built in init; every forwarding method below and the companion's api property go
     * through it.
     */
    private val api: HttpApi
    /**
     * Set while one thread renews the token; other threads that hit a 401 with ex_code 4 loop on
     * it until it clears. Volatile so the waiting thread sees the write made by the renewing
     * thread.
     */
    @Volatile
    private var refreshing = false
    /**
     * Time in milliseconds of the last successful renewal; starting at 0 means the first 401 with
     * ex_code 4 renews, since the elapsed time then far exceeds 10 s.
     */
    @Volatile
    private var lastTokenRefreshTime = 0L
    /**
     * Built on first use by getRefreshApi and reused afterwards.
     */
    private var cachedRefreshApi: HttpApi? = null

    /**
     * True when Content-Encoding is set to anything but identity, for example gzip; such bodies
     * are passed through unread because their bytes are not text. A missing header counts as not
     * encoded.
     */
    private fun isEncodedResponse(headers: Headers): Boolean {
        return (headers["Content-Encoding"] != null && !headers["Content-Encoding"].equals(
            "identity", ignoreCase = true
        ))
    }

    /**
     * Interceptors run in the order added: params first, so the token interceptor sees the request
     * with token and common params, then logging, which runs inside the token interceptor's
     * chain.proceed and so logs the server's response before any rewrite. Replays sent through
     * bare clients are not logged.
     */
    private fun createOkHttpClient(): OkHttpClient {
        // 100 × 1024 × 1024 = 104,857,600 bytes (100 MiB) of disk cache under cacheDir/httpCache.
        val cacheSize = 100 * 1024 * 1024.toLong()
        val cache = Cache(File(App.context.cacheDir, "httpCache"), cacheSize)
        val paramsInterceptor = ParamsInterceptor()
        // Runs after the response comes back from the network; whatever it returns is what
        // Retrofit hands to the caller.
        val tokenInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()

                var response = chain.proceed(request)

                val responseBody = response.body()!!
                // Read before buffering; -1 when the length is unknown, as with chunked bodies,
                // which still passes the non-zero check below, while a declared length of 0 skips
                // all inspection and returns the response as is.
                val contentLength = responseBody.contentLength()
                // No body to inspect, for example a 204 or the reply to a HEAD request.
                if (!HttpHeaders.hasBody(response)) {
                    return response
                }
                if (isEncodedResponse(response.headers())) {
                    return response
                }

                val source = responseBody.source()
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                // buffer() exposes the bytes already pulled in without consuming them, so the
                // caller can still read the full body later.
                val buffer = source.buffer()

                // UTF-8 unless the Content-Type names another charset; an unsupported charset name
                // makes the interceptor pass the response through untouched.
                var charset = Charsets.UTF_8
                val contentType = responseBody.contentType()
                if (contentType != null) {
                    try {
                        charset = contentType.charset(Charsets.UTF_8)!!
                    } catch (e: UnsupportedCharsetException) {
                        return response
                    }
                }

                if (!isPlainTextBuffer(buffer)) {
                    return response
                }
                if (contentLength != 0L) {
                    // Reading a clone leaves the original buffer intact for the downstream
                    // consumer.
                    val clone = buffer.clone()
                    var json = clone.readString(charset)
                    //如果不包含当前配置的地址，不要处理
                    val url = request.url().toString()
                    // Responses whose URL does not contain the configured API host are returned as
                    // a rebuilt copy without inspection.
                    if (!url.contains(EnvironmentConfig.instance.apiHost)) {
                        return response.newBuilder().build()
                    }
                    // Only non-empty JSON bodies are examined; isJsonMediaType accepts any subtype
                    // containing json.
                    if (!TextUtils.isEmpty(json) && isJsonMediaType(responseBody.contentType())) {
                        // A 400 with a JSON body is relabeled 200 before any parsing, so the
                        // RxJava adapter hands the body to the caller as a success instead of
                        // raising HttpException; body and headers stay the same.
                        if (response.code() == 400) {
                            return response.newBuilder().code(200).build()
                        }
                        // The body must parse as a JSON object here; JSONObject throws for
                        // anything else.
                        val jsonObj = JSONObject(json!!)
                        //错误信息在error对象中
                        if (jsonObj.has("error")) {
                            val errorObj = jsonObj.getJSONObject("error")
                            // Only errors carrying ex_code are acted on, and code must also be
                            // present. The status plus the pair (code, ex_code) pick a branch
                            // below; combinations that match none fall through to the final return
                            // with the original response.
                            if (errorObj.has("ex_code")) {
                                val exCode = errorObj.getInt("ex_code")
                                val code = errorObj.getInt("code")
                                // Example: status 416, code 5, ex_code 1 or 2 refreshes user data
                                // with TokenRefreshCallback, which opens LocalValue.vipUrl when it
                                // receives the user, and the response is relabeled 200. Other
                                // ex_code values under 416/5 fall through.
                                if (response.code() == 416 && code == 5) {
                                    if (exCode == 1 || exCode == 2) {
                                        //刷新用户信息，成功后打开会员页面
                                        UserUtil.refreshUserData(TokenRefreshCallback, null)
                                        return response.newBuilder().code(200).build()
                                    } else if (exCode == 3) {
                                        //这里需要判断app是否在前台
                                        UserUtil.refreshUserData(null, null)
                                        // The dialog needs the fragment manager of a foreground
                                        // FragmentActivity; the post moves SubscribeDialogShower
                                        // onto the main thread. Without such an activity, only the
                                        // user data is refreshed.
                                        if (ActivityLifecycleCallbacksImpl.isForeground() && AppManager.appManager.currentActivity() != null && AppManager.appManager.currentActivity() is FragmentActivity) {
                                            Handler(Looper.getMainLooper()).post(SubscribeDialogShower)
                                        }
                                        return response.newBuilder().code(200).build()
                                    }
                                }
                                // The stored user and token are cleared and LoginActivity is
                                // started. There is no return here, so the original 401 still
                                // reaches the caller through the final return.
                                if (response.code() == 401 && exCode == 3) {
                                    UserUtil.userData = null
                                    UserUtil.saveToken("")
                                    //重新登录
                                    LoginActivity.start(App.context)
                                }
                                // If another thread is renewing, this one waits for the flag to
                                // clear and then reuses the token when the last renewal is under
                                // 10 s old. Example: a renewal finished at 1,000,000 ms and this
                                // 401 arrives at 1,004,000 ms; 4,000 < 10,000, so the request is
                                // replayed with UserUtil.token instead of renewing again.
                                if (response.code() == 401 && exCode == 4) {
                                    while (refreshing) {
                                        //等待其他请求刷新token完成
                                    }
                                    //上一次刷新相隔10s就不在重新刷新了
                                    if (System.currentTimeMillis() - lastTokenRefreshTime < 10 * 1000) {
                                        val request: Request = response.request().newBuilder()
                                            .header(
                                                "token",
                                                UserUtil.token
                                            )
                                            .build()
                                        // The replay goes through a bare client with no
                                        // interceptors, so it is not intercepted again. The
                                        // request already holds the common params added earlier in
                                        // the chain.
                                        // The replay's response, body included, reaches the caller.
                                        return OkHttpClient.Builder().build().newCall(request)
                                                .execute()
                                    }
                                    // Claimed before the network calls so concurrent 401s wait;
                                    // the finally block clears it on every exit, including returns
                                    // and exceptions.
                                    refreshing = true
                                    try {
                                    // Up to three attempts in order: refreshToken, then
                                    // refreshToken again and loginDeviceCall only if the first
                                    // reply was not a 2xx. Each success saves the token, stamps
                                    // lastTokenRefreshTime and replays the original request with
                                    // the new token header. A 2xx first reply without a token
                                    // skips the other attempts, and the original response is
                                    // returned.
                                    var tokenResponse = getRefreshApi().refreshToken().execute()
                                    if (tokenResponse.isSuccessful) {
                                        val body = tokenResponse.body()
                                        val token = body?.data?.token?.token
                                        if (token != null) {
                                            UserUtil.saveToken(token)
                                            refreshing = false
                                            lastTokenRefreshTime = System.currentTimeMillis()
                                            //刷新成功
                                            val request: Request = response.request().newBuilder()
                                                .header(
                                                    "token",
                                                    token
                                                )
                                                .build()
                                            return OkHttpClient.Builder().build().newCall(request)
                                                    .execute()
                                        }
                                    } else {
                                        refreshing = true
                                        //再次刷新token
                                        tokenResponse = getRefreshApi().refreshToken().execute()
                                        if (tokenResponse.isSuccessful) {
                                            val body = tokenResponse.body()
                                            val token = body?.data?.token?.token
                                            if (token != null) {
                                                UserUtil.saveToken(token)
                                                refreshing = false
                                                lastTokenRefreshTime = System.currentTimeMillis()
                                                //刷新成功
                                                val request: Request = response.request().newBuilder()
                                                    .header(
                                                        "token",
                                                        token
                                                    )
                                                    .build()
                                                return OkHttpClient.Builder().build().newCall(request)
                                                        .execute()
                                            }
                                        }
                                        //重新获取token
                                        tokenResponse =
                                            getRefreshApi().loginDeviceCall().execute()
                                        if (tokenResponse.isSuccessful) {
                                            val body = tokenResponse.body()
                                            val token = body?.data?.token?.token
                                            if (token != null) {
                                                UserUtil.saveToken(token)
                                                refreshing = false
                                                lastTokenRefreshTime = System.currentTimeMillis()
                                                //刷新成功
                                                UserUtil.refreshUserData(null, null)
                                                val request: Request = response.request().newBuilder()
                                                    .header(
                                                        "token",
                                                        token
                                                    )
                                                    .build()
                                                return OkHttpClient.Builder().build().newCall(request)
                                                        .execute()
                                            }
                                        }
                                        // When the retry and the device login both fail, the local
                                        // session is wiped, UserUtil starts a new device login and
                                        // a toast is shown; the original 401 then reaches the
                                        // caller.
                                        refreshing = false
                                        UserUtil.userData = null
                                        UserUtil.saveToken("")
                                        //重新登录一次
                                        UserUtil.loginDevice()
                                        ToastUtil.show("登录失效,请重新登录")
                                    }
                                    } finally {
                                        refreshing = false
                                    }
                                }
                            } else {
                                return response.newBuilder().build()
                            }
                        } else {
                            return response.newBuilder().build()
                        }
                    } else {
                        // Empty or non-JSON bodies get a rebuilt copy of the response.
                        response = response.newBuilder().build()
                    }
                }
                return response
            }
        }
        // Logs full headers and bodies through Timber with an http: prefix.
        val loggingInterceptor = HttpLoggingInterceptor(object :
            HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Timber.d("http:$message")
            }
        })
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        val manager = CookieManager()
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        // NO_PROXY sends requests directly even when a system proxy is set; connection failures
        // may be retried by OkHttp, and each timeout is 10 s.
        return OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .cache(cache)
            .addInterceptor(paramsInterceptor)
            .addInterceptor(tokenInterceptor)
            .addInterceptor(loggingInterceptor)
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Its client keeps ParamsInterceptor, so the current token and common params are still added,
     * but it has no token interceptor and no cache. A 401 from these calls therefore comes back as
     * is instead of starting another renewal. apiHost is read once, when the API is first built,
     * and the Gson converter has no custom date format.
     */
    private fun getRefreshApi(): HttpApi {
        if (cachedRefreshApi == null) {
            val refreshHttpClient: OkHttpClient = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .addInterceptor(ParamsInterceptor())
                .addInterceptor(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                    override fun log(message: String) {
                        Timber.d("refresh:$message")
                    }
                }))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS).build()
            val refreshRetrofit: Retrofit = Retrofit.Builder()
                .baseUrl(EnvironmentConfig.instance.apiHost)
                .client(refreshHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
            cachedRefreshApi = refreshRetrofit.create(HttpApi::class.java)
        }
        return cachedRefreshApi!!
    }

    /**
     * Example: application/json and application/problem+json both match, because the subtype is
     * lowercased and searched for json.
     */
    fun isJsonMediaType(type: MediaType?): Boolean {
        return type != null && type.subtype() != null && type.subtype().lowercase()
            .contains("json")
    }

    /**
     * Copies at most the first 64 bytes, decodes up to 16 UTF-8 code points and rejects the body
     * on any control character that is not whitespace. Example: a body starting with a zero byte
     * is rejected, while {"a":1} followed by a newline passes, because a newline counts as
     * whitespace.
     */
    fun isPlainTextBuffer(buffer: Buffer): Boolean {
        return try {
            val prefix = Buffer()
            val byteCount = if (buffer.size() < 64) buffer.size() else 64L
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            true
        } catch (e: EOFException) {
            false // Truncated UTF-8 sequence.
        }
    }

    fun getFriendNotices() = api.getFriendApplyNotices()

    fun agreeFriendApply(applyId: String, formApplyId: String) = api.passFriendApply(applyId, formApplyId)

    fun refuseFriendApply(applyId: String, formApplyId: String) = api.refuseFriendApply(applyId, formApplyId)

    fun searchFriend(phone: String?) = api.searchFriend(phone)

    /** Another user's display info; UserUtil reads the own user through api.getUserInfo(). */
    fun getUserDisplayInfo(userId: String) = api.getUserDisplayInfo(userId)

    fun getFriendList(careType: String) = api.getFriendList(careType)

    fun setFriendCare(friendId: String, isCare: Int) = api.setFriendCare(friendId, isCare)

    fun getNearbyUsers(lat: String, lng: String, countryCode: String) = api.getNearbyUsers(lat, lng, countryCode)

    fun getUserLocation(uid: String?) = api.getOthersLocationAll(uid)

    fun getOthersLocationList(startTime: Long, endTime: Long, uid: String?, page: Int, pageSize: Int) =
        api.getOthersLocationList(startTime, endTime, uid, page, pageSize)

    fun getMessageNumbers() = api.getPushMessages()

    /** The own full track. */
    fun getLocationList() = api.getAllLocations()

    /** The own track, paged. */
    fun getLocationList(startTime: Long, endTime: Long, page: Int, pageSize: Int) =
        api.getLocationList(startTime, endTime, page, pageSize)

    fun loginDevice() = api.loginDevice()

    fun login(phone: String?, code: String?, phoneArea: String?, pushId: String?) = api.loginBySms(phone, code, phoneArea, pushId)

    fun sendSmsCode(phone: String?, phoneArea: String?) = api.sendSmsCode(phone, phoneArea)

    fun logout(default: String?) = api.logout(default)

    fun applyFriend(phone: String) = api.applyFriend(phone)

    fun uploadAvatar(part: MultipartBody.Part) = api.uploadAvatar(part)

    fun updateProfile(avatarId: String?, nickName: String?, sex: String) = api.updateProfile(avatarId, nickName, sex)

    fun updatePrivacy(localType: String, friendType: String) = api.updatePrivacy(localType, friendType)

    fun postDataReport(url: String?, body: RequestBody) = api.postGzipJson(url, body)

    fun uploadDeviceInfo(data: Map<String, Any>) = api.uploadData(data)

    fun createOrder(productId: Int, payment: Int) = api.createOrder(productId, payment)

    fun orderWechatCallback(orderId: Int) = api.wechatPayCallback(orderId)

    fun orderAlipayCallback(orderId: Int) = api.aliPayCallback(orderId)

    /**
     * Each read of the property calls the api again and yields a new Observable.
     */
    val vipProducts: Observable<ResponseBody>
        get() = api.getProductList()

    /**
     * get, post and put send the given params and headers to an arbitrary url through the api's
     * generic endpoints.
     */
    fun get(url: String?, params: Map<String, String>?, headers: Map<String, String>?) = api.getUrlWithQuery(url, params, headers)

    fun post(url: String?, params: Map<String, String>?, headers: Map<String, String>?) = api.postFormToUrl(url, params, headers)

    fun put(url: String?, params: Map<String, String>?, headers: Map<String, String>?) = api.putFormToUrl(url, params, headers)

    /** A full URL (the app-config file); r busts caches. */
    fun getAppConfig(url: String, r: Long) = api.fetchUrl(url, r)

    /** GET api/v1/app/config */
    fun getConfig() = api.getAppConfig()

    companion object {
        private var instance: HttpManager? = null

        // Drops the singleton so the next getInstance call builds a new manager, with a new client
        // and the apiHost current at that time; code still holding the old instance or its api
        // keeps using them.
        fun reset() {
            if (instance != null) {
                instance = null
            }
        }

        // Reads through getInstance, so the manager is created on first access.
        val api: HttpApi
            get() = getInstance()!!.api

        fun getInstance(): HttpManager {
            if (instance == null) {
                instance = HttpManager()
            }
            return instance!!
        }
    }

    init {
        // Dates in JSON bodies are read and written in the yyyy-MM-dd HH:mm:ss form.
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
        val retrofit = Retrofit.Builder()
            .baseUrl(EnvironmentConfig.instance.apiHost)
            .client(createOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        api = retrofit.create(HttpApi::class.java)
    }
}
