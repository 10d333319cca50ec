/*
 * Lets a page in a BridgeWebView call native features by name, and answers each call through the
 * page's CallBackFunction. registerHandler stores the host activity and web view, then registers
 * every JS name with one shared BridgeHandler. That handler finds a method of this class with the
 * same name by reflection and invokes it with the activity, the raw data string and the callback.
 * Handlers either reply at once or after an RxJava request whose subscription is collected in
 * mCompositeDisposable. Local storage calls go to JsSpUtil and session storage calls to the map
 * from LocalValue.getUrlMap(). onDestroy drops the activity, view and pay listener and cancels
 * pending requests, so it must run when the host goes away.
 */
package com.brivono.palm.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.gyf.immersionbar.ImmersionBar
import com.brivono.palm.config.LocalValue
import com.brivono.palm.config.UserUtil
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.entity.ApiException
import com.brivono.palm.entity.OrderEntity
import com.brivono.palm.entity.PayCallbackEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.ui.activity.WebViewActivity

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.IOException
import java.lang.reflect.InvocationTargetException

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

import timber.log.Timber

/**
 * @Desc js sdk API 工具类
 */
@NotProguard
class WebBridgeUtil {
    /**
     * Created in registerHandler for the host activity; pay hands the signed order parameters to
     * it.
     */
    private var payUtil: PayUtils? = null

    //图片发布需要
    private var postImageListener: PostImageListener? = null
    /**
     * Host activity passed as the Context argument of every reflected call; while it is null the
     * bridge handler ignores incoming calls.
     */
    private var mActivity: FragmentActivity? = null
    /**
     * One handler instance serves every registered JS name; register creates it on first use and
     * onDestroy nulls it, so a later registerHandler builds a fresh one.
     */
    private var bridgeHandler: BridgeHandler? = null
    /**
     * Kept so setWebViewHeight can resize the view that hosts the page.
     */
    private var mWebView: BridgeWebView? = null
    /**
     * Listener for the pay attempt in progress, held in the global PayListenerUtils until pay
     * replaces it or onDestroy removes it.
     */
    private var payResultListener: PayResultListener? = null

    /**
     * Every entry is disposed in onDestroy.
     */
    private val diaLogDisposable: MutableMap<String, Disposable> = HashMap()
    /**
     * Created lazily by addDispose and cleared by unDispose, which cancels in-flight requests but
     * leaves the container usable.
     */
    protected var mCompositeDisposable: CompositeDisposable? = null

    /**
     * Every network subscription in this class passes through here so onDestroy can cancel it; a
     * null disposable throws.
     */
    fun addDispose(disposable: Disposable?) {
        if (mCompositeDisposable == null) mCompositeDisposable = CompositeDisposable()
        mCompositeDisposable!!.add(disposable!!)
    }

    /**
     * 销毁监听
     */
    fun onDestroy() {
        // Cancels dialog-related subscriptions before the references below are released.
        for (disposable in diaLogDisposable.values) {
            disposable.dispose()
        }
        // Requires registerHandler to have run first, because mActivity is dereferenced here
        // before it is nulled.
        PayUtils.getInstance(mActivity!!).clearActivity()

        if (mActivity != null) mActivity = null
        if (bridgeHandler != null) bridgeHandler = null
        if (mWebView != null) mWebView = null
        if (postImageListener != null) postImageListener = null
        // Unregisters from the process-wide PayListenerUtils, which would otherwise keep the
        // callback, and through it this object, reachable after the page closes.
        payResultListener?.let { PayListenerUtils.getInstance().removeListener(it) }
        if (payResultListener != null) payResultListener = null
        // clear() rather than dispose(), so the same composite can collect new subscriptions if
        // this object is registered again.
        unDispose()
    }

    /**
     * 移除订阅
     */
    fun unDispose() {
        if (mCompositeDisposable != null) mCompositeDisposable!!.clear() // 保证Activity结束时取消所有正在执行的订阅
    }

    /**
     * @Desc 图片发布类操作监听器
     */
    interface PostImageListener {
        /**
         * @param callBackFunction 回调
         */
        fun onPostImage(
            data: String?,
            imageSelector: Int,
            topicType: Int,
            callBackFunction: CallBackFunction?
        )
    }

    /**
     * 数据上报
     *
     * @param context
     * @param data
     * @param function
     */
    private fun sendReportData(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        try {
            // Expects an object such as
            // {"key":"...","route":"...","uid":"...","custom_params":"...","custom_params2":"..."};
            // optString turns any missing field into an empty string.
            val jsonObject = JSONObject(data)
            val event = jsonObject.optString("key")
            val route = jsonObject.optString("route")
            val uid = jsonObject.optString("uid")
            val customParams = jsonObject.optString("custom_params")
            val customParams2 = jsonObject.optString("custom_params2")
            DataReportUtil.reportEvent(event, route, uid, customParams, customParams2)
            function.onCallBack(null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 打开页面
     * @param context
     * @param data
     * @param function
     */
    private fun openUrl(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        // The data string is passed unchanged to WebViewActivity.start as the page to open.
        WebViewActivity.start(context, data)
        function.onCallBack(null)
    }

    /**
     * 打开Activity
     * @param context
     * @param data
     * @param function
     */
    private fun openActivity(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        // Wraps the bare name as {"name": data} so the same class lookup and start logic as
        // openActivityWithParams is reused, with no extras.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("name", data)
            openActivityWithParams(context, jsonObject.toString(), function)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        function.onCallBack(null)
    }

    /**
     * 打开Activity，携带参数
     * @param context
     * @param data
     * @param function
     */
    private fun openActivityWithParams(
        context: Context,
        data: String?,
        function: CallBackFunction?
    ) {
        try {
            val jsonObject = JSONObject(data)
            // A name that starts with the app's package is loaded as given; any other name is
            // resolved under com.brivono.palm.ui.activity, so "MainActivity" becomes
            // com.brivono.palm.ui.activity.MainActivity.
            val name = jsonObject.optString("name")
            val params = jsonObject.optJSONObject("params")
            //如果路径不是全路径,则Android端自动补全全路径
            val cls = if (name.startsWith(context.packageName)) {
                Class.forName(name)
            } else {
                Class.forName("com.brivono.palm.ui.activity.$name")
            }
            val intent = Intent(context, cls)
            // Only String, Int, Boolean and Double values become extras; a value such as
            // {"id":5,"ratio":0.5,"tags":[1]} yields an Int extra and a Double extra, and the
            // array is dropped. Numbers too large for an Int arrive as Long and are dropped as
            // well.
            if (params != null && params.length() > 0) {
                val iterator = params.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = params.opt(key)
                    if (value is String) {
                        intent.putExtra(key, value)
                    } else if (value is Int) {
                        intent.putExtra(key, value)
                    } else if (value is Boolean) {
                        intent.putExtra(key, value)
                    } else if (value is Double) {
                        intent.putExtra(key, value)
                    }
                }
            }
            // Starting an activity from a non-activity context needs a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // A bad class name or malformed JSON is only logged, and the callback below still
            // fires.
            context.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        function!!.onCallBack(null)
    }

    /**
     * 关闭页面
     *
     * @param context
     * @param data
     * @param function
     */
    private fun closePage(
        context: Context?,
        data: String,
        function: CallBackFunction
    ) {
        (context as Activity?)!!.finish()
        function.onCallBack(null)
    }

    /**
     * 打开QQ群
     */
    private fun openQQGroup(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        // An empty group identifier is skipped, but the page still gets its reply.
        if (!TextUtils.isEmpty(data)) Util.openQQGroup(context, data)

        function.onCallBack(null)
    }

    /**
     * 通过系统浏览器打开外链
     */
    private fun openExternalUrl(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        val openBrowser = Intent(Intent.ACTION_VIEW)
        openBrowser.addCategory(Intent.CATEGORY_DEFAULT)
        openBrowser.data = Uri.parse(data)
        // Always adds a new task, so the browser opens in its own task whatever the context is.
        openBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(openBrowser)
        function.onCallBack(null)
    }

    /**
     * 设置加载高度
     */
    private fun setWebViewHeight(context: Context, data: String, function: CallBackFunction) {
        if (mWebView != null) {
            // Posted to the view's queue so the layout change runs on the UI thread.
            mWebView!!.post {
                val layoutParams = mWebView!!.layoutParams
                // data holds a height in dp as text; "200" becomes DensityUtil.dpToPx(200f)
                // pixels. Text that is not a number throws inside the posted block.
                layoutParams.height = DensityUtil.dpToPx(data.toFloat())
                mWebView!!.layoutParams = layoutParams
            }
        }
    }

    /**
     * 获取app版本号
     */
    private fun getAppVersion(context: Context, data: String?, function: CallBackFunction) {
        // Replies with the numeric version code as text, not the version name.
        function.onCallBack(DeviceUtil.getAppVersionCode(context).toString())
    }

    /**
     * 获取app配置
     *
     * @param context
     * @param data
     * @param function
     */
    private fun getAppConfig(
        context: Context,
        data: String?,
        function: CallBackFunction?
    ) {
        if (function != null) {
            // Returns the raw string stored under "AppConfigValue" without parsing it.
            val value = SpUtil.getString("AppConfigValue")
            function.onCallBack(value)
        }
    }

    /**
     * 获取设备信息
     *
     * @param data
     */
    private fun getDeviceData(
        context: Context,
        data: String?,
        function: CallBackFunction?
    ) {
        // Fields are added one at a time, so if any lookup throws, the page still receives every
        // field added before the failure.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("udid", DeviceUtil.getDeviceId(context))
            jsonObject.put("device_id", DeviceUtil.getDeviceId(context))
            jsonObject.put("android_id", DeviceUtil.getAndroidId(context))
            // A missing or empty IMEI slot is sent as "" so both keys are always present unless an
            // earlier lookup threw.
            val imei1 = ImeiUtil.getImeiMap(context)["imei1"]
            val imei2 = ImeiUtil.getImeiMap(context)["imei2"]
            jsonObject.put("imei1", if (Util.isEmpty(imei1)) "" else imei1)
            jsonObject.put("imei2", if (Util.isEmpty(imei2)) "" else imei2)
            jsonObject.put("mac", DeviceUtil.getMacAddress(context))
            jsonObject.put("os_ver_code", Build.VERSION.SDK_INT)
            jsonObject.put("os_ver", DeviceUtil.getOsVersion())
            jsonObject.put("model", DeviceUtil.getModel())
            val oaid = SpUtil.getString("oaid")
            jsonObject.put("oaid", oaid)
        } catch (e: Exception) {
            //ignore
        }
        function?.onCallBack(jsonObject.toString())
    }

    /**
     * 弹出alert弹窗
     */
    private fun alert(context: Context?, data: String?, function: CallBackFunction) {
        // The dialog cannot be cancelled, so the page's callback fires only when the button is
        // tapped.
        AlertDialog.Builder(context!!)
            .setMessage(data)
            .setPositiveButton("我知道了") { dialog, which -> function.onCallBack(null) }
            .setCancelable(false)
            .show()
    }

    /**
     * 查询登录状态
     *
     * @param context
     * @param data
     * @param function
     */
    private fun currentLoginState(
        context: Context?,
        data: String?,
        function: CallBackFunction
    ) {
        // "0" means logged in and "-1" means not logged in.
        function.onCallBack(if (!UserUtil.isLoggedIn()) "-1" else "0")
    }

    private fun refreshUserInfo(
        context: Context,
        s: String,
        callBackFunction: CallBackFunction
    ) {
        // Replies asynchronously once the user refresh finishes: "0" on success, "-1" on failure.
        UserUtil.refreshUserData(
            Consumer { callBackFunction.onCallBack("0") },
            Consumer { callBackFunction.onCallBack("-1") })
    }

    /**
     * 复制文本到剪贴板
     */
    private fun copyText(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        Util.copyText(context, data)
        function.onCallBack(null)
    }

    /**
     * 吐司显示
     */
    private fun showToast(context: Context?, data: String?, function: CallBackFunction) {
        ToastUtil.show(data)
        function.onCallBack(null)
    }

    /**
     * 发送短信
     */
    private fun sendSms(context: Context, data: String?, function: CallBackFunction) {
        val intent = Intent("android.intent.action.SENDTO", Uri.parse("smsto:"))
        intent.putExtra("sms_body", data)
        context.startActivity(intent)
        function.onCallBack(null)
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        // Replies with the JSON text that UserUtil builds for the current user.
        val userInfo = UserUtil.getUserInfoJson(context)
        function.onCallBack(userInfo)
    }

    /**
     * 获取本地缓存值
     */
    private fun getLocalStorageItem(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        if (Util.isEmpty(data)) {
            function.onCallBack(null)
            return
        }
        // The default "" means a key that was never stored comes back as an empty string rather
        // than null.
        val value = JsSpUtil.getInstance().getString(data, "")
        if (value != null) {
            function.onCallBack(value)
        } else {
            function.onCallBack(null)
        }
    }

    /**
     * 获取本地缓存值 - 批量
     */
    private fun getLocalStorageItems(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        try {
            val jsonArray = JSONArray(data)
            // An empty array asks for every stored entry, e.g. "[]" returns all stored pairs as
            // one JSON object.
            if (jsonArray.length() == 0) {
                val sharedPreferences = JsSpUtil.getInstance()
                val map = sharedPreferences.all
                val jsonObject = JSONObject()
                for (item in map) {
                    jsonObject.put(item.key, item.value)
                }
                function.onCallBack(jsonObject.toString())
            } else {
                // For a list of keys, each key maps to its stored value or to "" when absent, so
                // ["a","b"] with only a = "x" stored gives {"a":"x","b":""}. Text that is not a
                // JSON array gets a null reply.
                val values = HashMap<String, String>()
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    val value = JsSpUtil.getInstance().getString(key, "")
                    if (value != null) {
                        values[key] = value
                    }
                    i++
                }
                function.onCallBack(JSONObject(values).toString())
                values.clear()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            function.onCallBack(null)
        }
    }

    /**
     * 设置本地缓存值 - 批量
     */
    private fun setLocalStorageItem(
        context: Context,
        data: String?,
        function: CallBackFunction
    ) {
        try {
            // Writes every key of a JSON object; getString stores non-string values as text, so
            // {"n":1} stores "1".
            val jsonObject = JSONObject(data)
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // If parsing fails partway, keys already written stay written.
                JsSpUtil.getInstance().put(key, jsonObject.getString(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        function.onCallBack(null)
    }

    /**
     * 删除本地缓存值 - 批量
     */
    private fun delLocalStorageItem(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        try {
            val jsonArray = JSONArray(data)
            // An empty array removes everything, the same as clearLocalStorage; otherwise only the
            // listed keys are removed.
            if (jsonArray.length() == 0) {
                JsSpUtil.getInstance().clear()
            } else {
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    JsSpUtil.getInstance().remove(key)
                    i++
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        function.onCallBack(null)
    }

    /**
     * 清除本地缓存值
     */
    private fun clearLocalStorage(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        JsSpUtil.getInstance().clear()
        function.onCallBack(null)
    }

    /**
     * 获取内存缓存值
     */
    private fun getSessionStorageItem(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        if (TextUtils.isEmpty(data)) {
            function.onCallBack(null)
            return
        }
        // Session values live in the in-memory map from LocalValue.getUrlMap() and are shared with
        // any other code using that map; they are not written to preferences here.
        if (LocalValue.getUrlMap().containsKey(data)) {
            function.onCallBack(LocalValue.getUrlMap()[data])
        } else {
            function.onCallBack(null)
        }
    }

    /**
     * 获取内存缓存值 - 批量
     */
    private fun getSessionStorageItems(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        try {
            val jsonArray = JSONArray(data)
            // "[]" returns the whole session map as one object.
            if (jsonArray.length() == 0) {
                function.onCallBack(JSONObject(LocalValue.getUrlMap()).toString())
            } else {
                // Unlike getLocalStorageItems, keys that are not in the map are left out of the
                // reply instead of mapped to "".
                val map = HashMap<String, String?>()
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    if (LocalValue.getUrlMap().containsKey(key)) {
                        map[key] = LocalValue.getUrlMap()[key]
                    }
                    i++
                }
                function.onCallBack(JSONObject(map).toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        function.onCallBack(null)
    }

    /**
     * 设置内存缓存值 - 批量
     */
    private fun setSessionStorageItem(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        try {
            val jsonObject = JSONObject(data)
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Values are stored as text, the same way as setLocalStorageItem.
                LocalValue.getUrlMap()[key] = jsonObject.getString(key)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        function.onCallBack(null)
    }

    /**
     * 删除内存缓存值 - 批量
     */
    private fun delSessionStorageItem(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        try {
            val jsonArray = JSONArray(data)
            if (jsonArray.length() == 0) {
                // An empty array clears the whole session map; otherwise only the listed keys are
                // removed.
                LocalValue.getUrlMap().clear()
            } else {
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    LocalValue.getUrlMap().remove(key)
                    i++
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        function.onCallBack(null)
    }

    /**
     * 清除内存缓存值
     */
    private fun clearSessionStorage(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        LocalValue.getUrlMap().clear()
        function.onCallBack(null)
    }

    /**
     * 自定义右侧按钮,仅支持文字
     */
    private fun setTitleBarRightButton(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        // Only a WebViewActivity host has a title bar to update; the page gets an empty reply
        // either way.
        if (mActivity is WebViewActivity) {
            val activity = mActivity as WebViewActivity
            activity.setTitleRight(data)
        }
        function.onCallBack("")
    }

    /**
     * 获取状态栏的高度
     */
    private fun getStatusBarHeight(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        // Converts the pixel height to dp, so 72 px at density 3.0 is sent as "24.0".
        val statusBarHeight =
            (Util.getStatusBarHeight(context) / context.resources.displayMetrics.density).toString()
        function.onCallBack(statusBarHeight)
    }

    /**
     * 设置状态栏字体颜色
     */
    private fun statusBarDartFont(
        context: Context,
        data: String,
        function: CallBackFunction
    ) {
        if (mActivity is WebViewActivity) {
            val activity = mActivity as WebViewActivity
            // Only "1" selects dark status bar text; any other value selects light text. The reply
            // "1" means applied and "0" means the host is not a WebViewActivity.
            ImmersionBar.with(activity).statusBarDarkFont(TextUtils.equals(data, "1")).init()
            function.onCallBack("1")
        } else {
            function.onCallBack("0")
        }
    }

    //标题隐藏
    private fun hintTitle(context: Context, data: String, function: CallBackFunction) {
        // Replies "1" if the title was hidden and "0" if the host has no such title.
        if (mActivity is WebViewActivity) {
            (mActivity as WebViewActivity).hintTitle()
            function.onCallBack("1")
        } else {
            function.onCallBack("0")
        }
    }

    /**
     * 使用注册handler
     */
    private fun register(webView: BridgeWebView?, method: String) {
        // The handler is built once, so its captured webView is the one from the first register
        // call.
        if (bridgeHandler == null) {
            bridgeHandler = object : BridgeHandler {
                override fun handler(method: String?, data: String?, function: CallBackFunction) {
                    // Logs a timestamp, the data and the JS name for every bridge call.
                    Timber.i(System.currentTimeMillis().toString() + "data:" + data + " method:" + method)
                    // After onDestroy nulls mActivity, incoming calls are dropped without any
                    // reply.
                    if (webView != null && mActivity != null) {
                        val result =
                            reflectMethod(mActivity!!, method, arrayOf(mActivity, data, function))
                        // The reflected handlers return nothing, so the result is non-null only
                        // when reflectMethod turns a thrown exception into text; the page then
                        // receives that text.
                        if (result != null) function.onCallBack(result.toString())
                    }
                }
            }
        }
        // The same handler is registered under each name, and the name it receives decides which
        // method runs.
        webView!!.registerHandler(method, bridgeHandler)
    }

    /**
     * 反射调用
     *
     * @param methodName
     * @param args
     */
    private fun reflectMethod(
        context: Context,
        methodName: String?,
        args: Array<Any?>
    ): Any? {
        //在本类中查找同名方法
        val method = WebBridgeUtil::class.java.declaredMethods
        // Matching is by name only and the first declared method with that name wins, so each
        // JS-visible name must stay unique among this class's methods.
        for (item in method) {
            if (methodName == item.name) {
                try {
                    // If the handler throws, the exception arrives wrapped in
                    // InvocationTargetException, and the text of the original exception is
                    // returned for the page.
                    return item.invoke(this, *args)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                    // The page still gets an answer when the method throws.
                    return e.targetException.toString()
                }
                // Reached only after an IllegalAccessException; the search stops at the first name
                // match.
                break
            }
        }
        // Also returned when no method has the requested name, so an unknown JS name gets no
        // reply.
        return null
    }

    /**
     * 注册js-x方法
     *
     * @param webview
     * @param activity
     */
    fun registerHandler(activity: FragmentActivity?, webview: BridgeWebView?) {
        // Must be called before the page makes any bridge call; it sets the state every handler
        // depends on, and the activity must not be null.
        mWebView = webview
        mActivity = activity
        payUtil = PayUtils(activity!!)
        // Each string must match the name of a method in this class exactly, since dispatch goes
        // by reflection; renaming a method silently breaks the JS call that uses it.
        register(webview, "openUrl")
        register(webview, "openActivity")
        register(webview, "openActivityWithParams")
        register(webview, "closePage")
        register(webview, "openQQGroup")
        register(webview, "request")
        register(webview, "openExternalUrl")
        register(webview, "getAppVersion")
        register(webview, "setWebViewHeight")
        register(webview, "getAppConfig")
        register(webview, "sendReportData")
        register(webview, "alert")
        register(webview, "currentLoginState")
        register(webview, "copyText")
        register(webview, "showToast")
        register(webview, "refreshUserInfo")
        register(webview, "sendSms")
        register(webview, "getUserInfo")
        register(webview, "getDeviceData")

        register(webview, "getLocalStorageItem")
        register(webview, "setLocalStorageItem")
        register(webview, "delLocalStorageItem")
        register(webview, "getLocalStorageItems")
        register(webview, "clearLocalStorage")
        register(webview, "getSessionStorageItem")
        register(webview, "setSessionStorageItem")
        register(webview, "delSessionStorageItem")
        register(webview, "getSessionStorageItems")
        register(webview, "clearSessionStorage")

        register(webview, "setTitleBarRightButton")

        register(webview, "getStatusBarHeight")
        register(webview, "statusBarDartFont")
        register(webview, "hintTitle")
        // pay, vipProductList and isVip are network or account calls and are resolved the same way
        // as the others.
        register(webview, "pay") //购买
        register(webview, "vipProductList")
        register(webview, "isVip")
    }

    /**
     * 设置PostImage监听器
     */
    fun setPostImageListener(postImageListener: PostImageListener?) {
        // Replaces any earlier listener; onDestroy drops the reference.
        this.postImageListener = postImageListener
    }

    /**
     * 查询支付结果
     *
     * @param payment
     * @param orderId
     * @param function
     */
    protected fun payCallback(payment: Int, orderId: Int, function: CallBackFunction) {
        // Stops querying, and also stops any pending retry chain, once the host activity is gone
        // or finishing.
        if (mActivity == null || mActivity!!.isFinishing) return
        // Any payment type other than the WeChat one is queried through the Alipay endpoint.
        val paySubject = if (payment == PayUtils.getTypeWechat()) {
            HttpManager.getInstance().orderWechatCallback(orderId)
        } else {
            HttpManager.getInstance().orderAlipayCallback(orderId)
        }
        paySubject.compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<PayCallbackEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDispose(d)
                }

                override fun onNext(orderEntityHttpResponse: PayCallbackEntity) {
                    // An empty VIP expiry in the order result counts as not paid, so the page gets
                    // "-1".
                    if (orderEntityHttpResponse.vip_expired_at.isEmpty()) {
                        function.onCallBack("-1")
                    } else {
                        // After a confirmed payment the local user data is refreshed, and the page
                        // gets "0" whether the refresh succeeds or fails.
                        UserUtil.refreshUserData(
                            { function.onCallBack("0") }, {
                                //ignore
                                function.onCallBack("0")
                            })
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is ApiException) {
                        val apiException = e
                        // Only an ApiException with code 3 and ex_code 2 is retried; any other
                        // error ends with "-1" at once.
                        if (apiException.code == 3) {
                            val errorEntity = apiException.errorEntity
                            if (errorEntity != null && errorEntity.ex_code == 2) {
                                // With the counter reset to 0 by pay, a result that is not ready
                                // yet is asked for again 2 s later up to three times. The first
                                // query plus three retries makes four in total, and the fourth
                                // such failure, with the counter at 3, ends with "-1".
                                if (requestPayCallBackNumber < 3) {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        { payCallback(payment, orderId, function) }, 2000
                                    )
                                    // Incremented right after scheduling, before the delayed query
                                    // runs.
                                    requestPayCallBackNumber++
                                    return
                                }
                                super.onError(e)
                                function.onCallBack("-1")
                                return
                            }
                        }
                    }
                    super.onError(e)
                    function.onCallBack("-1")
                }
            })
    }


    /**
     * 支付
     */
    private fun pay(context: Context, pram: String, function: CallBackFunction) {
        // Empty input gets a toast and no reply to the page.
        if (pram.isEmpty()) {
            ToastUtil.show("参数不可为空")
            return
        }
        // Expects {"product_id":int,"payment":int}; a missing field throws, and the page receives
        // the exception text through reflectMethod.
        val jsonObject = JSONObject(pram)
        val productId = jsonObject.getInt("product_id")
        val payment = jsonObject.getInt("payment")
        HttpManager.getInstance()
            .createOrder(productId, payment)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<OrderEntity>() {
                override fun onSubscribe(dispose: Disposable) {
                    addDispose(dispose)
                }

                // The order exists on the server at this point; payment itself happens in the
                // external pay flow started at the end of this method.
                override fun onNext(orderEntity: OrderEntity) {
                    //数据上报
                    DataReportUtil.reportEvent("app_pay_to_pay", "", payment.toString())
                    // Only one listener per instance stays registered, so a second pay call
                    // replaces the callback of the first.
                    if (payResultListener != null) {
                        PayListenerUtils.getInstance().removeListener(payResultListener!!)
                    }
                    payResultListener = object : PayResultListener {
                        override fun onCancel() {
                            function.onCallBack("-1")
                        }

                        // Success reported by the pay flow is checked against the server before
                        // the page hears "0".
                        override fun onSuccess() {
                            DataReportUtil.reportEvent("app_pay_success", "", payment.toString())
                            // Each new payment starts the retry count from zero.
                            requestPayCallBackNumber = 0
                            payCallback(payment, orderEntity.order_id, function)
                        }

                        override fun onFail() {
                            function.onCallBack("-1")
                        }
                    }

                    // Registered before the pay flow starts, so an immediate result is not missed.
                    PayListenerUtils.getInstance().addListener(payResultListener!!)
                    payUtil?.onPayResult(payment, orderEntity.sign_params)
                }

                // A failed order request replies "-1", the same as a cancelled or failed payment.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    function.onCallBack("-1")
                }
            })
    }

    /**
     * 支付结果查询的重试次数
     */
    private var requestPayCallBackNumber = 0

    /**
     * VIP列表
     *
     * @param context
     * @param pram
     * @param function
     */
    private fun vipProductList(
        context: Context,
        pram: String,
        function: CallBackFunction
    ) {
        HttpManager.getInstance()
            .vipProducts
            .compose(RxUtils.applySchedulers<ResponseBody>())
            .subscribe(object : HttpSubscriber<ResponseBody>() {
                override fun onSubscribe(dispose: Disposable) {
                    addDispose(dispose)
                }

                // The response body is passed on unparsed; on error the page gets an empty string.
                override fun onNext(responseBody: ResponseBody) {
                    val jsonString = responseBody.string()
                    function.onCallBack(jsonString)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    function.onCallBack("")
                }
            })
    }

    private fun isVip(context: Context, pram: String, function: CallBackFunction) {
        // putOpt skips null values, so a key with no value is left out of the object rather than
        // sent as null.
        val jsonObject = JSONObject()
        // is_vip is sent as the text "true" or "false", not as a JSON boolean.
        jsonObject.putOpt("is_vip", UserUtil.isVip().toString())
        jsonObject.putOpt("vip_expired_at", UserUtil.getVipExpiredAt())
        jsonObject.putOpt("is_super_vip", UserUtil.getSuperVipState())
        jsonObject.putOpt("is_check", LocalValue.isCheck)
        function.onCallBack(jsonObject.toString())
    }

    fun setPostImageListener(
        postImageListener: PostImageListener,
        function: () -> Unit
    ) {

    }

    /**
     * 网络请求类
     *
     * @param data
     * @param function
     */
    private fun request(context: Context, data: String, function: CallBackFunction) {
        // Expects {"url":...,"method":...,"data":{...},"headers":{...}}; data and headers are
        // optional.
        try {
            val jsonObject = JSONObject(data)
            val url = jsonObject.optString("url")
            val method = jsonObject.optString("method")
            val pram = jsonObject.optJSONObject("data")
            val header = jsonObject.optJSONObject("headers")
            // An empty method returns without replying to the page.
            if (Util.isEmpty(method)) return
            // Each parameter and header value is sent as text, so {"page":2} becomes "2".
            val params: MutableMap<String, String> = HashMap()
            if (pram != null) {
                val iterator = pram.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    params[key] = pram.getString(key)
                }
            }
            val headers: MutableMap<String, String> = HashMap()
            if (header != null) {
                val iterator = header.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    headers[key] = header.getString(key)
                }
            }
            var result: Observable<ResponseBody>? = null
            // Only get, post and put are handled; any other method gets the error message below.
            if (Util.isMethod("get", method)) {
                result = HttpManager.getInstance().get(url, params, headers)
            } else if (Util.isMethod("post", method)) {
                result = HttpManager.getInstance().post(url, params, headers)
            } else if (Util.isMethod("put", method)) {
                result = HttpManager.getInstance().put(url, params, headers)
            }
            // The subscription is added to the composite, so onDestroy cancels a request that is
            // still running.
            if (result != null) {
                result.compose(RxUtils.applySchedulers())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onSubscribe(d: Disposable) {
                            addDispose(d)
                        }

                        override fun onNext(responseBody: ResponseBody) {
                            try {
                                function.onCallBack(responseBody.string())
                            } catch (e: IOException) {
                                e.printStackTrace()
                                function.onCallBack(e.message)
                            }
                        }

                        override fun onError(e: Throwable) {
                            // For an HTTP error status the server's error body is forwarded, so
                            // the page can read the server's error payload as it would a normal
                            // reply.
                            if (e is HttpException) {
                                val body = e.response()?.errorBody()
                                if (body != null) {
                                    try {
                                        function.onCallBack(body.string())
                                        return
                                    } catch (e1: IOException) {
                                        e1.printStackTrace()
                                    }
                                }
                            }
                            // Network failures, or an error body that cannot be read, reply with
                            // the exception message, which may be null.
                            function.onCallBack(e.message)
                        }

                        override fun onComplete() {}
                    })
            } else {
                // Reply sent when the method is none of get, post or put.
                function.onCallBack("请求方式错误,请输入 get or post or put 请求")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
