package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A VAST &lt;Verification&gt; node: the verification vendor, its parameters, its resources and its tracking events,
 * handed to Open Measurement.
 */
public class SCSVastAdVerification {

    @Nullable
    private final String vendor;

    @Nullable
    private final String verificationParameters;

    @NonNull
    private final List<SCSVastAdVerificationResource> resources;

    @NonNull
    private final List<SCSVastAdVerificationEvent> trackingEvents;

    /**
     * The lists are stored as given, not copied, so later changes made by the caller show through
     * the getters.
     */
    public SCSVastAdVerification(@Nullable String vendor, @Nullable String verificationParameters,
                                 @NonNull List<SCSVastAdVerificationResource> resources,
                                 @NonNull List<SCSVastAdVerificationEvent> trackingEvents) {
        this.vendor = vendor;
        this.verificationParameters = verificationParameters;
        this.resources = resources;
        this.trackingEvents = trackingEvents;
    }

    /**
     * @return the vendor key of the verification
     */
    @Nullable
    public String getVendor() {
        // Null when the node has no vendor.
        return vendor;
    }

    /**
     * @return the parameters passed to the verification script
     */
    @Nullable
    public String getVerificationParameters() {
        return verificationParameters;
    }

    /**
     * @return the resources of the verification
     */
    @NonNull
    public List<SCSVastAdVerificationResource> getResources() {
        return resources;
    }

    /**
     * @return the tracking events of the verification
     */
    @NonNull
    public List<SCSVastAdVerificationEvent> getTrackingEvents() {
        return trackingEvents;
    }
}
