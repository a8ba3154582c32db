package com.smartadserver.android.instreamsdk.components;

import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;

/**
 * Viewability tracking of an ad: fires its viewability pixels once the ad player has been visible enough during
 * enough playback time.
 */
public interface SVSViewabilityTrackingEventManager {

    /**
     * Starts the viewability tracking.
     */
    void startViewabilityTracking();

    /**
     * Stops the viewability tracking.
     */
    void stopViewabilityTracking();

    /**
     * Informs the manager of the viewability of the ad player. Should be called only while tracking is started.
     *
     * @param viewabilityStatus the viewability status of the ad player
     */
    void viewabilityUpdated(@Nullable SCSViewabilityStatus viewabilityStatus);

    /**
     * Informs the manager of the playback time of the ad: only the time during which playback progresses counts
     * as exposition time.
     *
     * @param playbackTime the playback time in milliseconds, -1 when playback is paused or stalled
     */
    void playbackProgressedToTime(long playbackTime);
}
