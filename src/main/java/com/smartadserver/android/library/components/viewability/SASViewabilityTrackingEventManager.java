package com.smartadserver.android.library.components.viewability;

import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;

/**
 * Library-facing viewability contract. Tracking is started before status updates are sent and
 * stopped to end them.
 */
public interface SASViewabilityTrackingEventManager {
    /**
     * Asks the @{@link com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEventManager}
     * to start viewability tracking.
     */
    void startViewabilityTracking();

    /**
     * Asks the @{@link com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEventManager}
     * to stop viewability tracking.
     */
    void stopViewabilityTracking();

    /**
     * Informs the @{@link com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEventManager} of an updated viewability status of the ad view.
     * Should be called only if viewability tracking has been started.
     * @param viewabilityStatus - {@link SCSViewabilityStatus} that contains important informations about the ad view and its exposure.
     */
    void viewabilityUpdated(@Nullable SCSViewabilityStatus viewabilityStatus);
}
