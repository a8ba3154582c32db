package com.smartadserver.android.instreamsdk.components;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.util.SCSConstants;

/**
 * Video tracking of an ad: fires the tracking pixels of the video events reported, and of the playback times reached.
 */
public interface SVSVideoTrackingEventManager {

    /**
     * Tracks a video event, such as {@link SCSConstants.VideoEvent#CLICK} or {@link SCSConstants.VideoEvent#SKIP}.
     *
     * @param videoEvent the video event to track
     */
    void trackVideoEvent(@NonNull SCSConstants.VideoEvent videoEvent);

    /**
     * Informs the manager of the viewability of the ad player.
     *
     * @param viewabilityStatus the viewability status of the ad player
     */
    void viewabilityUpdated(@Nullable SCSViewabilityStatus viewabilityStatus);

    /**
     * Informs the manager that the playback reached the given time, so that the events due by then are fired
     * (start, quartiles, progress offsets...).
     *
     * @param playbackTime the playback time in milliseconds
     */
    void playbackProgressedToTime(long playbackTime);
}
