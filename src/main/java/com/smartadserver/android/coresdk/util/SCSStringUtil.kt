package com.smartadserver.android.coresdk.util

/**
 * A simple util class to apply transformations to Strings.
 */
internal object SCSStringUtil {
    /**
     * Adding a backslash to escape all single quotes in the string that are not already escaped.
     *
     * @param stringToEscape The string on which the method is applied
     * @return the new escaped string
     */
    @JvmStatic
    fun escapeUnescapedSingleQuotes(stringToEscape: String): String {
        // The lookbehind skips quotes already preceded by a backslash: "it's" becomes "it\'s",
        // while "it\'s" is left unchanged.
        return stringToEscape.replace("(?<!\\\\)'".toRegex(), "\\\\'")
    }
}
