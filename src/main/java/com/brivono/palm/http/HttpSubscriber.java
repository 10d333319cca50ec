/*
 * Base RxJava observer for HTTP calls: subclasses supply onSubscribe and onNext, completion does
 * nothing, and errors are printed and then toasted when their message is non-empty.
 */
package com.brivono.palm.http;

import com.brivono.palm.util.ToastUtil;

import io.reactivex.Observer;

public abstract class HttpSubscriber<T> implements Observer<T> {
    public HttpSubscriber() {
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        // An empty message from ResponseErrorUtil suppresses the toast; the message is worked out
        // twice, once for the test and once for display.
        if (!ResponseErrorUtil.INSTANCE.getErrorMessage(e).equals("")) {
            ToastUtil.INSTANCE.show(ResponseErrorUtil.INSTANCE.getErrorMessage(e));
        }
    }
}
