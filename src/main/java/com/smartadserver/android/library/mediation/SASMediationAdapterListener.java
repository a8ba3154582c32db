package com.smartadserver.android.library.mediation;

/**
 * The interface for listener of mediation Adapters
 */

public interface SASMediationAdapterListener {

    /**
     * Raised when the Ad Content is full screen (interstitial of Activity)
     */
    public void onAdFullScreen();

    /**
     * Raised when the Ad full Screen Content is closed
     */
    public void onAdClosed();

    /**
     * Raised when the Ad Content is clicked
     */
    public void onAdClicked();

    /**
     * Raised when the user has left the application due to the Ad content click
     */
    public void onAdLeftApplication();

    /**
     * Called to report an Ad Request failure
     * @param message the reason of the failure
     * @param isNoAd true if the failure is due to a no Ad result
     */
    public void adRequestFailed(String message, boolean isNoAd);


}
