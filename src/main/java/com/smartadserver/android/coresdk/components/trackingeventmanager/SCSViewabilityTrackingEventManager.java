package com.smartadserver.android.coresdk.components.trackingeventmanager;

import android.content.Context;

import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.network.SCSPixelManagerInterface;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracking event manager that tracks events that are based on a visibility status. These viewability trigger status
 * are made of two different parts: a minimal area visible on screen and a minimal time during which the area must be
 * reached.
 */
public class SCSViewabilityTrackingEventManager extends SCSTrackingEventManager {

    private final static String TAG = "SCSViewabilityTrackingEventManager";
    /**
     * Only the polling period. Each tick credits the actual wall-clock time elapsed, not this
     * constant.
     */
    private final static int TIMER_INTERVAL_MS = 250;

    private ArrayList<EventProgression> viewabilityEvents = new ArrayList<>();
    /**
     * Tracks how long one viewability event's area criterion has been met without interruption.
     */
    protected class EventProgression {

        private SCSViewabilityTrackingEvent event;

        private long currentDuration;

        /**
         * Identity comes from a random id rather than the wrapped event, so two progressions for
         * the same event stay distinct under removeAll.
         */
        private long id = new Random().nextLong();

        public EventProgression(SCSViewabilityTrackingEvent event) {
            this.event = event;
            resetCurrentDuration();
        }

        public void increaseCurrentDuration(long toAdd) {
            currentDuration += toAdd;
        }

        public void resetCurrentDuration() {
            currentDuration = 0;
        }

        public boolean isDurationReached() {
            return currentDuration >= getDuration();
        }

        public long getCurrentDuration() {
            return currentDuration;
        }

        public String getName() {
            return event.getEventName();
        }

        public long getDuration() {
            return event.getEventExpositionTime();
        }

        public double getArea() {
            return event.getEventArea();
        }

        public String getUrl() {
            return event.getEventUrl();
        }

        public SCSViewabilityTrackingEvent getEvent() {
            return event;
        }

        /**
         * Used by removeAll in monitorViewabilityEvents.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;

            if (!(object instanceof EventProgression)) return false;

            EventProgression that = (EventProgression) object;

            if (id != that.id) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }
    }

    private Timer timer;
    private long previousTimestamp;
    private SCSViewabilityStatus currentViewabilityStatus;


    /**
     * SCSViewabilityTrackingEventManager initialization.
     *
     * @param eventFactory The factory that will provide the viewability tracking events
     * @param macros The macros that can eventually be used in a tracking event url.
     */
    public SCSViewabilityTrackingEventManager(SCSTrackingEventFactory eventFactory, Map<String, String> macros) {
        super(eventFactory, macros);
        initializeViewabilityEventsTable();
    }

    SCSViewabilityTrackingEventManager(SCSTrackingEventFactory eventFactory, Map<String, String> macros, SCSPixelManagerInterface pixelManager) {
        super(eventFactory, macros, pixelManager);
        initializeViewabilityEventsTable();
    }

    /**
     * SCSViewabilityTrackingEventManager initialization.
     * @param context The context
     * @param eventFactory The factory that will provide the viewability tracking events
     * @param macros The macros that can eventually be used in a tracking event url.
     *
     * @deprecated Use {@link SCSViewabilityTrackingEventManager#SCSViewabilityTrackingEventManager(SCSTrackingEventFactory, Map)} instead
     */
    @Deprecated
    public SCSViewabilityTrackingEventManager(Context context, SCSTrackingEventFactory eventFactory, HashMap<String, String> macros) {
        this(eventFactory, macros);
    }

    private synchronized void initializeViewabilityEventsTable() {
        for (SCSTrackingEvent event : getEvents()) {
            if (event instanceof SCSViewabilityTrackingEvent) {
                SCSViewabilityTrackingEvent viewabilityTrackingEvent =  (SCSViewabilityTrackingEvent) event;
                EventProgression eventProgression = new EventProgression(viewabilityTrackingEvent);
                viewabilityEvents.add(eventProgression);
            }
        }
    }

    /**
     * Start the viewability monitoring.
     */
    public void startViewabilityTracking() {
        // Clearing previousTimestamp makes the first tick's interval -1, which resets every
        // accumulated duration. Time from an earlier session is therefore never carried over.
        currentViewabilityStatus = null;
        previousTimestamp = -1;
        startTrackingTimer();
    }

    /**
     * Stop the viewability monitoring.
     */
    public void stopViewabilityTracking() {
        stopTrackingTimer();
    }

    /**
     * Method called by client for every viewability update.
     * @param viewabilityStatus The status provided by the viewability manager.
     */
    public void  viewabilityUpdated(SCSViewabilityStatus viewabilityStatus) {
        currentViewabilityStatus = viewabilityStatus;
    }


    /**
     * Internal method that provide additional replacement variables to the viewability tracking event.
     * Override this method and return additional variables, if needed.
     */
    public Map<String, String> getVariablesForEvent(SCSViewabilityTrackingEvent event) {
        return new HashMap<>();
    }

    /**
     * Internal method that provide additional replacement macros to the viewability tracking event.
     * Override this method and return additional macros, if needed.
     */
    public Map<String, String> getAdditionalMacrosForEvent(SCSViewabilityTrackingEvent event) {
        return new HashMap<>();
    }


    public ArrayList<EventProgression> getViewabilityEvents() {
        return viewabilityEvents;
    }

    private void startTrackingTimer() {
        // Only one timer can exist, so repeated start calls are ignored. The first tick runs at
        // once, then every 250 ms on the Timer's own thread.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerFired();
                }
            }, 0, TIMER_INTERVAL_MS);
        }
    }


    private void stopTrackingTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and the next start creates
            // a new one.
            timer.cancel();
            timer = null;
        }
    }

    private void timerFired() {
        // The status is read once into a local so a concurrent viewabilityUpdated cannot change it
        // mid-tick. With no status yet, nothing is measured and previousTimestamp stays untouched.
        SCSViewabilityStatus status = this.currentViewabilityStatus;
        if (status == null) {
            return;
        }

        monitorViewabilityEvents(status.isViewable(), status.getPercentage());
    }

    private synchronized void monitorViewabilityEvents(boolean viewability, double area) {
        // A non-viewable status counts as zero area, which fails every criterion above 0 and
        // resets those durations.
        if (!viewability) {
            area = 0;
        }

        if (viewabilityEvents.size() > 0) {
            // One interval is measured per tick and shared by all events.
            long delta = getTimestampInterval();
            // Finished events are collected and removed after the loop, so the list is not
            // modified while it is being iterated.
            ArrayList<EventProgression> events_to_delete = new ArrayList<>();
            for (EventProgression item : viewabilityEvents) {
                if (updateViewabilityStatusForEvent(item, area, delta)) {
                    events_to_delete.add(item);
                }
            }

            viewabilityEvents.removeAll(events_to_delete);
        }
    }

    private boolean updateViewabilityStatusForEvent(EventProgression eventProgression, double area, long deltaTime) {
        boolean result = false;

        // If the area is attained and time since last check is not negative
        if ((area >= eventProgression.getArea()) && (deltaTime >= 0)) {
            eventProgression.increaseCurrentDuration(deltaTime);
            if (eventProgression.isDurationReached()) {
                SCSLog.getSharedInstance().logDebug(TAG, "Viewability criteria reached for pixel '" + eventProgression.getName() + "' after " + eventProgression.getCurrentDuration() + " ms");
                result = true;
                // Once fired, the progression is removed from viewabilityEvents and never measured
                // again, even if the event is not consumable.
                trackEvent(eventProgression.getEvent(), getVariablesForEvent(eventProgression.getEvent()), getAdditionalMacrosForEvent(eventProgression.getEvent()));
            }
        } else {
            eventProgression.resetCurrentDuration();
        }

        return result;
    }


    /**
     * Returns -1 on the first call after a reset, otherwise the milliseconds since the previous
     * call, and always advances previousTimestamp. A wall-clock step backwards yields a negative
     * interval, which resets durations.
     */
    protected long getTimestampInterval() {
        long currentTimestamp = System.currentTimeMillis();
        long interval;

        if (previousTimestamp != -1) {
            interval = (currentTimestamp - previousTimestamp);
        } else {
            interval = -1;
        }

        previousTimestamp = currentTimestamp;

        return interval;
    }
}
