package com.smartadserver.android.coresdk.components.trackingeventmanager;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventManagerTest.Event;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.network.SCSPixelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SCSViewabilityTrackingEventManagerTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        SCSPixelManager.releaseSharedInstance();
        SCSPixelManager.getSharedInstance(context);
        StandIn.clear();
    }

    @Test
    public void viewableEventFiresOnceItsAreaWasVisibleForItsTime() throws Exception {
        SCSViewabilityTrackingEventManager manager = new SCSViewabilityTrackingEventManager(new SCSTrackingEventDefaultFactory(
                Collections.singletonList(new Event("Viewable", "https://ads.example/pixel/viewable?site=[SITE]", true, 500))),
                Collections.singletonMap("SITE", "42"));

        manager.startViewabilityTracking();
        manager.viewabilityUpdated(new SCSViewabilityStatus(true, 0.4));
        Thread.sleep(800);
        assertTrue(StandIn.requests("/pixel/viewable").isEmpty());

        manager.viewabilityUpdated(new SCSViewabilityStatus(true, 0.8));
        StandIn.awaitRequest("/pixel/viewable", r -> r.optJSONObject("query").optString("site").equals("42"));
        manager.stopViewabilityTracking();
    }
}
