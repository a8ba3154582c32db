/*
 * Holds the app-wide string keys, URLs and lists that the screens share, grouped into nested
 * objects for analytics events, QR code fields, the ad viewer and the creative previewer. Other
 * classes read these constants directly, for example MainActivity, which writes deep-link values
 * under CreativePreviewer.Keys.
 */
package com.smartadserver.android.showcase

import com.inmobi.sdk.InMobiSdk
import com.tapjoy.Tapjoy

object ShowcaseAppConstants {
    const val CONFIG_URL: String =
        "https://apps.sascdn.com/sdk/showcase/v2.1/showcaseunits.json"
    const val LAST_BASE_URL_SET_KEY = "lastBaseUrlSet"
    /**
     * This is the key name the IAB TCF standard uses to store the consent string in the default
     * SharedPreferences.
     */
    const val TC_STRING_KEY = "IABTCF_TCString" //IAB standard
    const val CONTENT_VIDEO_URL =
        "https://ced-ns.sascdn.com/mobilesdk/samples/videos/BigBuckBunnyTrailer_360p.mp4"

    object FireBase {
        object Event {
            const val SHOWCASE_PLACEMENT_LOADED = "showcase_placement_loaded"
            const val ADVIEWER_DISPLAY_LOAD_AD = "adviewer_display_load_ad"
        }

        object Param {
            const val SHOWCASE_CATEGORY = "ShowcaseCategory"
            const val SHOWCASE_PLACEMENT_TYPE = "ShowcasePlacementType"
            const val SHOWCASE_PLACEMENT_NAME = "ShowcasePlacementName"
            const val AD_TYPE = "AdType"
        }

    }

    object QrCodeManagerKeys {
        const val PAGE_ID = "pageId"
        const val FORMAT_ID = "formatId"
        const val SITE_ID = "siteId"
        const val AD_TYPE = "adType"
        const val TARGETING = "targeting"
        const val CUSTOM_CONSENT_STRING = "customConsentString"
        const val CUSTOM_BASE_URL = "customBaseUrl"
    }

    /**
     * Its list is built the first time AdViewer is accessed, and at that point it calls into the
     * InMobi and Tapjoy SDKs.
     */
    object AdViewer {
        // (name | version string)
        val availableThirdPartySDKs: List<List<String>> =
            listOf(
                listOf("Google", ""),
                listOf("InMobi", InMobiSdk.getVersion()),
                listOf("Tapjoy", Tapjoy.getVersion()),
                listOf("Vungle", "6.10.3")
            )
    }

    object CreativePreviewer {
        const val SERVICE_URL = "https://previewsdk.smartadserverapis.com"

        /**
         * Bundle argument keys; MainActivity's deep-link handler fills in ID_BUNDLE and
         * WEBSERVER_URL.
         */
        object Keys {
            const val ID_BUNDLE = "creativePreviewerId"
            const val WEBSERVER_URL = "creativePreviewerWebserverUrl"
            const val AUTO_REFRESH = "creativePreviewerAutoRefresh"
            const val AD_BIDDING_RESP = "creativePreviewerAdBidding"
        }
    }
}
