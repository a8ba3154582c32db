package com.smartadserver.android.coresdk.util

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/**
 * A helper class for common URL operations.
 */
internal object SCSUrlUtil {

    /**
     * Encode a url parameter converting all unsafe character into the % escaped format.
     * Note that a space is replaced by %20 and not the "+" character computed by the java function.
     *
     * @param parameter the url param to be encoded (non null)
     * @return the encoded string, or the initial string in the case of an error occured during the encoding.
     */
    @JvmStatic
    fun urlEncode(parameter: String): String {
        return try {
            // URLEncoder turns a space into "+", and a literal "+" in the input is already encoded
            // as %2B, so this replace affects only spaces: "a b+c" gives "a%20b%2Bc".
            URLEncoder.encode(parameter, "UTF-8").replace("+", "%20")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // Returns the raw parameter unencoded when the encoding is rejected.
            parameter
        }
    }

    /**
     * Returns the base url from an url string.
     *
     * @param urlString the url from which the base url string must be extracted
     * @return The base of URL in string format
     */
    @JvmStatic
    fun getBaseUrlFromUrlString(urlString: String?): String? {
        return try {
            val url = URL(urlString)
            (url.protocol + "://" + url.host + (if (url.port != -1) ":" + url.port else "")
                    + url.path.substring(0, url.path.lastIndexOf("/") + 1))
        } catch (e: MalformedURLException) {
            // the given url string is malformed
            null
        }
    }

    /**
     * Get an url-format string from a parameters Map.
     * The order of parameters is said to be undefined (ie. implementation depends).
     *
     * @param parameters The map that contains parameters
     * @return url parameters in the corresponding string representation.
     */
    @JvmStatic
    fun getQueryStringFromParametersMap(parameters: Map<String, String?>): String {
        val stringBuilder = StringBuilder()
        val it: Iterator<*> = parameters.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next() as Map.Entry<*, *>
            val key = entry.key as String
            // Entries with a null value are skipped entirely. Keys are appended as given, and only
            // values are encoded: {a="x y", b=null} gives "a=x%20y".
            val value = entry.value as String?
            if (value != null) {
                // prepend the connector
                if (stringBuilder.isNotEmpty()) {
                    // The separator is added only between emitted pairs, so skipped null values
                    // leave no stray "&".
                    stringBuilder.append("&")
                }

                // build the parameter key/value pair string
                stringBuilder.append(key + "=" + urlEncode(value))
            }
        }
        return stringBuilder.toString()
    }

    /**
     * Replace macro in the given [url] using the given map of [macros].
     *
     * This function will replace all occurrence of any macro key in the [url] by the associated value in [macros]
     *
     * @param url the string input on which the [macros] have to be replaced
     * @param macros the map used to replace the macro placeholder by the right value (key: macro, value: string that replace the macro)
     *
     * @return the string with the macros replaced, or the initial input string.
     */
    @JvmStatic
    fun replaceMacroInUrl(url: String, macros: Map<String, String>): String {
        // An empty map returns the input unchanged.
        if (macros.isEmpty()) {
            return url
        }
        val iterator: Iterator<*> = macros.entries.iterator()
        var convertedUrl = url
        while (iterator.hasNext()) {
            val entry = iterator.next() as Map.Entry<*, *>
            // Keys are matched inside square brackets and replaced literally: {W="300"} turns
            // "w=[W]" into "w=300". Replacement follows map iteration order, so a value that
            // contains another bracketed key may be replaced again.
            val key = "[" + entry.key + "]"
            val value = entry.value as String
            convertedUrl = convertedUrl.replace(key, value)
        }
        return convertedUrl
    }
}
