package com.smartadserver.android.showcase.qrcode

import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import androidx.fragment.app.Fragment
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.showcase.model.ShowcasePlacement
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility class which allows to start a QrCode Scanner and retrieve scanning result in a fragment caller's listener.
 * [scannerListener] will be called with the decoded result in an `onActivityResult` call
 */
class QrCodeManager(
    private val callingFragment: Fragment,
    private val scannerListener: (ScannerResult) -> Unit) {

    sealed class ScannerResult {
        /**
         * The title is the human-readable label for each kind of content; it is not a JSON key.
         */
        enum class ContentType(var title: String) {
            Placement("Placement"),
            BaseUrl("Base URL"),
            ConsentString("Consent String");
        }
        data class UrlSuccess(val url: String?) : ScannerResult()
        data class PlacementSuccess(
            val placement: ShowcasePlacement?,
            val baseUrlString: String?,
            val consentString: String?) : ScannerResult()
        data class Error(val description: String) : ScannerResult()
    }

    companion object {
        const val REQUEST_CODE_SCANNER = 3
    }

    fun startActivity(placement: ShowcasePlacement?, customBaseUrlString: String?, customConsentString: String?) {
        // A null placement still gives an empty object, so a lone base URL or consent string can
        // be encoded on its own.
        val contentJSONObject =  placement?.toJSONObject() ?: JSONObject()
        if (!customBaseUrlString.isNullOrBlank()) {
            contentJSONObject.put("customBaseUrl", customBaseUrlString)
        }
        if (!customConsentString.isNullOrBlank()) {
            contentJSONObject.put("customConsentString", customConsentString)
        }
        Intent(callingFragment.context, QrCodeManagerActivity::class.java).also { intent ->
            if (contentJSONObject.length() > 0) {
                // The "content" extra is left out when nothing was added, which makes the activity
                // hide the generator swap button.
                intent.putExtra("content", contentJSONObject.toString())
            }
            // The result comes back through the fragment's onActivityResult under
            // REQUEST_CODE_SCANNER and should then be passed to handleScannerResult.
            callingFragment.startActivityForResult(intent, REQUEST_CODE_SCANNER)
        }
    }
    /**
     * Retrieve the decoded String from an intent, and execute the listener, giving it the decoded String.
     * @param intent the result intent sent by the QrCode scanner activityResult() method
     */
    fun handleScannerResult(intent: Intent?) {
        intent?.extras?.apply {
            // A missing "decodedString" extra still reaches decodeContent as null and ends up as
            // an Error result, not as the no-extras error.
            scannerListener(decodeContent(getString("decodedString")))
        } ?: run {
            scannerListener(ScannerResult.Error("No extras in Scanner Intent."))
        }
    }

    /**
     * Turn the raw scanned string into a [ScannerResult]: a preview url, an old-style placement or a JSON placement
     */
    private fun decodeContent(rawResult: String?) : ScannerResult {
        // Formats are tried in order: preview URL, then slash-separated, then JSON. The first one
        // that matches wins.
        rawResult?.let { decodedString ->
            // preview url pattern (mail rendering tool)
            if (decodedString.contains("https://preview.showcase.example", false)) {
                try {
                    // Show URL in a browser
                    val uri = Uri.parse(decodedString);
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // If no activity can handle the URI, the exception is logged and decoding
                    // falls through to the placement formats.
                    callingFragment.startActivity(intent)
                    return ScannerResult.UrlSuccess(decodedString)

                } catch (e: Exception) {
                    println("Couldn't open uri : " + e.message)
                }
            }

            // old pattern, return placement
            decodeOldQRCodeContent(decodedString)?.let { sasAdPlacement ->
                val pageId = if (sasAdPlacement.usesPageName()) sasAdPlacement.pageName else "${sasAdPlacement.pageId}"
                val placement = ShowcasePlacement("Scanned placement", "Scanned placement", ShowcasePlacement.Type.BANNER.value, sasAdPlacement.siteId,  pageId, sasAdPlacement.formatId, sasAdPlacement.keywordTargeting ?: "")
                return ScannerResult.PlacementSuccess(placement, null, null)
            }

            // JSONObject pattern, return placement, consent string and custom base url
            try {
                val jsonObject = JSONObject(decodedString)
                val placement = retrievePlacement(jsonObject)
                val customBaseUrlString = retrieveBaseUrl(jsonObject)
                val consentString = retrieveConsentString(jsonObject)
                // A JSON object with none of the expected keys still gives PlacementSuccess, with
                // all three fields null.
                return ScannerResult.PlacementSuccess(placement, customBaseUrlString, consentString)
            }  catch(ignored: JSONException) {
            }
        }
        // This is also reached for null input and for text that is not valid JSON.
        return ScannerResult.Error("No valid URL or placement were found.")
    }

    /**
     * Decode the content of an old-style QRCode ("siteId/pageId/formatId[/targeting]") into a SASAdPlacement,
     * or return null if the content does not match this format.
     *
     * @param content A String corresponding to information encoded in the Qr Code
     */
    private fun decodeOldQRCodeContent(content: String): SASAdPlacement? {
        // For example, "1234/5678/90/k=v" gives siteId 1234, pageId "5678", formatId 90 and
        // targeting "k=v". Targeting that itself holds a "/" makes more than 4 parts and is
        // rejected.
        val decodedCode = content.split("/") // decodedCode contains (in order): siteId, pageId, formatId, targeting
        // retrieve data
        if (decodedCode.size in 3..4) {
            return try {
                val siteId = decodedCode[0].toLong()
                val pageId = decodedCode[1]
                val formatId = decodedCode[2].toLong()
                // Three parts mean no targeting, and an empty string is used.
                val keywordTargeting = if (decodedCode.size == 4) decodedCode[3] else ""
                SASAdPlacement(siteId, pageId, formatId, keywordTargeting)
            } catch (ignored: NumberFormatException) {
                null
            }
        } else {
            return null
        }
    }

    private fun retrievePlacement(jsonObject: JSONObject): ShowcasePlacement? {
        var siteId: Long
        var pageId: String
        var formatId: Long
        var keywordTargeting: String = ""

        try {
            // siteId, pageId and formatId are required. If any is missing or has the wrong type,
            // there is no placement.
            siteId = jsonObject.getLong("siteId")
            pageId = jsonObject.getString("pageId")
            formatId = jsonObject.getLong("formatId")
            try {
                // Targeting is optional and stays "" when it is absent.
                keywordTargeting = jsonObject.getString("targeting")
            } catch (eIgnore: JSONException) {

            }
        } catch(eIgnore: JSONException) {
            return null
        }

        try {
            // An absent or non-integer adType defaults to 0.
            val adType = try { jsonObject.getInt("adType") } catch (eIgnore: JSONException) { 0 }
            return ShowcasePlacement("Scanned placement", "Scanned placement", adType, siteId, pageId, formatId, keywordTargeting)
        }  catch(eIgnore: JSONException) {}

        return null
    }

    private fun retrieveBaseUrl(jsonObject: JSONObject): String? {
        try {
            val customBaseUrlString = jsonObject.getString("customBaseUrl")
            // A custom base URL that fails URL validation is dropped without notice and treated as
            // absent.
            if (URLUtil.isValidUrl(customBaseUrlString)) {
                return customBaseUrlString
            }
        }  catch(eIgnore: JSONException) {}
        return null
    }

    private fun retrieveConsentString(jsonObject: JSONObject): String? {
        try {
            val customConsentString = jsonObject.getString("customConsentString")
            // An empty consent string counts as absent, the same as a missing key.
            if (customConsentString.isNotEmpty()) {
                return customConsentString
            }
        }  catch(eIgnore: JSONException) {}
        return null
    }


}
