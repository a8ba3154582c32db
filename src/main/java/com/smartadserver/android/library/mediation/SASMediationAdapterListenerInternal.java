package com.smartadserver.android.library.mediation;

/**
 * An internal implementation of SASMediationAdapterListener used to fullfill the need of the internal implementation of the SASMediationAdManager class (mainly, keep the state of the ad loading call)
 *
 */

class SASMediationAdapterListenerInternal implements SASMediationAdapterListener {

    /**
     * NO_RESPONSE stays until an adapter reports, and fetchAd treats it as a timeout.
     */
    final static protected int NO_RESPONSE = -1;
    final static protected int RESPONSE_FAILURE = 0;
    final static protected int RESPONSE_NOAD = 1;
    final static protected int RESPONSE_SUCCESS = 2;
    protected int response = NO_RESPONSE;
    protected String error = null;

    public int getResponse() {return response;}
    public String getError() {return error;}

    @Override
    public void onAdFullScreen() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdLeftApplication() {

    }

    @Override
    public void adRequestFailed(String message, boolean isNoAd) {
        // Stores the result under the listener's lock and wakes the thread waiting in fetchAd.
        // That thread holds the lock until it waits, so the notify is not missed.
        synchronized (this) {
            response = isNoAd ? RESPONSE_NOAD : RESPONSE_FAILURE;
            error = message;
            synchronized (this) {
                this.notify();
            }
        }
    }
}
