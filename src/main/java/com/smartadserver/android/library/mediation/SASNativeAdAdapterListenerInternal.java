/*
 * Stores the success code and the adapter's native content, then wakes a thread waiting on this
 * listener so it can read that content through getMediationNativeAdContent.
 */
package com.smartadserver.android.library.mediation;

class SASNativeAdAdapterListenerInternal extends SASMediationAdapterListenerInternal implements SASMediationNativeAdAdapterListener {

    private SASMediationNativeAdContent mediationNativeAdContent = null;

    public SASMediationNativeAdContent getMediationNativeAdContent() {
        return mediationNativeAdContent;
    }

    @Override
    public void onNativeAdLoaded(SASMediationNativeAdContent mediationNativeAdContent) {
        // 2: loading succeeded
        response = RESPONSE_SUCCESS;
        this.mediationNativeAdContent = mediationNativeAdContent;
        // notify must run while holding this object's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (this) {
            notify();
        }
    }

}
