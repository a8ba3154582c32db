package com.smartadserver.android.showcase.model

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * A class representing a placement used for ad calls in the Showcase App.
 *
 * Data class.
 *
 * @param name the placement name
 * @param description the placement description
 * @param type the ad type of the placement
 * @param siteId the site ID used for ad calls
 * @param pageId the page ID used for ad calls
 * @param formatId the format ID used for ad calls
 * @param target the targeting string used for ad calls
 */
data class ShowcasePlacement(
    val name: String,
    val description: String,
    val type: Int,
    val siteId: Long,
    val pageId: String,
    val formatId: Long,
    val target: String
) : Serializable {

    /**
     * Helper enum class for AdTypes.
     *
     * @property value:
     * The value representing the type of the enum in an Int.
     */
    enum class Type(val value: Int) {
        BANNER(0),
        INTERSTITIAL(1),
        REWARDED(2),
        NATIVE_AD(3),
        INSTREAM(4);

        companion object {
            // Unknown values fall back to BANNER
            private val map = values().associateBy { it.value }
            /**
             * Unknown type values fall back to BANNER, never null: for example, fromInt(9) returns
             * BANNER.
             */
            fun fromInt(type: Int) = map[type] ?: BANNER
        }

    }


    /**
     * Function returning the placement as a JSONObject.
     */
    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        // The object holds only the ad call fields; the name and description are not included.
        val constructedJsonObject = JSONObject()
        constructedJsonObject.put("siteId", siteId)
        constructedJsonObject.put("pageId", pageId)
        constructedJsonObject.put("formatId", formatId)
        // The JSON key is "targeting", not the property name "target", so readers of this JSON
        // must use that key.
        constructedJsonObject.put("targeting", target)
        // The raw Int is written rather than the enum name, so an unknown type passes through
        // unchanged.
        constructedJsonObject.put("adType", type)

        return constructedJsonObject
    }
}
