package com.smartadserver.android.library.mediation;

/**
 * Listener interface used to notify the SDK of a native ad loading result.
 * Its methods must be called by SASMediationAdapter implementations.
 * Note that implementations of this listener are constructed internally by the SDK.
 */

public interface SASMediationNativeAdAdapterListener extends SASMediationAdapterListener {


    /**
     * Call this method to notify the SDK that ad has been successfully loaded during mediation process
     * @param mediationNativeAdContent : an instance where the received native ad information have been stored.
     */
    void onNativeAdLoaded(SASMediationNativeAdContent mediationNativeAdContent);

}
