package com.smartadserver.android.coresdk.components.trackingeventmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.network.SCSPixelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SCSTrackingEventManagerTest {

    /**
     * A tracking event as the ad responses give them.
     */
    static class Event implements SCSVideoTrackingEvent, SCSViewabilityTrackingEvent {
        final String name;
        final String url;
        final boolean consumable;
        final long offset;

        Event(String name, String url, boolean consumable, long offset) {
            this.name = name;
            this.url = url;
            this.consumable = consumable;
            this.offset = offset;
        }

        public String getEventName() {
            return name;
        }

        public String getEventUrl() {
            return url;
        }

        public boolean isEventConsumable() {
            return consumable;
        }

        public long getEventOffset() {
            return offset;
        }

        public long getEventExpositionTime() {
            return offset;
        }

        public double getEventArea() {
            return 0.5;
        }
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        SCSPixelManager.releaseSharedInstance();
        SCSPixelManager.getSharedInstance(context);
        StandIn.clear();
    }

    @Test
    public void eventsFireTheirPixelsWithMacrosAndVariablesReplaced() {
        SCSTrackingEventManager manager = new SCSTrackingEventManager(new SCSTrackingEventDefaultFactory(Arrays.asList(
                new Event("click", "https://ads.example/pixel/click?site=[SITE]&ab=[ABPOS]&num1=0&", false, -1),
                new Event("impression", "https://ads.example/pixel/impression", true, -1))),
                Collections.singletonMap("SITE", "42"));

        manager.trackEvent("click", Collections.singletonMap("num1={0}&", "7"), Collections.singletonMap("ABPOS", "2"));
        manager.trackEvent("click", Collections.emptyMap());
        manager.trackEvent("impression", Collections.emptyMap());
        assertFalse(manager.trackEvent("impression", Collections.emptyMap()));

        StandIn.awaitRequest("/pixel/click", r -> r.optJSONObject("query").optString("site").equals("42")
                && r.optJSONObject("query").optString("ab").equals("2") && r.optJSONObject("query").optString("num1").equals("7"));
        StandIn.await("the pixels", 10000, () -> StandIn.requests("/pixel/.*").size() == 3);
        assertEquals(2, StandIn.requests("/pixel/click").size());
    }
}
