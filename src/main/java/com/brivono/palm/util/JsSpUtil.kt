/*
 * Wraps one SharedPreferences file as a process-wide singleton that getInstance builds lazily from
 * App.context on its first call. Every write goes through edit() and apply(), so later reads see
 * the change at once while the disk write runs in the background.
 */
package com.brivono.palm.util

import android.content.Context
import android.content.SharedPreferences
import com.brivono.palm.app.App

/**
 * The web pages' local storage (the JS bridge's *LocalStorage* handlers), kept in the
 * SharedPreferences file "js_storage".
 */
class JsSpUtil private constructor(private val sp: SharedPreferences) {

    val all: Map<String, *>
        get() = sp.all

    fun getString(key: String?, defValue: String?): String? = sp.getString(key, defValue)

    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    fun clear() {
        sp.edit().clear().apply()
    }

    companion object {
        private var instance: JsSpUtil? = null

        @Synchronized
        fun getInstance(): JsSpUtil {
            if (instance == null) {
                instance = JsSpUtil(App.context.getSharedPreferences("js_storage", Context.MODE_PRIVATE))
            }
            // The branch above assigns instance when it is null, and only this method writes it,
            // so the !! cannot fail here.
            return instance!!
        }
    }
}
