package com.smartadserver.android.library.mediation;

/**
 * Listener interface used to notify the SDK of an interstitial loading and showing result.
 * Its methods must be called by SASMediationAdapter implementations.
 * Note that implementations of this listener are constructed internally by the SDK.
 */

public interface SASMediationInterstitialAdapterListener extends SASMediationAdapterListener {


    /**
     * Call this method to notify the SDK that ad has been successfully loaded during mediation process
     */
    void onInterstitialLoaded();

    /**
     * Call this method to notify the SDK that ad has been successfully shown during mediation process
     */
    void onInterstitialShown();

    /**
     * Call this method to notify the SDK that ad has failed to present during mediation process
     * @param reason Reason why the ad was not presented (used by SDK for debugging purpose only)
     */
    void onInterstitialFailedToShow(String reason);
}
