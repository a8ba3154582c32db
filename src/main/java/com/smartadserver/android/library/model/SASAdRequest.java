package com.smartadserver.android.library.model;

import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter;

import org.json.JSONObject;

/**
 * Utility class which holds informations necessary to build an ad request.
 */
public class SASAdRequest {

    /* base url */
    private String baseUrl;

    /* ad placement */
    private SASAdPlacement adPlacement;

    /* extra parameters sent to ad server */
    private JSONObject extraParameters;

    /* ad format */
    private SASFormatType expectedFormatType;

    /* life-cycle tracking */
    private boolean isRefreshRequest;

    /* bidder adapter - used when originates from bidder */
    private SASBidderAdapter bidderAdapter;

    /* indicates if the ad request is issued from BidderManager */
    private boolean isBidderManagerRequest;

    /* Bidder currency as specified in the Bidder. used when request is issued from BidderManager */
    private String bidderManagerCurrency;

    /* secured transaction token */
    private String securedTransactionToken;

    /**
     * This constructs an Ad request.
     *
     * @param baseUrl                base ads-server url
     * @param adPlacement            ad placement
     * @param extraParameters        extra parameters for ad-request
     * @param expectedFormatType     expected ad format
     * @param isRefreshRequest       internal parameter: is it a refresh request ?
     * @param bidderAdapter          bidder adapter the ad request originates from, if any
     * @param isBidderManagerRequest internal parameter: is it a bidder request ?
     * @param bidderManagerCurrency  Bidder currency used to initiate bidding manager request
     * @param securedTransactionToken secured transaction token returned by bidder
     */
    public SASAdRequest(final String baseUrl, final SASAdPlacement adPlacement,
                        final JSONObject extraParameters, final SASFormatType expectedFormatType, final boolean isRefreshRequest,
                        final SASBidderAdapter bidderAdapter, final boolean isBidderManagerRequest, final String bidderManagerCurrency,
                        final String securedTransactionToken) {
        // All values are stored as given, with no null checks or copies; only extraParameters can
        // be replaced later.
        this.baseUrl = baseUrl;
        this.adPlacement = adPlacement;
        this.extraParameters = extraParameters;
        this.expectedFormatType = expectedFormatType;
        this.isRefreshRequest = isRefreshRequest;
        // May be null when the request does not come from a bidder adapter.
        this.bidderAdapter = bidderAdapter;
        this.isBidderManagerRequest = isBidderManagerRequest;
        // Only meaningful when isBidderManagerRequest is true.
        this.bidderManagerCurrency = bidderManagerCurrency;
        // Kept as passed; may be null when no bidder returned a token.
        this.securedTransactionToken = securedTransactionToken;
    }

    /**
     * Return the ads-server url
     *
     * @return the ads-server url
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Return the ad placement
     *
     * @return the ad placement
     */
    public SASAdPlacement getAdPlacement() {
        return adPlacement;
    }

    /**
     * Return extra parameters for this ad request
     *
     * @return extra parameters for this ad request
     */
    public JSONObject getExtraParameters() {
        return extraParameters;
    }

    /**
     * Set extra parameters for this ad request
     *
     * @param extraParameters extra parameters for this ad request
     */
    public void setExtraParameters(JSONObject extraParameters) {
        // Replaces the whole object rather than merging with the previous parameters.
        this.extraParameters = extraParameters;
    }

    /**
     * Return the expected format type of the ad
     *
     * @return the expected format type of the ad
     */
    public SASFormatType getExpectedFormatType() {
        return expectedFormatType;
    }

    /**
     * Return the bidder adapter
     *
     * @return the bidder adapter
     */
    public SASBidderAdapter getBidderAdapter() {
        return bidderAdapter;
    }

    /**
     * Indicates if it is a request from BidderManager
     *
     * @return true if it is a request from BidderManager
     */
    public boolean isBidderManagerRequest() {
        return isBidderManagerRequest;
    }

    /**
     * Return true if ad request is for refresh purpose
     *
     * @return true if ad request is for refresh purpose
     */
    public boolean isRefreshRequest() {
        return isRefreshRequest;
    }

    /**
     * Return Bidder currency if request comes from BidderManager
     *
     * @return Bidder currency
     */
    public String getBidderManagerCurrency() {
        return bidderManagerCurrency;
    }

    /**
     * Return the secured transaction token
     *
     * @return the secured transaction token
     */
    public String getSecuredTransactionToken() {
        return securedTransactionToken;
    }

}
