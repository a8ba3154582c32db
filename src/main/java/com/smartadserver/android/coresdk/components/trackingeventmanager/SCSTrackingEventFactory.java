package com.smartadserver.android.coresdk.components.trackingeventmanager;

import java.util.List;

/**
 * Interface to be implemented by factories that will be used to instantiate the appropriate tracking events for
 * a {@link SCSTrackingEventManager}.
 */
public interface SCSTrackingEventFactory {

    /**
     * Generate the list of tracking events based on the expected format.
     * @return The list of tracking events that will be fired.
     */
    List<SCSTrackingEvent> getTrackingEvents();
}
