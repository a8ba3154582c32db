package com.smartadserver.android.library.headerbidding;

import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASFormatType;

/**
 * SASBiddingAdResponse represents a bidding ad response, included with its ad price.
 */
public class SASBiddingAdResponse {
    private SASAdPlacement adPlacement;
    private SASBiddingAdPrice biddingAdPrice;
    private SASFormatType formatType;
    private String adJSONString;
    /**
     * Starts false and is set only by consumeAdJSONString, never reset. So the JSON is handed out
     * at most once per instance.
     */
    private boolean isConsumed = false;

    /**
     * Constructor.
     */
    SASBiddingAdResponse(SASAdPlacement adPlacement, SASBiddingAdPrice biddingAdPrice, SASFormatType formatType, String adJSONString) {
        // The constructor is package-private, so only this package creates responses. Values are
        // stored as given, nulls included.
        this.adPlacement = adPlacement;
        this.biddingAdPrice = biddingAdPrice;
        this.formatType = formatType;
        this.adJSONString = adJSONString;
    }

    // accessors

    /**
     * Gets the ad placement of the bidding request.
     * @return ad placement.
     */
    public SASAdPlacement getAdPlacement() {
        return adPlacement;
    }

    /**
     * Gets the bidding ad price for the ad response.
     * @return bidding ad price.
     */
    public SASBiddingAdPrice getBiddingAdPrice() {
        return biddingAdPrice;
    }

    /**
     * Gets format type of the ad response.
     * @return ad response format type.
     */
    public SASFormatType getFormatType() {
        return formatType;
    }

    /**
     * Gets the ad response JSON string. Null is returned if the response has already been consumed.
     * Otherwise, the ad JSON string is returned and the response is then marked as consumed.
     * Subsequent calls will then return null.
     * @return the ad response JSON string.
     */
    public String consumeAdJSONString() {
        if (isConsumed) {
            return null;
        }
        // The flag is set before returning, so even a null adJSONString counts as consumed. Every
        // later call returns null.
        isConsumed = true;
        return adJSONString;
    }

    /**
     * Indicates if the response has been consumed.
     * @return true if the response has been consumed. False otherwise.
     */
    public boolean isConsumed() {
        return isConsumed;
    }
}
