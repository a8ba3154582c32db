package com.smartadserver.android.showcase.creativepreviewer

import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse

/**
 * Callback interface for CreativePreviewerLoaderManager.loadAd()
 */
interface CreativePreviewerLoaderListener {
    /**
     * Called when adBidding is instantiated successfully
     */
    fun onSuccessInter(adBidding: SASBiddingAdResponse)

    /**
     * Called when adBidding is instantiated successfully
     */
    fun onSuccessBanner(adBidding: SASBiddingAdResponse)

    /**
     * Called when ad loading failed (because we couldn't fetch or parse the ad data or because the ad type is not supported)
     */
    fun onFailure(errorMessage: String)
}
