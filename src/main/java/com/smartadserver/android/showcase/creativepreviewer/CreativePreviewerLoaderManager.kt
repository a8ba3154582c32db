/*
 * Fetches an ad's JSON by ID over HTTP and reads its `ad.formatType`. It wraps the raw JSON in a
 * `SASBiddingAdResponse` built through reflection, then reports it to the listener as a banner or
 * an interstitial. Every failure path, whether network, HTTP status, JSON or construction, ends in
 * exactly one `onFailure` call with a message.
 */
package com.smartadserver.android.showcase.creativepreviewer

import android.net.Uri
import com.smartadserver.android.library.headerbidding.SASBiddingAdPrice
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.model.SASFormatType
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Class responsible for loading ad data through a network call
 */
class CreativePreviewerLoaderManager {

    /**
     * The request path is `url` plus an `ads` segment, with query parameters `fromApp=1` and
     * `adId=<adID>`.
     */
    fun loadAd(url: Uri, adID: String, listener: CreativePreviewerLoaderListener) {

        // Make the call to get the ad JSON data
        val uri = url.buildUpon().appendPath("ads").appendQueryParameter("fromApp", "1")
            .appendQueryParameter("adId", adID).build()
        val request = Request.Builder().url(uri.toString()).build()

        // `enqueue` is asynchronous, so this method returns at once and the listener methods run
        // later on an OkHttp worker thread, not the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                listener.onFailure("Failed to retrieve ad data: " + e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // `use` closes the response even when an exception is thrown inside the block.
                    response.use {
                        if (!response.isSuccessful) {
                            // Any non-2xx status is turned into an `HttpException`, so the catch
                            // for `HttpException` below forwards this exact text to the listener.
                            throw HttpException("Error ${response.code} while retrieving ad data: ${response.message}")
                        }
                        // `string()` reads and consumes the whole body, and this same string is
                        // later handed unchanged to the ad response constructor.
                        val jsonAd = response.body!!.string()
                        // retrieve the ad to get the format
                        val jsonObject = JSONObject(jsonAd)

                        // parse the format type from ad content
                        val format = jsonObject.getJSONObject("ad").getInt("formatType")

                        // direct java lang reflection to access the SASBiddingAdResponse constructor
                        val sasAdPlacement = SASAdPlacement(-1, -1, -1, "")
                        // The placement and price are fixed placeholders because the preview does
                        // not come from a real auction; only the format type and the JSON vary per
                        // ad.
                        val sasBiddingAdPrice = SASBiddingAdPrice(99.0, "USD")
                        val constructor =
                            SASBiddingAdResponse::class.java.declaredConstructors[0]
                        // Needed to invoke a constructor that is not public.
                        constructor.isAccessible = true
                        // `formatType` is compared with the enum's integer `value`, and any other
                        // number reaches the `Invalid ad type` failure.
                        if (format == SASFormatType.BANNER.value) {
                            // create banner ad
                            val sasBiddingAdResponse = constructor.newInstance(
                                sasAdPlacement, sasBiddingAdPrice, SASFormatType.BANNER, jsonAd
                            ) as SASBiddingAdResponse
                            listener.onSuccessBanner(sasBiddingAdResponse)

                        } else if (format == SASFormatType.INTERSTITIAL.value) {
                            // create interstitial ad
                            val sasBiddingAdResponse = constructor.newInstance(
                                sasAdPlacement,
                                sasBiddingAdPrice,
                                SASFormatType.INTERSTITIAL,
                                jsonAd
                            ) as SASBiddingAdResponse
                            listener.onSuccessInter(sasBiddingAdResponse)

                        } else {
                            // Other exceptions thrown here, such as a reflection failure, are
                            // caught by the last catch below and reach the listener.
                            listener.onFailure("Invalid ad type: $format")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener.onFailure("Couldn't parse JSON ad to retrieve ad type : " + e.localizedMessage)
                } catch (e: HttpException) {
                    e.printStackTrace()
                    // Appending an empty string turns the nullable `localizedMessage` into a
                    // non-null `String`.
                    listener.onFailure(e.localizedMessage + "")
                } catch (e: Exception) {
                    e.printStackTrace()
                    // This catch comes last so that the more specific JSON and HTTP handlers above
                    // get the first chance to handle those errors.
                    listener.onFailure("Failed to create ad from data: " + e.localizedMessage)
                }
            }
        })
    }

    // ---------------------------------------------------------------------------------------------
    // region Private members
    private val client = OkHttpClient()
}
