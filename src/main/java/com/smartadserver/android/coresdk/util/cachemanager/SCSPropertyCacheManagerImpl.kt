/*
 * Reads and writes string values in the app's default SharedPreferences, fetched from the held
 * context on every call, so both methods always share one store.
 */
package com.smartadserver.android.coresdk.util.cachemanager

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/**
 * [SCSPropertyCacheManager] implementation using default [SharedPreferences] instance.
 */
class SCSPropertyCacheManagerImpl ( private val context:Context ):SCSPropertyCacheManager{

    override fun getString(key: String, fallback: String?): String? {
        // Returns fallback when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, fallback)
    }

    override fun setString(key: String, value: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, value)
        // apply() updates memory at once and writes to disk in the background, reporting no
        // failure.
        editor.apply()
    }
}
