package com.smartadserver.android.coresdk.components.trackingeventmanager;

/**
 * Base tracking event interface
 */
public interface SCSTrackingEvent {

    /**
     * Name of the tracking event
     */
    String getEventName();

    /**
     * The tracking URL
     */
    String getEventUrl();

    /**
     * Define if the event can be tracked only once within a Creative Display.
     * If true, the event is triggered once, and can fire again at the next ad Display
     * If false, the event can be fired several times within a given Display.
     */
    boolean isEventConsumable();

}
