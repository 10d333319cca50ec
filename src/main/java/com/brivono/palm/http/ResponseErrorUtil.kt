/*
 * Turns a request failure into a short Chinese message for the user: no network, timeout, HTTP
 * status text, parse error, or the server's own message from an ApiException; any other throwable
 * yields an empty string.
 */
package com.brivono.palm.http

import android.net.ParseException
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.brivono.palm.entity.ApiException
import org.json.JSONException
import retrofit2.HttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 网络请求错误处理类
 */
object ResponseErrorUtil {
    private fun httpErrorMessage(e: HttpException): String {
        return when {
            e.code() == 500 -> {
                "服务器发生错误"
            }
            e.code() == 404 -> {
                "请求地址不存在"
            }
            e.code() == 403 -> {
                "请求被服务器拒绝"
            }
            e.code() == 307 -> {
                "请求被重定向到其他页面"
            }
            else -> {
                // Status codes without a fixed text fall back to the reason phrase of the HTTP
                // response.
                e.message()
            }
        }
    }

    /**
     * @return 错误信息
     */
    fun getErrorMessage(t: Throwable): String {
        return when (t) {
            is UnknownHostException -> {
                "网络不可用"
            }
            is SocketTimeoutException -> {
                "请求网络超时"
            }
            is HttpException -> {
                httpErrorMessage(t)
            }
            is JsonParseException, is ParseException, is JSONException, is JsonIOException -> {
                "数据解析错误"
            }
            is ApiException -> {
                // Assumes errorEntity and its message are present; a null here throws
                // NullPointerException.
                t.errorEntity?.getMessage()!!
            }
            else -> {
                ""
            }
        }
    }
}
