package com.smartadserver.android.instreamsdk.util.location;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.location.SCSLocationManagerDataSource;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;

/**
 * Gives the location sent with the ad calls of the instream library, as {@link SVSConfiguration} allows it.
 */
public class SVSLocationManager {

    // Unique shared instance
    private static SVSLocationManager sharedInstance;

    // Tells which location may be sent
    private final SCSLocationManagerDataSource dataSource;

    /**
     * @return the unique shared instance
     */
    @NonNull
    public static synchronized SVSLocationManager getSharedInstance() {
        // Lazy creation under the class lock gives a single instance even with concurrent first
        // calls.
        if (sharedInstance == null) {
            // The shared configuration tells whether a location may be sent.
            sharedInstance = new SVSLocationManager(SVSConfiguration.getSharedInstance());
        }
        return sharedInstance;
    }

    private SVSLocationManager(SCSLocationManagerDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @return the location forced by the publisher if any, else the device location if its automatic detection is
     * allowed, else null
     */
    @Nullable
    public Location getLocation() {
        Location location = dataSource.getForcedLocation();
        // A forced location wins, even when automatic detection is not allowed.
        if (location == null && dataSource.isAutomaticLocationDetectionAllowed()) {
            // This may still give null when no device location is available.
            location = SCSUtil.getAutomaticLocation();
        }
        return location;
    }
}
