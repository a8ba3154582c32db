package com.smartadserver.android.library.mediation;

import android.view.View;

/**
 * Listener interface used to notify the SDK of the loading result of an banner.
 * Its methods must be called by SASMediationAdapter implementations.
 * Note that implementations of this listener are constructed internally by the SDK.
 */

public interface SASMediationBannerAdapterListener extends SASMediationAdapterListener {

    /**
     * Call this method to notify the SDK that ad has been successfully loaded during mediation process
     * Call if no size information about the loaded banner is provided.
     *
     * @param bannerView The view inside which the ad is rendered. This view will be embedded inside the banner view of the SDK.
     */

    void onBannerLoaded(View bannerView);

    /**
     * Call this method to notify the SDK that ad has been successfully loaded during mediation process
     * Call if size information about the loaded banner is available.
     *
     * @param bannerView The view inside which the ad is rendered. This view will be embedded inside the banner view of the SDK.
     * @param width         The width of the loaded ad (in DIP pixels).
     * @param height        The height of the loaded ad (in DIP pixels).
     */
    void onBannerLoaded(View bannerView, int width, int height);
}
