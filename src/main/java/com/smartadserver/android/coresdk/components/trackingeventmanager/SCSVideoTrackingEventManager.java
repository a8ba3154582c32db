package com.smartadserver.android.coresdk.components.trackingeventmanager;

import android.content.Context;

import com.smartadserver.android.coresdk.network.SCSPixelManagerInterface;
import com.smartadserver.android.coresdk.util.SCSConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds offset-driven firing on top of name-based tracking. Video events with a non-negative offset
 * are queued by offset and fire once playback reaches them.
 */
public class SCSVideoTrackingEventManager extends SCSTrackingEventManager {

    /**
     * Sorted by increasing offset, so the head is always the next event due. Entries leave the
     * queue once passed, whether or not they are consumable.
     */
    private final ArrayList<SCSVideoTrackingEvent> videoEvents = new ArrayList<>();


    public SCSVideoTrackingEventManager(SCSTrackingEventFactory eventFactory, Map<String, String> macros) {
        super(eventFactory, macros);
        initializeVideoEventsTable();
    }


    SCSVideoTrackingEventManager(SCSTrackingEventFactory eventFactory, Map<String, String> macros, SCSPixelManagerInterface pixelManager) {
        super(eventFactory, macros, pixelManager);
        initializeVideoEventsTable();
    }

    /**
     * Video tracking event manager initialization
     *
     * @param context The context
     * @param eventFactory The event factory for the manager
     * @param macros The macro list
     *
     * @deprecated Use {@link SCSVideoTrackingEventManager#SCSVideoTrackingEventManager(SCSTrackingEventFactory, Map)} instead
     */
    @Deprecated
    public SCSVideoTrackingEventManager(Context context, SCSTrackingEventFactory eventFactory, HashMap<String, String> macros) {
        this(eventFactory, macros);
    }

    /**
     * Track the given video event.
     *
     * @param videoEvent The event to be tracked
     * @param variables replacement variable list
     */
    public synchronized void trackVideoEvent(SCSConstants.VideoEvent videoEvent, Map<String, String> variables) {
        trackEvent(videoEvent.toString(), variables, getAdditionalMacros());
    }

    /**
     * Track the given video event.
     *
     * @param videoEvent The event to be tracked
     * @param variables replacement variable list
     * @param sdkMacros replacement macro list
     *
     * @deprecated Use {@link SCSVideoTrackingEventManager#trackVideoEvent(SCSConstants.VideoEvent, Map)} instead
     */
    @Deprecated
    public synchronized void trackVideoEvent(SCSConstants.VideoEvent videoEvent, Map<String, String> variables, Map<String, String> sdkMacros) {
        trackEvent(videoEvent.toString(), variables, sdkMacros);
    }

    /**
     * When playback progresses, it should call this method, so that tracking events for the last period can be called.
     *
     * @param videoTimeMillis time elapsed since playback has started, in milliseconds.
     * @param variables variables.
     */
    public synchronized void playbackProgressedToTime(long videoTimeMillis, Map<String, String> variables) {
        if (videoEvents.size() <= 0) {
            return;
        }

        // Fires every event whose offset is at or before the given time, in offset order. A single
        // call at 10000 ms fires all events with offsets up to 10000. Because passed entries leave
        // the queue, seeking backwards never refires them. The base trackEvent still skips an
        // event whose consumable copy already fired by name.
        while (videoEvents.size() > 0 && videoTimeMillis >= videoEvents.get(0).getEventOffset()) {
            trackEvent(videoEvents.get(0), variables, getAdditionalMacros());
            // remove(Object) drops the first equal element, which is the head just fired.
            videoEvents.remove(videoEvents.get(0));
        }
    }

    /**
     * When playback progresses, it should call this method, so that tracking events for the last period can be called.
     *
     * @param videoTimeMillis time elapsed since playback has started, in milliseconds.
     * @param variables variables.
     * @param sdkMacros sdkMacros.
     *
     * @deprecated Use {@link SCSVideoTrackingEventManager#playbackProgressedToTime(long, Map)} instead
     */
    @Deprecated
    public synchronized void playbackProgressedToTime(long videoTimeMillis, Map<String, String> variables, Map<String, String> sdkMacros) {
        if (videoEvents.size() <= 0) {
            return;
        }

        while (videoEvents.size() > 0 && videoTimeMillis >= videoEvents.get(0).getEventOffset()) {
            trackEvent(videoEvents.get(0), variables, sdkMacros);
            videoEvents.remove(videoEvents.get(0));
        }
    }

    /**
     * Returns default replacement macro list. Can be overridden.
     */
    public Map<String, String> getAdditionalMacros() {
        // A new empty map on each call; subclasses override this to supply macros.
        return new HashMap<>();
    }

    /**
     * Returns the video event list.
     */
    public ArrayList<SCSVideoTrackingEvent> getVideoEvents() {
        return videoEvents;
    }

    /**
     * Collects the video events having a non-negative offset, sorted by increasing offset.
     */
    private synchronized void initializeVideoEventsTable() {
        for (SCSTrackingEvent event : getEvents()) {
            if (event instanceof SCSVideoTrackingEvent) {
                SCSVideoTrackingEvent videoTrackingEvent = (SCSVideoTrackingEvent) event;
                // Events with a negative offset are left out of the queue and can fire only by
                // name.
                if (videoTrackingEvent.getEventOffset() >= 0) {
                    videoEvents.add(videoTrackingEvent);
                }
            }
        }

        // Collections.sort is stable, so events with equal offsets keep the factory's order.
        Collections.sort(videoEvents, new Comparator<SCSVideoTrackingEvent>() {
            @Override
            public int compare(SCSVideoTrackingEvent videoTrackingEvent, SCSVideoTrackingEvent videoEvent) {
                if (videoTrackingEvent.getEventOffset() < videoEvent.getEventOffset()) {
                    return -1;
                } else if (videoTrackingEvent.getEventOffset() > videoEvent.getEventOffset()) {
                    return 1;
                }

                return 0;
            }
        });
    }
}
