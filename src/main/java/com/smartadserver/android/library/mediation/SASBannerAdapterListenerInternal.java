package com.smartadserver.android.library.mediation;

import android.view.View;

/**
 *  SAS Banner Adapter Listener internal implementation.
 *
 *  Handles notification from the adapter implementation and signal the changes to waiting thread.
 */
class SASBannerAdapterListenerInternal extends SASMediationAdapterListenerInternal implements SASMediationBannerAdapterListener {

    /** Reference to the mediated banner if any */
    private View mediatedBanner = null;

    /** Banner width */
    private int bannerWidth = -1;

    /** Banner height */
    private int bannerHeight = -1;

    /** Get the mediated loaded banner if any (may be null) */
    public View getMediatedBanner() {
        return mediatedBanner;
    }

    /** Get the mediated loaded banner width  (may be -1 if the adapter has not been called back with the banner) */
    public int getBannerWidth() {
        return bannerWidth;
    }

    /** Get the mediated loaded banner height (may be -1 if the adapter has not been called back with the banner)*/
    public int getBannerHeight() {
        return bannerHeight;
    }

    @Override
    public void onBannerLoaded(View mediatedBanner) {
        // -1 matches the field defaults and marks the banner size as unknown.
        onBannerLoaded(mediatedBanner,-1,-1);
    }

    @Override
    public void onBannerLoaded(View mediatedBanner, int bannerWidth, int bannerHeight) {
        // 2 means the ad was successfully loaded
        this.response = RESPONSE_SUCCESS;
        // The banner and its size are stored before notify, so a waiting thread reads them once it
        // is woken.
        this.mediatedBanner = mediatedBanner;
        this.bannerWidth = bannerWidth;
        this.bannerHeight = bannerHeight;
        // notify() needs this object's monitor, or it throws IllegalMonitorStateException.
        synchronized (this) {
            notify();
        }
    }


}
