package com.smartadserver.android.coresdk.util.location;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * Tells the location managers of the SDKs which location they may send.
 */
public interface SCSLocationManagerDataSource {

    /**
     * @return true if the location detected by the device may be used when no location is forced
     */
    boolean isAutomaticLocationDetectionAllowed();

    /**
     * @return the location forced by the publisher, or null
     */
    @Nullable
    Location getForcedLocation();
}
