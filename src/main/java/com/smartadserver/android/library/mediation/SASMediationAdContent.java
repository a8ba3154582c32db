package com.smartadserver.android.library.mediation;

import android.view.View;

import com.smartadserver.android.library.exception.SASAdDisplayException;

/**
 * The abstract class which wraps the loaded ad content
 */
public abstract class SASMediationAdContent {

    /**
     * Ad display event listener
     */
    public interface SASMediationAdContentListener {

        /**
         * This callback is called if the ad could not be shown.
         *
         * @param errorMessage A string describing the actual error
         */
        void onMediationAdFailedToShow(String errorMessage);

        /**
         * This callback is called when the ad was successfully shown.
         */
        void onMediationAdShown();
    }


    /**
     * Only show() sets this, so it stays null until show is called.
     */
    private SASMediationAdContentListener listener;

    /**
     * Get the listener to handle display events for this ad
     *
     * @return the listener
     */
    public SASMediationAdContentListener getListener() {
        // Returns null before show has been called.
        return listener;
    }

    /**
     * Show the ad to the user
     *
     * @param listener A {@link SASMediationAdContentListener} listening to ad's visibility event
     * @throws SASAdDisplayException if the ad can not be displayed
     */
    public void show(SASMediationAdContentListener listener) throws SASAdDisplayException {
        // Subclasses overriding show must call super.show, or getListener will not return this
        // listener when reporting shown or failed events.
        this.listener = listener;
    }

    /**
     * Free any resources and assets of loaded content
     */
    public abstract void onDestroy();

    /**
     * Get the native ad content.
     *
     * @return the SASMediationNativeAdContent or null if there is no native content
     */
    public abstract SASMediationNativeAdContent getNativeAdContent();

    /**
     * Get the view for the mediated ad.
     *
     * @return the ad view or null if there is no view
     */
    public abstract View getMediatedAdView();
}
