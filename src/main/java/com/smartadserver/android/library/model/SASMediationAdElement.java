package com.smartadserver.android.library.model;

import com.smartadserver.android.library.components.viewability.SASViewabilityTrackingEvent;
import com.smartadserver.android.library.headerbidding.SASBiddingAdPrice;
import com.smartadserver.android.library.mediation.SASMediationAdContent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A wrapper for ad element received by mediation adapters. Only serves internal SDK purposes and should NOT be used for publishers.
 *
 */
public class SASMediationAdElement implements SASAdElementInfo {

    /**
     * Ad size used by {@link #mWidth} and {@link #mHeight} if the size is not defined.
     */
    public static final int AD_SIZE_NOT_DEFINED = 0;

    /**
     * Name of the mediation SDK.
     */
    private String mediationSDKName = "";

    /**
     * Mediation-specific configuration settings for a mediation insertion.
     */
    private HashMap<String, String> mPlacementConfigHashMap;

    /**
     * The name of the class which will be instantiated by the MediationManager to load the ad.
     */
    private String mediationAdapterClassName = "";


    /**
     * Type of the ad (Banner, Interstitial).
     */
    private SASFormatType mFormatType = SASFormatType.UNKNOWN;

    /**
     * The impression URL.
     */
    private String mImpressionUrl;

    /** The click count URL	 */
    private String mClickCountUrl;


    /**
     * Null until set by the mediation flow.
     */
    private SASMediationAdContent mediationAdContent;

    /**
     * Returns the mediation adapter content of this ad element.
     *
     * @return The {@link SASMediationAdContent} of this element.
     */
    public SASMediationAdContent getMediationAdContent() {
        return mediationAdContent;
    }

    /**
     * Sets the mediation adapter content of this ad element.
     *
     * @param mediationAdContent The mediation adapter content.
     */
    public void setMediationAdContent(SASMediationAdContent mediationAdContent) {
        this.mediationAdContent = mediationAdContent;
    }


    /**
     * Ad width.
     */
    private int mWidth = AD_SIZE_NOT_DEFINED;

    /**
     * Ad height.
     */
    private int mHeight = AD_SIZE_NOT_DEFINED;

    /**
     * Returns the name of the mediation SDK.
     *
     * @return The name of the mediation SDK.
     */
    public String getMediationSDKName() {
        return mediationSDKName;
    }

    /**
     * Sets the name of the mediation SDK.
     *
     * @param mediationSDKName The name of the mediation SDK.
     */
    public void setMediationSDKName(String mediationSDKName) {
        this.mediationSDKName = mediationSDKName;
    }

    /**
     * Unique Id of the mediation insertion in the Smart AdServer.
     */
    private int mInsertionId;

    /**
     * Returns the Smart insertion id for this ad.
     *
     * @return The Smart insertion id for this ad.
     */
    @Override
    public int getInsertionId() {
        return mInsertionId;
    }

    /**
     * Sets the Smart insertion id for this ad.
     *
     * @param mInsertionId The Smart insertion id for this ad.
     */
    public void setInsertionId(int mInsertionId) {
        this.mInsertionId = mInsertionId;
    }

    /**
     * Kept for the older spelling; delegates so both names share one field.
     */
    @Deprecated
    public int getInsertionID() {
        return getInsertionId();
    }

    @Deprecated
    public void setInsertionID(int insertionId) {
        setInsertionId(insertionId);
    }


    /**
     * Returns the mediation-specific configuration settings for a mediation insertion.
     *
     * @return The map of configuration keys and values settings.
     */
    public HashMap<String, String> getPlacementConfigHashMap() {
        return mPlacementConfigHashMap;
    }

    /**
     * Sets the mediation-specific configuration settings for a mediation insertion.
     *
     * @param placementConfigHashMap the map of configuration keys and values settings.
     */
    public void setPlacementConfigHashMap(HashMap<String, String> placementConfigHashMap) {
        this.mPlacementConfigHashMap = placementConfigHashMap;
    }

    /**
     * @return The name of the class which will be instantiated by the Mediation Manager to load the ad.
     */
    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    /**
     * Sets The name of the class which will be instantiated by the Mediation Manager to load the ad.
     */
    public void setMediationAdapterClassName(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }


    /**
     * Returns the type of the ad (Banner, Interstitial).
     *
     * @return The type of the ad (Banner, Interstitial)
     * @see SASFormatType
     */
    @Override
    public SASFormatType getFormatType() {
        return mFormatType;
    }

    /**
     * Sets the type of the ad (Banner, Interstitial)
     *
     * @param formatType The type of the ad (Banner, Interstitial)
     * @see SASFormatType
     */
    public void setFormatType(SASFormatType formatType) {
        this.mFormatType = formatType;
    }


    public String getImpressionUrl() {
        return mImpressionUrl;
    }

    public void setImpressionUrl(String mImpressionUrl) {
        this.mImpressionUrl = mImpressionUrl;
    }

    public String getClickCountUrl() {
        return mClickCountUrl;
    }

    public void setClickCountUrl(String mClickCountUrl) {
        this.mClickCountUrl = mClickCountUrl;
    }

    private SASViewabilityTrackingEvent[] viewabilityTrackingEvents;

    /**
     * Returns the viewability tracking events of this ad element.
     *
     * @return the viewability tracking events of this ad element.
     */
    public SASViewabilityTrackingEvent[] getViewabilityTrackingEvents() {
        return viewabilityTrackingEvents;
    }

    /**
     * Sets the viewability tracking events of this ad element.
     *
     * @param viewabilityTrackingEvents viewabilityTrackingEvents of this ad element.
     */
    public void setViewabilityTrackingEvents(SASViewabilityTrackingEvent[] viewabilityTrackingEvents) {
        this.viewabilityTrackingEvents = viewabilityTrackingEvents;
    }

    /**
     * Null when no loaded pixels were provided; callers must handle null.
     */
    private ArrayList<String> adLoadedTrackingPixels = null;

    public ArrayList<String> getAdLoadedTrackingPixels() {
        return adLoadedTrackingPixels;
    }

    public void setAdLoadedTrackingPixels(ArrayList<String> adLoadedTrackingPixels) {
        this.adLoadedTrackingPixels = adLoadedTrackingPixels;
    }


    private String adResponseString = null;

    /* Sets the original response string, used for tracking purpose */
    public void setAdResponseString(String adResponseString) {
        this.adResponseString = adResponseString;
    }

    /* Gets the original response string, used for tracking purpose */
    @Override
    public String getAdResponseString() {
        return adResponseString;
    }


    /**
     * Sets the width of the ad.
     * Used Interstitial ads to specify the required width of the interstitial activity. Pass {@link #AD_SIZE_NOT_DEFINED} if not needed.
     *
     * @param width Width of the ad
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Returns the width of the ad
     *
     * @return Width of the ad
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Sets the height of the ad.
     * Used Interstitial ads to specify the required height of the interstitial activity. Pass {@link #AD_SIZE_NOT_DEFINED} if not needed.
     *
     * @param height Height of the ad
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Returns the height of the ad
     *
     * @return Height of the ad
     */
    public int getHeight() {
        return mHeight;
    }

    @Override
    public SASBiddingAdPrice getBiddingAdPrice() {
        // Always null, so callers must not expect a bid price from a mediation element.
        return null; // mediation ad element is never a winner bid
    }

    @Override
    public SASMediationAdElement getSelectedMediationAd() {
        // this element is already a mediation element
        return this;
    }

    @Override
    public HashMap<String, Object> getExtraParameters() {
        return null; // always null, not used
    }
}
