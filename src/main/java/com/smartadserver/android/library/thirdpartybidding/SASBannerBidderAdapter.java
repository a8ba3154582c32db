package com.smartadserver.android.library.thirdpartybidding;

/**
 * A Banner bidder must implement this in order to be plugged as Header Bidder in the Smart AdServer Mobile SDK.
 */
public interface SASBannerBidderAdapter extends SASBidderAdapter {

    /**
     * Load the bidder banner.
     *
     * @param listener a SASBannerBidderAdapterListener that the Adapter can use to communicate with the SDK.
     */
    void loadBidderBanner(SASBannerBidderAdapterListener listener);
}
