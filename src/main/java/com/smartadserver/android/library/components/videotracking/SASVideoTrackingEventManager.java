package com.smartadserver.android.library.components.videotracking;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.util.SCSConstants;

/**
 * Library-facing video tracking contract. Implementations forward reported events and playback
 * progress to the tracking event manager.
 */
public interface SASVideoTrackingEventManager {

    /**
     * Track a video ad event, such as @{@link SCSConstants.VideoEvent#START}, @{@link SCSConstants.VideoEvent#COMPLETE}...
     * @param videoEvent  the video event to track.
     */
    void trackVideoEvent(@NonNull SCSConstants.VideoEvent videoEvent);

    /**
     * Informs the @{@link com.smartadserver.android.coresdk.components.trackingeventmanager.SCSVideoTrackingEventManager} that the video playback progressed to the specified time,
     * so that some time based video tracking event (@{@link SCSConstants.VideoEvent#MILESTONE_25}, @{@link SCSConstants.VideoEvent#MILESTONE_50}, etc.)
     * can be fired at the right time.
     * @param playbackTime  the current video playback time in milliseconds.
     */
    void playbackProgressedToTime(long playbackTime);
}
