package com.smartadserver.android.coresdk.components.trackingeventmanager;

/**
 * Tracking event of a video, which may be fired when the playback reaches an offset.
 */
public interface SCSVideoTrackingEvent extends SCSTrackingEvent {

    /**
     * The playback position, in milliseconds, at which the event fires, or a negative value for an event that is not
     * bound to a position.
     */
    long getEventOffset();
}
