/*
 * Checks how SCSVastTrackingEventFactory turns VAST tracking events into video tracking events
 * that carry a playback offset in milliseconds, for a known and an unknown video duration. It also
 * checks which events end up consumable. offsets() builds a factory for a list and a duration and
 * collects each resulting event's offset in order.
 */
package com.smartadserver.android.coresdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSVideoTrackingEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback positions at which the tracking events of a VAST creative fire.
 */
public class SCSVastTrackingEventFactoryTest {

    /**
     * Assumes each event the factory returns is an SCSVideoTrackingEvent; the cast throws
     * otherwise.
     */
    private static List<Long> offsets(ArrayList<SCSVastTrackingEvent> events, long duration) {
        List<Long> offsets = new ArrayList<>();
        for (SCSTrackingEvent event : new SCSVastTrackingEventFactory(events, duration).getTrackingEvents()) {
            offsets.add(((SCSVideoTrackingEvent) event).getEventOffset());
        }
        return offsets;
    }

    @Test
    public void eventsGetTheirOffsetFromTheVideoDuration() {
        ArrayList<SCSVastTrackingEvent> events = new ArrayList<>(Arrays.asList(
                new SCSVastTrackingEvent("start", null, "https://ads.example/start"),
                new SCSVastTrackingEvent("thirdQuartile", null, "https://ads.example/q3"),
                new SCSVastTrackingEvent("progress", "00:00:05", "https://ads.example/p5"),
                new SCSVastTrackingEvent("progress", "50%", "https://ads.example/p50"),
                new SCSVastTrackingEvent("pause", null, "https://ads.example/pause")));

        // At 20000 ms, start is 0 and thirdQuartile (75%) is 15000. Progress at 00:00:05 is 5000
        // and progress at 50% is 10000, while pause has no position, so its offset is -1.
        assertEquals(Arrays.asList(0L, 15000L, 5000L, 10000L, -1L), offsets(events, 20000));
        // unknown duration (VPAID): every event fires by name
        assertEquals(Arrays.asList(-1L, -1L, -1L, -1L, -1L), offsets(events, -1));
        // After the factory has run, start is expected to be consumable and pause not.
        assertTrue(events.get(0).isEventConsumable());
        assertFalse(events.get(4).isEventConsumable());
    }
}
