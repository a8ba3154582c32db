package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An &lt;Ad&gt; of a VAST document. An instance of this class itself is a wrapper, which points at another VAST
 * document; an inline ad is an {@link SCSVastAdInline}.
 */
public class SCSVastAd {

    /**
     * Fields are package-private so the parser and SCSVastAdInline fill them directly.
     */
    @Nullable
    String adId;
    /** Position of the ad in its ad pod, or -1 for an ad outside any pod */
    int sequence = -1;
    @Nullable
    String adSystem;
    /** URL of the wrapped VAST document, for a wrapper */
    @Nullable
    String wrappedVastUrl;
    @Nullable
    SCSVastAdExtension vastExtension;
    @NonNull
    final List<String> impressionUrls = new ArrayList<>();
    @NonNull
    final List<String> errorUrls = new ArrayList<>();
    @NonNull
    final List<SCSVastLinearCreative> linearCreatives = new ArrayList<>();
    @NonNull
    final List<SCSVastViewabilityEvent> viewabilityEvents = new ArrayList<>();
    @NonNull
    final List<SCSVastAdVerification> adVerifications = new ArrayList<>();

    /**
     * Package-private, so ads are only created inside this package.
     */
    SCSVastAd() {
    }

    /**
     * @return the id of the ad, or null
     */
    @Nullable
    public String getAdId() {
        return adId;
    }

    /**
     * @return the name of the ad server that served the ad, or null
     */
    @Nullable
    public String getAdSystem() {
        return adSystem;
    }

    /**
     * @return the error URLs, with their [ERRORCODE] macro
     */
    @NonNull
    public List<String> getErrorUrls() {
        // The live list is returned, so changes made by the caller change the ad.
        return errorUrls;
    }

    /**
     * @return the impression URLs
     */
    @NonNull
    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    /**
     * @return the linear creatives, in document order
     */
    @NonNull
    public SCSVastLinearCreative[] getLinearCreatives() {
        // A new array is built on each call, so changing it leaves the ad untouched.
        return linearCreatives.toArray(new SCSVastLinearCreative[0]);
    }

    /**
     * @return the ad server's extension, or null if the ad has none
     */
    @Nullable
    public SCSVastAdExtension getVastExtension() {
        return vastExtension;
    }

    /**
     * @return the viewability events
     */
    @NonNull
    public List<SCSVastViewabilityEvent> getViewabilityEvents() {
        return viewabilityEvents;
    }

    /**
     * @return the ad verifications, for Open Measurement
     */
    @NonNull
    public List<SCSVastAdVerification> getAdVerification() {
        // The live list is returned, not a copy.
        return adVerifications;
    }
}
