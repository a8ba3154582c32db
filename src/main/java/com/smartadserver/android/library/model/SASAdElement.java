package com.smartadserver.android.library.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.library.headerbidding.SASBiddingAdPrice;

import java.util.HashMap;

/**
 * An ad received from the ad server for a banner, an interstitial or a rewarded video: its creative, its tracking
 * and its delivery details. Built by {@link com.smartadserver.android.library.json.SASAdElementJSONParser}.
 */
public class SASAdElement implements SASAdElementInfo {

    // Format of the ad
    private SASFormatType formatType = SASFormatType.UNKNOWN;

    // Extra parameters of the delivery (e.g. "rtb" for an RTB ad)
    private HashMap<String, Object> extraParameters = new HashMap<>();

    // Price of the ad, only for bidding ads
    private SASBiddingAdPrice biddingAdPrice;

    // Insertion id, -1 if unknown
    private int insertionId = -1;

    // The ad server response this ad was read from
    private String adResponseString;

    // The mediation ads to try in order, null if the ad is not a mediation ad
    private SASMediationAdElement[] candidateMediationAds;

    // The mediation ad that was loaded, if any
    private SASMediationAdElement selectedMediationAd;

    // HTML creative
    private String htmlContents;

    // URL of a script creative
    private String scriptUrl;

    // Impression pixels
    private String[] impressionUrls = new String[0];

    // Click destination
    private String clickUrl;

    // Click count pixels
    private String[] clickCountUrls = new String[0];

    // Reward given by the ad, if any
    private SASReward reward;

    // Whether the interstitial is displayed in the current activity rather than in a dedicated one
    private boolean displayInterstitialViewOnCurrentActivity;

    // Display duration in ms, 0 if the ad stays until closed
    private int adDuration;

    // Time in ms during which the loaded ad can be shown
    private long timeToLive;

    // Size of the creative in dp, -1 if unknown
    private int width = -1;
    private int height = -1;

    // Inventory and network of the ad, and the time (ms since epoch) at which the ad call was answered
    private long inventoryId;
    private int networkId;
    private long adCallDate;

    //region SASAdElementInfo

    @NonNull
    @Override
    public SASFormatType getFormatType() {
        return formatType;
    }

    public void setFormatType(SASFormatType formatType) {
        this.formatType = formatType;
    }

    @NonNull
    @Override
    public HashMap<String, Object> getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(HashMap<String, Object> extraParameters) {
        this.extraParameters = extraParameters;
    }

    @Nullable
    @Override
    public SASBiddingAdPrice getBiddingAdPrice() {
        return biddingAdPrice;
    }

    public void setBiddingAdPrice(SASBiddingAdPrice biddingAdPrice) {
        this.biddingAdPrice = biddingAdPrice;
    }

    @Override
    public int getInsertionId() {
        return insertionId;
    }

    /**
     * -1 means unknown, the parser's value when the answer has no "insertionId".
     */
    public void setInsertionId(int insertionId) {
        this.insertionId = insertionId;
    }

    @Override
    public String getAdResponseString() {
        return adResponseString;
    }

    public void setAdResponseString(String adResponseString) {
        this.adResponseString = adResponseString;
    }

    @Nullable
    @Override
    public SASMediationAdElement getSelectedMediationAd() {
        return selectedMediationAd;
    }

    public void setSelectedMediationAd(SASMediationAdElement selectedMediationAd) {
        this.selectedMediationAd = selectedMediationAd;
    }

    //endregion

    /**
     * @return the mediation ads to try in order, null if this is not a mediation ad.
     */
    @Nullable
    public SASMediationAdElement[] getCandidateMediationAds() {
        return candidateMediationAds;
    }

    /**
     * Null means no mediation; an empty array still counts as mediation here and in the parser's
     * creative checks.
     */
    public void setCandidateMediationAds(SASMediationAdElement[] candidateMediationAds) {
        this.candidateMediationAds = candidateMediationAds;
    }

    @Nullable
    public String getHtmlContents() {
        return htmlContents;
    }

    public void setHtmlContents(String htmlContents) {
        this.htmlContents = htmlContents;
    }

    @Nullable
    public String getScriptUrl() {
        return scriptUrl;
    }

    public void setScriptUrl(String scriptUrl) {
        this.scriptUrl = scriptUrl;
    }

    @NonNull
    public String[] getImpressionUrls() {
        return impressionUrls;
    }

    public void setImpressionUrls(String[] impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    @Nullable
    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    @NonNull
    public String[] getClickCountUrls() {
        return clickCountUrls;
    }

    /**
     * Same rule as for the impression pixels.
     */
    public void setClickCountUrls(String[] clickCountUrls) {
        this.clickCountUrls = clickCountUrls;
    }

    /**
     * @return the reward given by this ad, null if none.
     */
    @Nullable
    public SASReward getReward() {
        return reward;
    }

    public void setReward(SASReward reward) {
        this.reward = reward;
    }

    public boolean isDisplayInterstitialViewOnCurrentActivity() {
        return displayInterstitialViewOnCurrentActivity;
    }

    public void setDisplayInterstitialViewOnCurrentActivity(boolean displayInterstitialViewOnCurrentActivity) {
        this.displayInterstitialViewOnCurrentActivity = displayInterstitialViewOnCurrentActivity;
    }

    /**
     * @return the display duration in ms, 0 if the ad stays until closed.
     */
    public int getAdDuration() {
        return adDuration;
    }

    public void setAdDuration(int adDuration) {
        this.adDuration = adDuration;
    }

    /**
     * @return the time in ms during which the loaded ad can be shown.
     */
    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * @return the width of the creative in dp, -1 if unknown.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height of the creative in dp, -1 if unknown.
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(long inventoryId) {
        this.inventoryId = inventoryId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public long getAdCallDate() {
        return adCallDate;
    }

    /**
     * The parser sets it to the time of parsing, in ms since epoch.
     */
    public void setAdCallDate(long adCallDate) {
        this.adCallDate = adCallDate;
    }

    /**
     * @return a short description of the kind of creative, for the debug information.
     */
    protected String getCreativeType() {
        // Mediation takes precedence over any creative, even with zero candidates.
        if (candidateMediationAds != null) {
            return "mediation";
        }
        // "html" is the fallback whenever there is no script URL, also for a video or keyword
        // bidding ad without HTML.
        return scriptUrl != null ? "script" : "html";
    }

    /**
     * @return a one-line description of this ad, for debugging.
     */
    @NonNull
    public String getDebugInfo() {
        // E.g. with insertion 42 and 2 candidates: "insertionId: 42, format: <format>, creative:
        // mediation, mediation candidates: 2". The price part appears only when a bidding price is
        // set.
        return "insertionId: " + insertionId + ", format: " + formatType + ", creative: " + getCreativeType()
                + (biddingAdPrice != null ? ", price: " + biddingAdPrice.getCpm() + " " + biddingAdPrice.getCurrency() : "")
                + (candidateMediationAds != null ? ", mediation candidates: " + candidateMediationAds.length : "");
    }
}
