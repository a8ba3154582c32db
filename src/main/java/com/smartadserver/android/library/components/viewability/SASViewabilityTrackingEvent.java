package com.smartadserver.android.library.components.viewability;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEvent;

/**
 * This object is used to implement tracking events for ad viewability monitoring.
 */
public class SASViewabilityTrackingEvent implements SCSViewabilityTrackingEvent {

    /**
     * Name of this event.
     */
    private final String name;

    /**
     * URL of this event.
     */
    private final String url;

    /** Flag indicating whether this event is consumable or not.*/
    private final boolean isConsumable;

    /** Time (in ms) during which the ad must be visible before the event is reported. */
    private final long expositionTime;

    /** Share (0 to 1) of the ad area that must be visible for the event. */
    private final double area;

    /**
     * Constructor.
     * @param name           Name of the event.
     * @param url            URL string of the event.
     * @param isConsumable   whether the event is reported only once.
     * @param expositionTime time (in ms) during which the ad must be visible before the event is reported.
     * @param area           share (0 to 1) of the ad area that must be visible.
     */
    public SASViewabilityTrackingEvent(@NonNull String name, @NonNull String url, boolean isConsumable, long expositionTime, double area) {
        // All fields are final and set only here, so an event never changes after creation.
        this.name = name;
        this.url = url;
        this.isConsumable = isConsumable;
        this.expositionTime = expositionTime;
        this.area = area;
    }

    @NonNull
    public String getEventName() { return this.name; }

    @NonNull
    public String getEventUrl() { return this.url; }

    public boolean isEventConsumable() { return this.isConsumable; }

    /**
     * Example: 2000 with an area of 0.5 means half of the ad must be visible for 2 s.
     */
    public long getEventExpositionTime() { return this.expositionTime; }

    /**
     * 1 means the whole ad area must be visible.
     */
    public double getEventArea() { return this.area; }
}
