package com.smartadserver.android.library.ui.SphericalVideoView.OrientationProvider;

/**
 * Listener of a {@link SASImprovedOrientationSensorProvider}.
 */
public interface SASOrientationProviderListener {

    /**
     * Called when the provider's rotation matrix and gravity have been updated from the sensors.
     */
    void onOrientationUpdated();
}
