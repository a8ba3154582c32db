package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventFactory;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SCSTrackingEventFactory} of the tracking events of a VAST linear creative. With a known video duration, each
 * event gets the playback position at which it fires: its own offset for progress events, 0 for start, 1 s for
 * firstSecond and 25, 50 and 75 % of the duration for the quartiles. Other events, and all events when the duration is
 * unknown (VPAID), fire by name only.
 */
public class SCSVastTrackingEventFactory implements SCSTrackingEventFactory {

    @NonNull
    private final List<SCSTrackingEvent> trackingEvents = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param vastTrackingEvents the tracking events of the creative
     * @param videoDuration      the duration of the video in milliseconds, or -1 if unknown
     */
    public SCSVastTrackingEventFactory(@NonNull ArrayList<SCSVastTrackingEvent> vastTrackingEvents, long videoDuration) {
        for (SCSVastTrackingEvent event : vastTrackingEvents) {
            // A duration of 0 or -1 gives -1 to every event, progress events included, because
            // percentage offsets cannot be resolved without it.
            long offset = videoDuration > 0 ? offsetOf(event, videoDuration) : -1;
            // A new event is built because events are immutable, and the input list is left
            // unchanged.
            trackingEvents.add(new SCSVastTrackingEvent(event.getEventName(), event.getOffset(), event.getEventUrl(), offset));
        }
    }

    private static long offsetOf(SCSVastTrackingEvent event, long duration) {
        // An explicit offset takes precedence over the name-based positions below.
        if (event.getOffset() != null) {
            return SCSTimeUtil.parseTimeOffset(event.getOffset(), duration);
        }
        SCSConstants.VideoEvent videoEvent = SCSConstants.VideoEvent.enumValueFromEventName(event.getEventName());
        if (videoEvent == null) {
            return -1;
        }
        switch (videoEvent) {
            case START:
                return 0;
            case FIRST_SECOND:
                return 1000;
            case FIRST_QUARTILE:
                // Integer division truncates: for a 30001 ms video, the quartiles fall at 7500,
                // 15000 and 22500 ms.
                return duration / 4;
            case MIDPOINT:
                return duration / 2;
            case THIRD_QUARTILE:
                // Multiplying before dividing keeps precision: 30001 * 3 / 4 gives 22500, whereas
                // 30001 / 4 * 3 gives 22500 only by chance.
                return duration * 3 / 4;
            // Complete and every other event fire by name only.
            default:
                return -1;
        }
    }

    @NonNull
    @Override
    public List<SCSTrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }
}
