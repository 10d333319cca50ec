/*
 * Base class for screen view models. It holds the paging state and an errorMessage LiveData. It
 * also keeps a CompositeDisposable, created on first use, that subclasses add their Rx
 * subscriptions to and that is disposed when the ViewModel is cleared. Finally, it provides a
 * coroutine launcher on viewModelScope that catches exceptions.
 */
package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Description: 所有ViewModel的父类
 */
open class BaseViewModel : ViewModel() {

    //页码
    var pageIndex = 1

    //是否还有更多
    var hasMore = true
        set(value) {
            field = value
        }

    private var disposables: CompositeDisposable? = null

    //存储网络请求错误信息
    val errorMessage = MutableLiveData<String>()

    override fun onCleared() {
        super.onCleared()
        disposables?.dispose()
    }

    fun addDisposable(disposable: Disposable?) {
        if (disposables == null) {
            disposables = CompositeDisposable()
        }
        // A null disposable fails the !! check and throws NullPointerException.
        disposables!!.add(disposable!!)
    }

    fun launchUI(
        block: suspend CoroutineScope.() -> Unit,
        error: () -> Unit
    ): Job = viewModelScope.launch {
        // A failure in block is printed and passed to error() instead of propagating to
        // viewModelScope.
        try {
            block()
        } catch (e: Exception) {
            //捕获协程块中异常
            e.printStackTrace()
            error()
        }
    }

    /**
     * loadMore 是否是加载更多
     * return false 表示没有更多可加载
     */
    fun advancePage(loadMore: Boolean): Boolean {
        // Example: with pageIndex 3 and hasMore true, a load-more call moves to page 4, while a
        // refresh resets to page 1 and re-enables hasMore. Nothing here sets hasMore to false, so
        // callers must do that to stop paging.
        if (loadMore) {
            if (!hasMore) {
                return false
            }
            pageIndex++
        } else {
            pageIndex = 1
            hasMore = true
        }
        return true
    }
}
