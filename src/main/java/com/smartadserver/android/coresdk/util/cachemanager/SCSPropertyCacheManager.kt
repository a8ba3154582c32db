package com.smartadserver.android.coresdk.util.cachemanager

/**
 * Manager for CoreSdk user preferences
 */
interface SCSPropertyCacheManager {

    /**
     * Get a string value from user preferences, or return the [fallback] value if it is not present
     */
    fun getString( key:String, fallback:String?):String?

    /**
     * Set a string value in user preferences
     */
    fun setString(key:String, value:String?)
}
