/*
 * Provides two RxJava ObservableTransformers meant for compose. One runs the upstream work on the
 * io scheduler and delivers results on the Android main thread. The other turns a stream of
 * BaseResponse into its payload, or into an ApiException error when the response reports failure.
 */
package com.brivono.palm.util

import com.brivono.palm.entity.ApiException
import com.brivono.palm.entity.BaseResponse
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxUtils {

    /**
     * 线程调度
     */
    fun <T> applySchedulers(): ObservableTransformer<T, T> {
        // subscribeOn(io) moves the upstream subscription, such as a network call, off the main
        // thread, and observeOn(main) delivers onNext and onError on the main thread so
        // subscribers can touch views.
        return ObservableTransformer { observable ->
            observable.subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * 解包 BaseResponse<T>，失败时发出 ApiException
     */
    fun <T> unwrapResponse(): ObservableTransformer<BaseResponse<T>, T> {
        return ObservableTransformer { observable ->
            observable.flatMap { result ->
                if (result.success()) {
                    // If a successful response has null data, the !! throws inside flatMap, and
                    // RxJava passes that exception downstream as onError instead of an
                    // ApiException.
                    Observable.just(result.data!!)
                } else {
                    // The error carries the response's error and code and ends the stream, so no
                    // later items are delivered.
                    Observable.error(ApiException(result.error, result.code))
                }
            }
        }
    }
}
