package com.smartadserver.android.library.thirdpartybidding;

/**
 * An Interstitial bidder must implement this in order to be plugged as Header Bidder in the Smart AdServer Mobile SDK.
 */
public interface SASInterstitialBidderAdapter extends SASBidderAdapter {

    /**
     * Load the bidder interstitial.
     *
     * @param listener a SASInterstitialBidderAdapterListener that the Adapter can use to communicate with the SASInterstitialManager.
     */
    void loadBidderInterstitial(SASInterstitialBidderAdapterListener listener);

    /**
     * The SDK will call this method if it needs the Adapter to show the Interstitial.
     */
    void showBidderInterstitial();
}
