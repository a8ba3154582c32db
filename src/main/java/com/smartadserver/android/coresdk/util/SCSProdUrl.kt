package com.smartadserver.android.coresdk.util

/**
 * Class representing configuration for an url that may have a dev version and a prod version. In regard of the framework configuration, either url is returned.
 *
 * @param prodUrl            The prod url
 * @param devUrl             The url for the dev configuration
 * @param isDebugFramework Whether the framework is in DEBUG mode
 */
internal class SCSProdUrl(private val prodUrl: String, private val devUrl: String?, private val isDebugFramework: Boolean) {

    /**
     * Returns the url taking the debug flag into account. If the framework is not in DEBUG mode or no dev url is set, the prod url is returned.
     * Otherwise a timestamp is appended at the end of the dev url.
     *
     * @return The url depending of the debug mode.
     */
    val url: String
        get() = if (isDebugFramework && null != devUrl) {
            "$devUrl?${System.currentTimeMillis()}"
        } else prodUrl

    /**
     * Returns true if passed url correspond to stored prod or dev url
     *
     * @param url The url to be checked
     * @return Whether passed url correspond to stored prod or dev url
     */
    fun containsUrl(url: String): Boolean {
        // The prod url must match exactly, but the dev url is matched as a prefix because the url
        // getter appends "?<timestamp>", e.g. "d" becomes "d?123".
        return prodUrl == url || null != devUrl && url.startsWith(devUrl!!)
    }

}
