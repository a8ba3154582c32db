package com.smartadserver.android.library.thirdpartybidding;

import com.smartadserver.android.library.mediation.SASMediationInterstitialAdapterListener;

/**
 * Listener given to {@link SASInterstitialBidderAdapter#loadBidderInterstitial}: the bidder reports its interstitial
 * loading, display, clicks and failures the same way as a mediation interstitial adapter does.
 */
public interface SASInterstitialBidderAdapterListener extends SASMediationInterstitialAdapterListener {
}
