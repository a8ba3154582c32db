package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;

/**
 * An inline ad: an ad with its creatives. Once its wrappers are resolved, it also holds the impressions, error URLs,
 * tracking events, click trackers, viewability events and verifications of the wrappers it was reached through.
 */
public class SCSVastAdInline extends SCSVastAd {

    SCSVastAdInline() {
    }

    /**
     * Adds what a wrapper of this ad tracks to this ad. The ad server's extension of the nearest wrapper that has one
     * is kept when the ad has none.
     */
    void addWrapper(@NonNull SCSVastAd wrapper) {
        // The wrapper's lists are appended to the ad's own. Each call adds more, so passing the
        // same wrapper twice duplicates its URLs.
        impressionUrls.addAll(wrapper.impressionUrls);
        errorUrls.addAll(wrapper.errorUrls);
        viewabilityEvents.addAll(wrapper.viewabilityEvents);
        adVerifications.addAll(wrapper.adVerifications);
        // Every wrapper creative's tracking goes to every creative of the ad; creatives are not
        // matched by position.
        for (SCSVastLinearCreative wrapperCreative : wrapper.linearCreatives) {
            for (SCSVastLinearCreative creative : linearCreatives) {
                creative.trackingEvents.addAll(wrapperCreative.trackingEvents);
                creative.clickTrackingUrls.addAll(wrapperCreative.clickTrackingUrls);
            }
        }
        // The first non-null extension kept stays, so wrappers must be passed nearest first for
        // the nearest one to win.
        if (vastExtension == null) {
            vastExtension = wrapper.vastExtension;
        }
    }
}
