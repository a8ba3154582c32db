package com.smartadserver.android.library.network;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.ccpastring.SCSCcpaString;
import com.smartadserver.android.coresdk.util.identity.SCSIdentity;
import com.smartadserver.android.coresdk.util.tcfstring.SCSTcfString;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASAdRequest;
import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.SASConstants;
import com.smartadserver.android.library.util.SASLibraryInfo;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the ad call of a {@link SASAdRequest}: a POST to {@code <base URL>/display/adcall} (the base URL of the
 * request, i.e. the remote configuration's adCallBaseURL or the manual base URL), with the remote configuration's GET
 * parameters in the query string and a JSON body holding:
 * <ul>
 * <li>the placement: "siteId", "pageId" or "pageName", "formatId", "target" (keyword targeting), "master",
 * "supplyChain", "contentUrl";</li>
 * <li>"expectedFormatType" (the {@link com.smartadserver.android.library.model.SASFormatType} value), "refresh",
 * "networkId", "sdkVersion", "sdkVersionId";</li>
 * <li>the consent: "tcfString", "ccpaString" (when the user's identity holds them);</li>
 * <li>"headerBidding" {"currency"} for a call of the bidding manager;</li>
 * <li>"bidder" {"name", "competition" ("Price" or "Keyword"), "price" and "currency", or "keyword", "dealId"} when a
 * third party bidder takes part;</li>
 * <li>"securedTransactionToken", "extraParameters" (e.g. "longitude" and "latitude");</li>
 * <li>every POST parameter of the remote configuration, under its own name.</li>
 * </ul>
 * The ad server answers with the ad JSON read by {@link com.smartadserver.android.library.json.SASAdElementJSONParser},
 * or with an empty body (e.g. HTTP 204) when it has no ad.
 */
public class SASAdCallHelper {

    /**
     * Sets both the Content-Type header and the UTF-8 encoding of the JSON body.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    // Time (ms since epoch) of the last request built
    private long lastCallTimestamp;

    /**
     * Constructor.
     *
     * @param context the Android context
     */
    public SASAdCallHelper(Context context) {
    }

    /**
     * @return the time (ms since epoch) at which the last ad call was built, 0 if none.
     */
    public long getLastCallTimestamp() {
        return lastCallTimestamp;
    }

    /**
     * Builds the ad call of an ad request.
     *
     * @param adRequest the ad request
     * @return the HTTP request, and its JSON body as a string
     */
    @NonNull
    public Pair<Request, String> buildRequest(@NonNull SASAdRequest adRequest) {
        // Stamped when the request is built, before it is sent, and even if building then throws.
        lastCallTimestamp = System.currentTimeMillis();
        SASConfiguration configuration = SASConfiguration.getSharedInstance();

        // Trailing slashes are stripped, so "base", "base/" and "base//" all give
        // "base/display/adcall". HttpUrl.get throws IllegalArgumentException on a malformed base
        // URL.
        HttpUrl.Builder urlBuilder = HttpUrl.get(adRequest.getBaseUrl().replaceAll("/+$", "") + "/display/adcall").newBuilder();
        for (Map.Entry<String, String> parameter : configuration.getAdCallAdditionalParametersGET().entrySet()) {
            // addQueryParameter percent-encodes both key and value.
            urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }

        String body;
        try {
            body = buildBody(adRequest, configuration).toString();
        } catch (JSONException e) {
            // only non finite numbers can fail, which a placement does not hold
            throw new IllegalArgumentException("Invalid ad request: " + e.getMessage(), e);
        }

        Request request = new Request.Builder().url(urlBuilder.build()).post(RequestBody.create(JSON_MEDIA_TYPE, body)).build();
        return new Pair<>(request, body);
    }

    @NonNull
    private JSONObject buildBody(@NonNull SASAdRequest adRequest, @NonNull SASConfiguration configuration) throws JSONException {
        JSONObject body = new JSONObject();
        // The remote configuration's POST parameters are put first, so a fixed key below with the
        // same name (siteId, say) overwrites them.
        for (Map.Entry<String, Object> parameter : configuration.getAdCallAdditionalParametersPOST().entrySet()) {
            // JSONObject.wrap turns maps, collections and arrays into JSON and gives null for a
            // type it cannot wrap. put with a null value removes the key, so such a parameter is
            // left out.
            body.put(parameter.getKey(), JSONObject.wrap(parameter.getValue()));
        }

        SASAdPlacement placement = adRequest.getAdPlacement();
        body.put("siteId", placement.getSiteId());
        if (placement.usesPageName()) {
            body.put("pageName", placement.getPageName());
        } else {
            body.put("pageId", placement.getPageId());
        }
        body.put("formatId", placement.getFormatId());
        // Sent as an empty string, never left out, when there is no keyword targeting.
        body.put("target", placement.getKeywordTargeting() != null ? placement.getKeywordTargeting() : "");
        body.put("master", placement.isMaster());
        // putOpt adds nothing when the value is null, here and below.
        body.putOpt("supplyChain", placement.getSupplyChainObjectString());
        if (placement.getContentUrl() != null) {
            body.put("contentUrl", placement.getContentUrl().toString());
        }

        if (adRequest.getExpectedFormatType() != null) {
            body.put("expectedFormatType", adRequest.getExpectedFormatType().getValue());
        }
        body.put("refresh", adRequest.isRefreshRequest());
        body.put("networkId", configuration.getNetworkId());
        body.put("sdkVersion", SASLibraryInfo.getSharedInstance().getVersion());
        body.put("sdkVersionId", SASConstants.SDK_VERSION_ID);

        // Without a known application context the identity is not read and no consent string is
        // sent.
        if (SCSUtil.getLastKnownApplicationContext() != null) {
            SCSIdentity identity = configuration.getIdentity();
            SCSTcfString tcfString = identity.getTcfString();
            if (tcfString != null) {
                body.put("tcfString", tcfString.getTcfString());
            }
            SCSCcpaString ccpaString = identity.getCcpaString();
            if (ccpaString != null) {
                body.put("ccpaString", ccpaString.getCcpaString());
            }
        }

        if (adRequest.isBidderManagerRequest()) {
            // Sent even when the currency is null, as an empty object.
            body.put("headerBidding", new JSONObject().putOpt("currency", adRequest.getBidderManagerCurrency()));
        }

        SASBidderAdapter bidder = adRequest.getBidderAdapter();
        if (bidder != null) {
            JSONObject bidderJson = new JSONObject()
                    .putOpt("name", bidder.getAdapterName())
                    .putOpt("competition", bidder.getCompetitionType() != null ? bidder.getCompetitionType().name() : null)
                    .putOpt("dealId", bidder.getDealId());
            // Keyword competition sends the keyword. Any other type, a null one included, sends a
            // price and currency instead.
            if (bidder.getCompetitionType() == SASBidderAdapter.CompetitionType.Keyword) {
                bidderJson.putOpt("keyword", bidder.getKeyword());
            } else {
                bidderJson.put("price", bidder.getPrice()).putOpt("currency", bidder.getCurrency());
            }
            body.put("bidder", bidderJson);
        }

        body.putOpt("securedTransactionToken", adRequest.getSecuredTransactionToken());
        body.putOpt("extraParameters", adRequest.getExtraParameters());
        return body;
    }
}
