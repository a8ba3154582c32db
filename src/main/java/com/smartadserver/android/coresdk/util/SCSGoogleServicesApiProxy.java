package com.smartadserver.android.coresdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * {@link SCSPlaftormServicesApiProxy} of the devices with Google Play services: the advertising identifier comes from
 * Google Play services, the location from the platform's location providers.
 */
public class SCSGoogleServicesApiProxy implements SCSPlaftormServicesApiProxy {

    @NonNull
    private final Context context;

    public SCSGoogleServicesApiProxy(@NonNull Context context) {
        // Only the application context is kept, so the proxy never holds on to the context it was
        // given.
        this.context = context.getApplicationContext();
    }

    @Nullable
    @Override
    public Location getPlatformLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked. Each may have no last location, and then it is
            // skipped.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The most recent fix wins, whichever provider gave it.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException ignored) {
            // the app holds no location permission
        }
        return best;
    }

    @Nullable
    private AdvertisingIdClient.Info getAdvertisingIdInfo(@NonNull Context context) {
        try {
            // blocking call: the callers run off the main thread
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            // Any failure to get the advertising info gives null, so both methods below see "no
            // info".
            return null;
        }
    }

    @Nullable
    @Override
    public String getAdvertisingID(@NonNull Context context) {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo(context);
        return info != null ? info.getId() : null;
    }

    @Override
    public boolean isLimitAdTrackingEnabled(@NonNull Context context) {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo(context);
        // With no info, limit ad tracking is reported as disabled.
        return info != null && info.isLimitAdTrackingEnabled();
    }
}
