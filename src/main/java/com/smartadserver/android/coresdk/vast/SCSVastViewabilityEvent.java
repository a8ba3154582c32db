/*
 * Holds one immutable name and URL pair of a viewability event for the tracking manager. Whether
 * it may fire only once is derived from its name through the viewability event constants, and
 * equality and hashing both rest on the name and the URL together.
 */
package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;
import com.smartadserver.android.coresdk.util.SCSConstants;

import java.util.Arrays;

/**
 * A URL of a VAST &lt;ViewableImpression&gt; node, named after its element: Viewable, NotViewable or ViewUndetermined.
 */
public class SCSVastViewabilityEvent implements SCSTrackingEvent {

    @NonNull
    private final String eventName;

    @NonNull
    private final String eventUrl;

    SCSVastViewabilityEvent(@NonNull String eventName, @NonNull String eventUrl) {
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

    @Override
    public boolean isEventConsumable() {
        // Consumable unless the enum value matched from the name is in the non-consumable set.
        return !SCSConstants.ViewabilityEvent.NON_CONSUMABLE_EVENTS.contains(SCSConstants.ViewabilityEvent.enumValueFromEventName(eventName));
    }

    @Override
    public boolean equals(Object other) {
        // Two events with the same name and URL are equal, consistent with hashCode below.
        return other instanceof SCSVastViewabilityEvent && eventName.equals(((SCSVastViewabilityEvent) other).eventName)
                && eventUrl.equals(((SCSVastViewabilityEvent) other).eventUrl);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{eventName, eventUrl});
    }
}
