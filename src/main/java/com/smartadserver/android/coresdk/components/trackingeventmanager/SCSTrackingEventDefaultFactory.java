package com.smartadserver.android.coresdk.components.trackingeventmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Default {@link SCSTrackingEventFactory} implementation that is based on a list of tracking events.
 * An optional event filter can be applied in order to conditionally filter the initial list of events.
 */
public class SCSTrackingEventDefaultFactory implements SCSTrackingEventFactory {

    /**
     * Filter interface that indicates if a given event is valid.
     */
    public interface EventFilter {

        /**
         * Indicates whether a given event is valid, i.e. it will be present in the final list of tracking events.
         * @param event The event to test
         * @return true if the event is validated and will be kept in the final list of tracking events.
         */
        boolean isEventValid(SCSTrackingEvent event);
    }

    // The list of tracking events
    private List<SCSTrackingEvent> events;


    /**
     * Initialize an instance of a {@link SCSTrackingEventDefaultFactory}
     * @param events the initial list of tracking events.
     * @param filter the events filter that will be applied on initial events list. Can be null, which means no filter will be used.
     */
    public SCSTrackingEventDefaultFactory(List<SCSTrackingEvent> events, EventFilter filter) {

        // With a filter, events becomes a new list holding only the accepted events, in their
        // original order. Without one, the caller's list is kept as given, so later changes to it
        // show through getTrackingEvents.
        if (filter != null) {
            this.events = filterEvents(events, filter);
        } else {
            this.events = events;
        }

    }

    /**
     * Initialize an instance of {@link SCSTrackingEventDefaultFactory} without any event filter.
     * @param events the initial list of tracking events.
     */
    public SCSTrackingEventDefaultFactory(List<SCSTrackingEvent> events) {
        this(events, null);
    }

    @Override
    public List<SCSTrackingEvent> getTrackingEvents() {
        return events;
    }

    /**
     * Always builds a fresh list and leaves the input untouched. An empty input yields an empty
     * list.
     */
    private static ArrayList<SCSTrackingEvent> filterEvents(List<SCSTrackingEvent> initialEvents, EventFilter filter) {

        ArrayList<SCSTrackingEvent> filteredEvents = new ArrayList<>();

        for (SCSTrackingEvent event : initialEvents) {
            if (filter.isEventValid(event)) {
                filteredEvents.add(event);
            }
        }

        return filteredEvents;
    }
}
