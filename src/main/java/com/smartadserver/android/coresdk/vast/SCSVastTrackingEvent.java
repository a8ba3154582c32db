package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSVideoTrackingEvent;
import com.smartadserver.android.coresdk.util.SCSConstants;

import java.util.Arrays;

/**
 * A VAST &lt;Tracking&gt; node of a linear creative: the event name, its offset as written in the VAST document (for
 * progress events) and the tracking URL. {@link SCSVastTrackingEventFactory} gives it its offset in milliseconds.
 */
public class SCSVastTrackingEvent implements SCSVideoTrackingEvent {

    @NonNull
    private final String eventName;

    @Nullable
    private final String offset;

    @NonNull
    private final String eventUrl;

    /**
     * Playback position in milliseconds at which the event fires, or -1 when it fires by name only
     * or has not been computed.
     */
    private final long eventOffset;

    /**
     * Constructor.
     *
     * @param eventName the event name, such as "start" or "progress"
     * @param offset    the offset of the event as written in the VAST document, or null
     * @param eventUrl  the tracking URL
     */
    public SCSVastTrackingEvent(@NonNull String eventName, @Nullable String offset, @NonNull String eventUrl) {
        // An event built here has no computed position (-1) until SCSVastTrackingEventFactory
        // rebuilds it with one.
        this(eventName, offset, eventUrl, -1);
    }

    /**
     * Package-private so that only the factory, in this package, sets a computed offset.
     */
    SCSVastTrackingEvent(@NonNull String eventName, @Nullable String offset, @NonNull String eventUrl, long eventOffset) {
        this.eventName = eventName;
        this.offset = offset;
        this.eventUrl = eventUrl;
        this.eventOffset = eventOffset;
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
     * @return the offset of the event as written in the VAST document, or null
     */
    @Nullable
    public String getOffset() {
        return offset;
    }

    /**
     * Events that can happen several times in a display (click, pause, mute...) are not consumable.
     */
    @Override
    public boolean isEventConsumable() {
        return !SCSConstants.VideoEvent.NON_CONSUMABLE_EVENTS.contains(SCSConstants.VideoEvent.enumValueFromEventName(eventName));
    }

    /**
     * @return the playback position in milliseconds at which the event fires, or -1 if it fires by name only
     */
    @Override
    public long getEventOffset() {
        return eventOffset;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SCSVastTrackingEvent)) {
            return false;
        }
        SCSVastTrackingEvent event = (SCSVastTrackingEvent) other;
        // The computed offset takes part in equality, so a factory copy equals its parsed original
        // only when both offsets are -1.
        return eventName.equals(event.eventName) && eventUrl.equals(event.eventUrl)
                && (offset == null ? event.offset == null : offset.equals(event.offset)) && eventOffset == event.eventOffset;
    }

    @Override
    public int hashCode() {
        // eventOffset is boxed to a Long here, which keeps the hash consistent with equals.
        return Arrays.hashCode(new Object[]{eventName, offset, eventUrl, eventOffset});
    }
}
