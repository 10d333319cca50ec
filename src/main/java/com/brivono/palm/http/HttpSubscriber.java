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
        if (!ResponseErrorUtil.Companion.getErrorMessage(e).equals("")) {
            ToastUtil.Companion.showToast(ResponseErrorUtil.Companion.getErrorMessage(e));
        }
    }
}
