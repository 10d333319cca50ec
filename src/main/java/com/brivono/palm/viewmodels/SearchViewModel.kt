/*
 * Backs a search screen: searchByPhone runs a network lookup and posts the result to searchResult,
 * or its error message to errorMessage, while the other methods keep a locally stored search
 * history in the history LiveData. Each history write (delete, insert, update) runs in
 * viewModelScope and is followed by loadHistory, so observers of history get the reloaded table
 * after every change.
 */
package com.brivono.palm.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brivono.palm.db.DBManager
import com.brivono.palm.db.table.SearchHistory
import com.brivono.palm.entity.SearchResultEntity
import com.brivono.palm.http.HttpManager
import com.brivono.palm.http.HttpSubscriber
import com.brivono.palm.util.RxUtils
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch

class SearchViewModel : BaseViewModel() {

    val history = MutableLiveData<List<SearchHistory>>()
    val searchResult = MutableLiveData<SearchResultEntity>()

    fun clearHistory() {
        viewModelScope.launch {
            // The delete finishes before loadHistory is called, so the reload reads the emptied
            // table and history becomes an empty list.
            DBManager.getDB().searchDao.deleteAllHistory()
            loadHistory()
        }
    }

    fun searchByPhone(phone: String) {
        HttpManager.getInstance()
            .searchFriend(phone)
            .compose(RxUtils.unwrapResponse())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<SearchResultEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: SearchResultEntity) {
                    searchResult.value = t
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    errorMessage.value = e.message
                }
            })
    }

    fun loadHistory() {
        viewModelScope.launch {
            history.value = DBManager.getDB().searchDao.findAllHistory()
        }
    }

    /**
     * createTime is stamped when this method is called, not when the insert runs. loadHistory
     * launches its own coroutine, so onDone can run before history holds the reloaded list.
     */
    fun saveHistory(content: String, onDone: (() -> Unit)? = null) {
        val info =SearchHistory().apply {
            this.content=content
            this.createTime=System.currentTimeMillis()
        }
        viewModelScope.launch {
            DBManager.getDB().searchDao.insertHistory(info)
            loadHistory()
            onDone?.invoke()
        }
    }

    fun updateHistory(info: SearchHistory, onDone: (() -> Unit)? = null) {
        // The caller's object is changed at once, before the update runs and whatever its outcome.
        info.createTime = System.currentTimeMillis()
        viewModelScope.launch {
            DBManager.getDB().searchDao.updateHistory(info)
            loadHistory()
            onDone?.invoke()
        }
    }
}
