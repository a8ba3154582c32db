package com.smartadserver.android.library.thirdpartybidding;

import com.smartadserver.android.library.mediation.SASMediationBannerAdapterListener;

/**
 * Listener given to {@link SASBannerBidderAdapter#loadBidderBanner}: the bidder reports its banner loading, clicks and
 * failures the same way as a mediation banner adapter does.
 */
public interface SASBannerBidderAdapterListener extends SASMediationBannerAdapterListener {
}
