package com.smartadserver.android.library.json;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.components.videotracking.SASVideoTrackingEvent;
import com.smartadserver.android.library.components.viewability.SASViewabilityTrackingEvent;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.exception.SASInvalidFormatTypeException;
import com.smartadserver.android.library.exception.SASVASTParsingException;
import com.smartadserver.android.library.headerbidding.SASBiddingAdPrice;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASKeywordBiddingAdElement;
import com.smartadserver.android.library.model.SASMediationAdElement;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeVideoAdElement;
import com.smartadserver.android.library.model.SASReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ad server's answer to an ad call into an ad element. The answer is a JSON object whose "ad" object holds
 * (every field optional unless said otherwise):
 * <ul>
 * <li>"formatType": the {@link SASFormatType} value of the ad (the expected format when absent);</li>
 * <li>"insertionId", "extraParameters" (object; an "rtb" key marks an RTB ad);</li>
 * <li>the creative: "html" (HTML markup), "scriptUrl", or "video" {"url" (required), "backgroundColor" ("#RRGGBB"),
 * "video360", "trackingEvents" (object: a pixel URL by playback event name, e.g. "start", "firstQuartile", "complete"),
 * "viewabilityEvents" (array of {"name", "url", "time" (ms in view), "area" (0 to 1 of the video in view)})};
 * "reward" {"currency", "amount", "token"} for a rewarded video;</li>
 * <li>"impressionUrls" and "clickCountUrls" (arrays of pixel URLs), "clickUrl";</li>
 * <li>"adDuration" and "timeToLive" (ms), "displayOnCurrentActivity", "width" and "height" (dp) of the creative;</li>
 * <li>"price" {"cpm", "currency"} for a header bidding ad; "bidderName" for an ad won by a keyword bidder;</li>
 * <li>"mediation": the mediation ads to try in order, each {"sdkName", "adapterClass", "formatType",
 * "placementConfig" (object, values kept as strings), "impressionUrl", "clickCountUrl", "width", "height",
 * "insertionId"};</li>
 * <li>for a native ad: "title", "subtitle", "body", "callToAction", "icon" and "cover" ({"url"}),
 * "noAdUrl", "inventoryId", "networkId", "privacyUrl" (the page of the ad choices icon), and "video" as its media.</li>
 * </ul>
 * An ad must have a creative or mediation ads (and a native ad, a title or mediation ads).
 */
public class SASAdElementJSONParser {

    /**
     * Reads a banner, interstitial or rewarded video ad.
     *
     * @param json                the ad server answer
     * @param remainingTime       the time left (ms) before the ad call times out
     * @param isBiddingAd         true for the answer of a header bidding call: only then is the "price" read
     * @param remoteLoggerManager the remote logger of the ad call
     * @param expectedFormatType  the format of the ad call, used when the ad does not give its own
     * @return the ad: a {@link SASNativeVideoAdElement} for a video, a {@link SASKeywordBiddingAdElement} for an ad won
     * by a keyword bidder, a {@link SASAdElement} otherwise
     * @throws JSONException          if the answer is not a valid ad
     * @throws SASAdTimeoutException  if the ad call has already timed out
     * @throws SASVASTParsingException if the video has no file
     */
    @NonNull
    public static SASAdElement adFromJsonString(@NonNull String json, long remainingTime, boolean isBiddingAd,
                                                @Nullable SASRemoteLoggerManager remoteLoggerManager,
                                                @Nullable SASFormatType expectedFormatType)
            throws JSONException, SASAdTimeoutException, SASVASTParsingException {
        // Checked before any parsing, so a call that has already run out of time fails at once.
        checkRemainingTime(remainingTime);
        // Throws JSONException when the answer is not JSON or has no "ad" object.
        JSONObject ad = new JSONObject(json).getJSONObject("ad");

        SASAdElement adElement;
        JSONObject video = ad.optJSONObject("video");
        // "bidderName" takes precedence: such an answer is never read as a video, so its "video"
        // needs no url, and the creative check below lets it through.
        if (ad.has("bidderName")) {
            adElement = new SASKeywordBiddingAdElement(ad);
        } else if (video != null) {
            adElement = parseVideo(video);
        } else {
            adElement = new SASAdElement();
        }

        // The ad's own format wins, then the call's, then UNKNOWN. A present but non-numeric
        // "formatType" throws JSONException.
        adElement.setFormatType(ad.has("formatType") ? SASFormatType.valueOf(ad.getInt("formatType"))
                : (expectedFormatType != null ? expectedFormatType : SASFormatType.UNKNOWN));
        adElement.setInsertionId(ad.optInt("insertionId", -1));
        // The whole answer is kept, not only its "ad" object.
        adElement.setAdResponseString(json);
        adElement.setExtraParameters(toMap(ad.optJSONObject("extraParameters")));
        // optString gives null for a missing or JSON null field, which the creative check below
        // relies on; an empty string still counts as a creative.
        adElement.setHtmlContents(optString(ad, "html"));
        adElement.setScriptUrl(optString(ad, "scriptUrl"));
        adElement.setImpressionUrls(toStrings(ad.optJSONArray("impressionUrls")));
        adElement.setClickUrl(optString(ad, "clickUrl"));
        adElement.setClickCountUrls(toStrings(ad.optJSONArray("clickCountUrls")));
        adElement.setAdDuration(ad.optInt("adDuration", 0));
        adElement.setTimeToLive(ad.optLong("timeToLive", 0));
        adElement.setDisplayInterstitialViewOnCurrentActivity(ad.optBoolean("displayOnCurrentActivity", false));
        adElement.setWidth(ad.optInt("width", -1));
        adElement.setHeight(ad.optInt("height", -1));
        adElement.setCandidateMediationAds(parseMediationAds(ad.optJSONArray("mediation")));
        adElement.setInventoryId(ad.optLong("inventoryId", 0));
        adElement.setNetworkId(ad.optInt("networkId", 0));
        // The ad call date is the time of parsing.
        adElement.setAdCallDate(System.currentTimeMillis());

        JSONObject reward = ad.optJSONObject("reward");
        if (reward != null) {
            // "currency" and "amount" are required: without them the whole ad fails, not only the
            // reward.
            adElement.setReward(new SASReward(reward.getString("currency"), reward.getDouble("amount"), optString(reward, "token"), -1));
        }
        JSONObject price = ad.optJSONObject("price");
        // A price in the answer of a non-bidding call is ignored.
        if (isBiddingAd && price != null) {
            adElement.setBiddingAdPrice(new SASBiddingAdPrice(price.getDouble("cpm"), price.getString("currency")));
        }

        // An ad needs a video, HTML, a script URL or mediation ads; keyword bidding ads are
        // exempt. An empty "mediation" array counts as mediation ads.
        if (video == null && adElement.getHtmlContents() == null && adElement.getScriptUrl() == null
                && adElement.getCandidateMediationAds() == null && !(adElement instanceof SASKeywordBiddingAdElement)) {
            throw new JSONException("The ad has no creative");
        }
        return adElement;
    }

    /**
     * Reads a native ad.
     *
     * @param context             the Android context
     * @param json                the ad server answer
     * @param remainingTime       the time left (ms) before the ad call times out
     * @param remoteLoggerManager the remote logger of the ad call
     * @return the native ad
     * @throws JSONException                 if the answer is not a valid native ad
     * @throws SASAdTimeoutException         if the ad call has already timed out
     * @throws SASVASTParsingException       if the media has no video file
     * @throws SASInvalidFormatTypeException if the ad is not a native ad
     */
    @NonNull
    public static SASNativeAdElement nativeAdFromJsonString(@NonNull Context context, @NonNull String json, long remainingTime,
                                                            @Nullable SASRemoteLoggerManager remoteLoggerManager)
            throws JSONException, SASAdTimeoutException, SASVASTParsingException, SASInvalidFormatTypeException {
        checkRemainingTime(remainingTime);
        JSONObject ad = new JSONObject(json).getJSONObject("ad");

        // An absent "formatType" is taken as NATIVE, so only an explicit other format is rejected.
        SASFormatType formatType = SASFormatType.valueOf(ad.optInt("formatType", SASFormatType.NATIVE.getValue()));
        if (formatType != SASFormatType.NATIVE) {
            throw new SASInvalidFormatTypeException("The ad received has a " + formatType + " format whereas NATIVE is expected by this ad call.");
        }

        SASNativeAdElement nativeAd = new SASNativeAdElement();
        nativeAd.setInsertionId(ad.optInt("insertionId", -1));
        nativeAd.setAdResponseString(json);
        nativeAd.setAdCallDate(System.currentTimeMillis());
        nativeAd.setExtraParameters(toMap(ad.optJSONObject("extraParameters")));
        nativeAd.setTitle(optString(ad, "title"));
        nativeAd.setSubtitle(optString(ad, "subtitle"));
        nativeAd.setBody(optString(ad, "body"));
        nativeAd.setCalltoAction(optString(ad, "callToAction"));
        nativeAd.setIcon(parseImage(ad.optJSONObject("icon")));
        nativeAd.setCoverImage(parseImage(ad.optJSONObject("cover")));
        JSONObject video = ad.optJSONObject("video");
        if (video != null) {
            nativeAd.setMediaElement(parseVideo(video));
        }
        nativeAd.setClickUrl(optString(ad, "clickUrl"));
        nativeAd.setImpressionUrls(toStrings(ad.optJSONArray("impressionUrls")));
        nativeAd.setClickCountUrls(toStrings(ad.optJSONArray("clickCountUrls")));
        nativeAd.setNoAdUrl(optString(ad, "noAdUrl"));
        nativeAd.setPrivacyUrl(optString(ad, "privacyUrl"));
        nativeAd.setInventoryId(ad.optLong("inventoryId", 0));
        nativeAd.setNetworkId(ad.optInt("networkId", 0));
        nativeAd.setCandidateMediationAds(parseMediationAds(ad.optJSONArray("mediation")));

        // A native ad needs a title or mediation ads; an empty title or an empty "mediation" array
        // passes.
        if (nativeAd.getTitle() == null && nativeAd.getCandidateMediationAds() == null) {
            throw new JSONException("The native ad has no title");
        }
        return nativeAd;
    }

    private static void checkRemainingTime(long remainingTime) throws SASAdTimeoutException {
        // Zero counts as timed out.
        if (remainingTime <= 0) {
            throw new SASAdTimeoutException("The ad call timed out before its answer could be read");
        }
    }

    @NonNull
    private static SASNativeVideoAdElement parseVideo(@NonNull JSONObject video) throws SASVASTParsingException, JSONException {
        // A missing or JSON null url fails the whole ad with a VAST parsing error.
        String url = optString(video, "url");
        if (url == null) {
            throw new SASVASTParsingException("The video of the ad has no media file");
        }
        SASNativeVideoAdElement videoAdElement = new SASNativeVideoAdElement();
        videoAdElement.setVideoUrl(url);
        String backgroundColor = optString(video, "backgroundColor");
        // Black when absent. A colour Color.parseColor can't read throws IllegalArgumentException,
        // which this method does not declare.
        videoAdElement.setBackgroundColor(backgroundColor != null ? Color.parseColor(backgroundColor) : Color.BLACK);
        videoAdElement.setVideo360Mode(video.optBoolean("video360", false));
        List<SCSTrackingEvent> events = new ArrayList<>();
        // The events come from a HashMap, so their order is not that of the JSON. The flag is true
        // for names that are no known video event or are consumable ones.
        for (Map.Entry<String, Object> entry : toMap(video.optJSONObject("trackingEvents")).entrySet()) {
            SCSConstants.VideoEvent videoEvent = SCSConstants.VideoEvent.enumValueFromEventName(entry.getKey());
            events.add(new SASVideoTrackingEvent(entry.getKey(), String.valueOf(entry.getValue()),
                    videoEvent == null || SCSConstants.VideoEvent.CONSUMABLE_EVENTS.contains(videoEvent)));
        }
        JSONArray viewabilityEvents = video.optJSONArray("viewabilityEvents");
        for (int i = 0; viewabilityEvents != null && i < viewabilityEvents.length(); i++) {
            JSONObject event = viewabilityEvents.getJSONObject(i);
            // "name" and "url" are required; "time" defaults to 0 ms and "area" to 0.5, half the
            // video in view.
            events.add(new SASViewabilityTrackingEvent(event.getString("name"), event.getString("url"), true,
                    event.optLong("time", 0), event.optDouble("area", 0.5)));
        }
        videoAdElement.setTrackingEvents(events.toArray(new SCSTrackingEvent[0]));
        return videoAdElement;
    }

    @Nullable
    private static SASNativeAdElement.ImageElement parseImage(@Nullable JSONObject image) throws JSONException {
        return image == null ? null : new SASNativeAdElement.ImageElement(image.getString("url"));
    }

    @Nullable
    private static SASMediationAdElement[] parseMediationAds(@Nullable JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        // An empty array gives an empty, non-null result, which the creative checks treat as
        // mediation ads present.
        SASMediationAdElement[] mediationAds = new SASMediationAdElement[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            SASMediationAdElement mediationAd = new SASMediationAdElement();
            mediationAd.setMediationSDKName(item.optString("sdkName", ""));
            // "adapterClass" is required; a missing "sdkName" becomes "".
            mediationAd.setMediationAdapterClassName(item.getString("adapterClass"));
            mediationAd.setFormatType(SASFormatType.valueOf(item.optInt("formatType", SASFormatType.UNKNOWN.getValue())));
            HashMap<String, String> placementConfig = new HashMap<>();
            for (Map.Entry<String, Object> entry : toMap(item.optJSONObject("placementConfig")).entrySet()) {
                // Every value is stored as text: a number 3 becomes "3", a nested object its JSON
                // text.
                placementConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            mediationAd.setPlacementConfigHashMap(placementConfig);
            mediationAd.setImpressionUrl(optString(item, "impressionUrl"));
            mediationAd.setClickCountUrl(optString(item, "clickCountUrl"));
            mediationAd.setWidth(item.optInt("width", SASMediationAdElement.AD_SIZE_NOT_DEFINED));
            mediationAd.setHeight(item.optInt("height", SASMediationAdElement.AD_SIZE_NOT_DEFINED));
            mediationAd.setInsertionId(item.optInt("insertionId", -1));
            mediationAds[i] = mediationAd;
        }
        return mediationAds;
    }

    @Nullable
    private static String optString(@NonNull JSONObject object, @NonNull String name) {
        // isNull is true for both a missing key and a JSON null; optString alone would turn these
        // into strings.
        return object.isNull(name) ? null : object.optString(name);
    }

    @NonNull
    private static String[] toStrings(@Nullable JSONArray array) {
        // Never null: a missing array gives an empty one, matching the @NonNull getters.
        // Non-string elements become their text.
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    @NonNull
    private static HashMap<String, Object> toMap(@Nullable JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are kept as parsed: nested objects and arrays stay JSONObject and
                // JSONArray, and a JSON null stays JSONObject.NULL.
                map.put(key, object.opt(key));
            }
        }
        return map;
    }
}
