package com.smartadserver.android.instreamsdk.components;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventFactory;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEvent;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of an {@link SVSViewabilityTrackingEventManager}: the exposition time is the playback time
 * elapsed while the player is visible enough, and the tracking URLs get the default VAST macros and [ABPOS].
 */
public class SVSViewabilityTrackingEventManagerDefault extends SCSViewabilityTrackingEventManager implements SVSViewabilityTrackingEventManager {

    // position of the ad in its ad break (1 for the first ad), 0 if unknown
    private int currentAdPodPosition = 0;

    // latest playback time reported, -1 while paused or stalled
    private long playbackTime = -1L;

    // playback time at the previous measure, -1 if none
    private long previousPlaybackTime = -1L;

    /**
     * @param trackingEventFactory the factory providing the viewability tracking events of the ad
     */
    public SVSViewabilityTrackingEventManagerDefault(@NonNull SCSTrackingEventFactory trackingEventFactory) {
        // The macro map given to the superclass is empty: the macros of each event are built in
        // getAdditionalMacrosForEvent instead.
        super(trackingEventFactory, new HashMap<String, String>());
    }

    /**
     * @param currentAdPodPosition the position of the ad in its ad break, 1 for the first ad
     */
    public void setCurrentAdPodPosition(int currentAdPodPosition) {
        this.currentAdPodPosition = currentAdPodPosition;
    }

    @Override
    public synchronized void playbackProgressedToTime(long playbackTime) {
        // Only stored here. The exposition interval is computed later, when the superclass asks
        // for it through getTimestampInterval.
        this.playbackTime = playbackTime;
    }

    /**
     * @return the playback time (ms) elapsed since the previous measure: 0 while paused, stalled or before any
     * progress, so that such time is not counted (nor resets the exposition already counted)
     */
    @Override
    protected synchronized long getTimestampInterval() {
        // Example: 2000 then 2500 gives 500 ms. A pause (-1), a first measure or a seek backwards
        // gives 0. After a pause, the stored -1 makes the first measure back 0 as well, so that
        // measure only sets the new base.
        long interval = (previousPlaybackTime >= 0 && playbackTime > previousPlaybackTime) ? playbackTime - previousPlaybackTime : 0;
        // The base is replaced even when 0 is returned, so the next interval starts from the
        // current time.
        previousPlaybackTime = playbackTime;
        return interval;
    }

    /**
     * {@inheritDoc}
     * @return the default VAST macros, with ABPOS once the position of the ad is known
     */
    @Override
    public Map<String, String> getAdditionalMacrosForEvent(SCSViewabilityTrackingEvent trackingEvent) {
        return SVSVideoTrackingEventManagerDefault.macros(currentAdPodPosition);
    }
}
