package com.smartadserver.android.library.components.videotracking;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSVideoTrackingEvent;

/**
 * This object is used to implement tracking events for video playback monitoring.
 */
public class SASVideoTrackingEvent implements SCSVideoTrackingEvent {

    /**
     * Name of this event.
     */
    private final String  name;

    /**
     * URL of this event.
     */
    private final String  url;

    /** Flag indicating whether this event is consumable or not.*/
    private final boolean isConsumable;

    /** Time after which the event must be reported after impression. */
    private long eventOffset;

    /**
     * Constructor.
     * @param name    Name of the event.
     * @param url     URL string of the event.
     * @param eventOffset    time after which the event must be reported after impression
     */
    public SASVideoTrackingEvent(@NonNull String name, @NonNull String url, boolean isConsumable, long eventOffset) {
        this.name         = name;
        this.url          = url;
        this.isConsumable = isConsumable;
        this.eventOffset = eventOffset;
    }

    public SASVideoTrackingEvent(@NonNull String name, @NonNull String url, boolean isConsumable) {
        // -1 is the offset used when none is given.
        this(name, url, isConsumable, -1);
    }

    /**
     * Offset as given to the constructor, or -1 when none was given.
     */
    public long getEventOffset() {
        return eventOffset;
    }

    /**
     * Returns the name of this event.
     * @return The name of this event.
     */
    @NonNull
    public String getEventName() { return this.name; }

    /**
     * Returns the URL of this event.
     * @return The URL of this event.
     */
    @NonNull
    public String getEventUrl() { return this.url; }

    /**
     * Returns a flag indicating whether this event is consumable or not.
     * A consumable event is removed once its tracking has been performed.
     * A non consumable event is kept and can be tracked multiple times.
     * @return True if this event is consumable, false otherwise.
     */
    public boolean isEventConsumable() { return this.isConsumable; }
}
