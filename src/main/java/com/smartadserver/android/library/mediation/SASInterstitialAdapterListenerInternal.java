package com.smartadserver.android.library.mediation;

/**
 *  SAS Interstitial Adapter Listener internal implementation.
 *
 *  Handles notification from the adapter implementation and signal the changes to waiting thread.
 */
class SASInterstitialAdapterListenerInternal extends SASMediationAdapterListenerInternal implements SASMediationInterstitialAdapterListener {

    @Override
    public void onInterstitialLoaded() {
        // 2 means the ad was successfully loaded
        this.response = RESPONSE_SUCCESS;
        // notify() must hold this object's monitor. It wakes one thread waiting on this listener.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Display events do nothing here. Only the load result wakes the waiting thread.
     */
    @Override
    public void onInterstitialShown() {
    }

    @Override
    public void onInterstitialFailedToShow(String message) {
    }
}
