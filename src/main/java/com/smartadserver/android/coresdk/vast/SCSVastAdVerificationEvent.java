/*
 * Holds the name and URL of one tracking event of an ad verification, as the parser builds it from
 * a Tracking element that has both text and an event attribute, and reports itself to the tracking
 * event manager as consumable.
 */
package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;

/**
 * A tracking event of a VAST &lt;Verification&gt; node, such as verificationNotExecuted.
 */
public class SCSVastAdVerificationEvent implements SCSTrackingEvent {

    @NonNull
    private final String eventName;

    @NonNull
    private final String eventUrl;

    public SCSVastAdVerificationEvent(@NonNull String eventName, @NonNull String eventUrl) {
        this.eventName = eventName;
        this.eventUrl = eventUrl;
    }

    @NonNull
    @Override
    public String getEventName() {
        return eventName;
    }

    @NonNull
    @Override
    public String getEventUrl() {
        return eventUrl;
    }

    /**
     * Returns true for every instance, whatever the event name.
     */
    @Override
    public boolean isEventConsumable() {
        return true;
    }
}
