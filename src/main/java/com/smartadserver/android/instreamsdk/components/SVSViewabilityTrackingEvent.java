package com.smartadserver.android.instreamsdk.components;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEvent;

/**
 * A viewability tracking event: a tracking event of the ad, fired once the ad player has shown the given share of its
 * area during the given playback time.
 */
public class SVSViewabilityTrackingEvent implements SCSViewabilityTrackingEvent {

    // the tracking event of the ad (name, url)
    private final SCSTrackingEvent trackingEvent;

    // playback time (ms) during which the area must be visible
    private final long expositionTime;

    // share (0 to 1) of the area that must be visible
    private final double area;

    /**
     * @param trackingEvent  the tracking event of the ad
     * @param expositionTime the playback time (ms) during which the area must be visible
     * @param area           the share (0 to 1) of the player area that must be visible
     */
    public SVSViewabilityTrackingEvent(@NonNull SCSTrackingEvent trackingEvent, long expositionTime, double area) {
        // Name, URL and consumability are delegated to this event, so they always match it.
        this.trackingEvent = trackingEvent;
        // For example, 2000 ms with an area of 0.5 means half of the player visible for two
        // seconds of playback.
        this.expositionTime = expositionTime;
        // Not checked: values outside 0 to 1 are kept as given.
        this.area = area;
    }

    @Override
    public long getEventExpositionTime() {
        return expositionTime;
    }

    @Override
    public double getEventArea() {
        return area;
    }

    @NonNull
    @Override
    public String getEventName() {
        return trackingEvent.getEventName();
    }

    @NonNull
    @Override
    public String getEventUrl() {
        return trackingEvent.getEventUrl();
    }

    @Override
    public boolean isEventConsumable() {
        return trackingEvent.isEventConsumable();
    }
}
