/*
 * Stores key-value settings through one Tray AppPreferences instance behind static put, get and
 * remove calls. init records the application context. The first access of any put, get or remove
 * builds the store from that context and reuses it afterwards. Getters without a default return
 * "", false, 0, 0L or 0f for a missing key, and the OrDefault variants take a caller-chosen
 * fallback.
 */
package com.brivono.palm.util

import android.content.Context
import net.grandcentrix.tray.AppPreferences

object SpUtil {

    /**
     * Null until the preferences getter first builds it, then reused for the lifetime of the
     * process.
     */
    private var prefs: AppPreferences? = null
    /**
     * Holds only the application context, so no Activity is retained. init must run before any get
     * or put, otherwise they throw.
     */
    private var appContext: Context? = null

    /**
     * Calling init again replaces the context but does not rebuild a store that has already been
     * created.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * The second null check inside the class-level lock means that concurrent first callers create
     * only one AppPreferences.
     */
    private val preferences: AppPreferences
        get() {
            if (appContext == null) {
                throw RuntimeException("Please initialize Context")
            }
            if (prefs == null) {
                synchronized(AppPreferences::class.java) {
                    if (prefs == null) {
                        prefs = AppPreferences(appContext!!)
                    }
                }
            }
            return prefs!!
        }

    fun putString(key: String, value: String) {
        preferences.put(key, value)
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.put(key, value)
    }

    fun putFloat(key: String, value: Float) {
        preferences.put(key, value)
    }

    fun putInt(key: String, value: Int) {
        preferences.put(key, value)
    }

    fun putLong(key: String, value: Long) {
        preferences.put(key, value)
    }


    fun getString(key: String): String {
        // A missing key returns "", so callers cannot tell a missing key from a stored empty
        // string.
        return preferences.getString(key, "")!!
    }

    fun getBoolean(key: String): Boolean {
        // A missing key returns false; use getBooleanOrDefault when a different fallback is
        // needed.
        return preferences.getBoolean(key, false)
    }


    fun getInt(key: String): Int {
        // Delegates with 0 as the fallback for a missing key.
        return getIntOrDefault(key, 0)
    }

    fun getIntOrDefault(key: String, defValue: Int): Int {
        return preferences.getInt(key, defValue)
    }

    fun getLong(key: String): Long {
        return preferences.getLong(key, 0L)
    }

    fun getFloat(key: String): Float {
        return preferences.getFloat(key, 0f)
    }

    fun remove(key: String) {
        preferences.remove(key)
    }

    fun getBooleanOrDefault(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }
}
