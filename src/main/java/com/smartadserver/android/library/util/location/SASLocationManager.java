package com.smartadserver.android.library.util.location;

import android.location.Location;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.location.SCSLocationManagerDataSource;
import com.smartadserver.android.library.util.SASConfiguration;

/**
 * Provides the location sent with the ad calls, as {@link SASConfiguration} allows it.
 */
public class SASLocationManager {

    // Unique shared instance
    private static SASLocationManager sharedInstance;

    /**
     * @return the unique shared instance
     */
    public static synchronized SASLocationManager getSharedInstance() {
        // Lazy creation under the class lock, so concurrent first calls still make only one
        // instance.
        if (sharedInstance == null) {
            sharedInstance = new SASLocationManager();
        }
        return sharedInstance;
    }

    /**
     * @return the location forced by the publisher if any, else the last known device location if the automatic
     * detection is allowed, else null.
     */
    public Location getLocation() {
        SCSLocationManagerDataSource dataSource = SASConfiguration.getSharedInstance();
        // A forced location wins even when automatic detection is disallowed. With neither, the
        // result is null.
        Location forcedLocation = dataSource.getForcedLocation();
        if (forcedLocation != null) {
            return forcedLocation;
        }
        return dataSource.isAutomaticLocationDetectionAllowed() ? SCSUtil.getAutomaticLocation() : null;
    }
}
