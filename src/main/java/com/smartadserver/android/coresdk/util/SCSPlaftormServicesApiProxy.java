package com.smartadserver.android.coresdk.util;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Access to the services of the device's platform (Google Play services or another one): location and advertising
 * identifier.
 */
public interface SCSPlaftormServicesApiProxy {

    /**
     * @return the last known location of the device, or null
     */
    @Nullable
    Location getPlatformLocation();

    /**
     * @return the advertising identifier of the device, or null if unavailable
     */
    @Nullable
    String getAdvertisingID(@NonNull Context context);

    /**
     * @return true if the user limited ad tracking
     */
    boolean isLimitAdTrackingEnabled(@NonNull Context context);
}
