/*
 * Adds the session token header when a user is logged in, then merges the common parameters from
 * RequestParamsUtil into the request before passing it on. Form-encoded requests get the merged
 * parameters back as a rebuilt form body; every other request gets them in the URL query.
 * HttpManager installs it first in both its main client and its refresh client, so later
 * interceptors see the completed request.
 */
package com.brivono.palm.http

import android.text.TextUtils
import com.brivono.palm.app.App
import com.brivono.palm.config.UserUtil
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

class ParamsInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder: Request.Builder = request.newBuilder()
        //设置token头
        if (UserUtil.isLoggedIn()) {
            requestBuilder.header(
                "token",
                UserUtil.token
            )
        }
        val requestSource = requestBuilder.build()
        val newRequest: Request = if (RequestParamsUtil.isFormUrlEncoded(requestSource)) {
            val formBuilder = FormBody.Builder()
            val params: Map<String, String> = RequestParamsUtil.parseQueryString(
                RequestParamsUtil.decodeBody(
                    requestSource.body()
                )
            )
            val allParams: Map<String, String> = RequestParamsUtil.addCommonParams(App.context, params)
            for ((key, value) in allParams) {
                formBuilder.add(key, value)
            }
            val finalRequestBody = formBuilder.build()
            // POST stays POST; any other form-encoded method is sent as PUT. Each + in the
            // serialized body becomes %2B so that form decoding on the server does not read it as
            // a space.
            if (TextUtils.equals(request.method(), "POST")) {
                requestBuilder.post(
                    RequestBody.create(
                        finalRequestBody.contentType(),
                        RequestParamsUtil.decodeBody(finalRequestBody).replace("+", "%2B")
                    )
                ).build()
            } else {
                requestBuilder.put(
                    RequestBody.create(
                        finalRequestBody.contentType(),
                        RequestParamsUtil.decodeBody(finalRequestBody).replace("+", "%2B")
                    )
                ).build()
            }
        } else {
            val httpUrl: HttpUrl = requestSource.url()
            val urlBuilder = httpUrl.newBuilder()
            val params: Map<String, String?> = RequestParamsUtil.urlToParamMap(httpUrl)
            val allParams: Map<String, String?> = RequestParamsUtil.addCommonParams(App.context, params)
            RequestParamsUtil.applyParams(urlBuilder, requestBuilder, allParams)
        }
        return chain.proceed(newRequest)
    }

}
