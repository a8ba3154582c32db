package com.smartadserver.android.coresdk.components.trackingeventmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventManagerTest.Event;
import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.util.SCSConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SCSVideoTrackingEventManagerTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        SCSPixelManager.releaseSharedInstance();
        SCSPixelManager.getSharedInstance(context);
        StandIn.clear();
    }

    @Test
    public void videoEventsAndOffsetsFireTheirPixels() {
        SCSVideoTrackingEventManager manager = new SCSVideoTrackingEventManager(new SCSTrackingEventDefaultFactory(Arrays.asList(
                new Event("start", "https://ads.example/pixel/start?ts=[TIMESTAMP]", true, -1),
                new Event("progress", "https://ads.example/pixel/progress10", true, 10000),
                new Event("progress", "https://ads.example/pixel/progress5?num1=0&", true, 5000))),
                Collections.singletonMap("TIMESTAMP", "123"));

        manager.trackVideoEvent(SCSConstants.VideoEvent.START, Collections.emptyMap());
        StandIn.awaitRequest("/pixel/start", r -> r.optJSONObject("query").optString("ts").equals("123"));

        manager.playbackProgressedToTime(6000, Collections.singletonMap("num1={0}&", "6"));
        StandIn.awaitRequest("/pixel/progress5", r -> r.optJSONObject("query").optString("num1").equals("6"));
        manager.playbackProgressedToTime(12000, Collections.emptyMap());
        StandIn.awaitRequest("/pixel/progress10", r -> true);
        assertEquals(3, StandIn.requests("/pixel/.*").size());
    }
}
