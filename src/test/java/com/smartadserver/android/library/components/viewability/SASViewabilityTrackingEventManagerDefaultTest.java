/*
 * Feeds a viewability manager built over one consumable Viewable event and checks that its pixel
 * stays silent while the reported visible share is below the event's, then fires with the partner
 * macro replaced once the share rises above it.
 */
package com.smartadserver.android.library.components.viewability;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventDefaultFactory;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.network.SCSPixelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The viewability tracking of an ad, with the event and the manager that the display library makes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SASViewabilityTrackingEventManagerDefaultTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Releasing and re-creating the shared pixel manager gives each test a new one on the
        // Robolectric application, and clearing StandIn drops the requests of earlier tests.
        SCSPixelManager.releaseSharedInstance();
        SCSPixelManager.getSharedInstance(context);
        StandIn.clear();
    }

    @Test
    public void viewableEventFiresOnceItsAreaWasVisibleForItsTime() throws Exception {
        SASViewabilityTrackingEventManagerDefault manager = new SASViewabilityTrackingEventManagerDefault(new SCSTrackingEventDefaultFactory(
                Collections.singletonList(new SASViewabilityTrackingEvent("Viewable", "https://ads.example/pixel/viewable?partner=[OMIDPARTNER]", true, 500, 0.5))),
                null);

        manager.startViewabilityTracking();
        manager.viewabilityUpdated(new SCSViewabilityStatus(true, 0.4));
        // 800 ms outlasts the event's 500 ms, so the empty result shows that the 0.4 share, not a
        // lack of time, held the pixel back.
        Thread.sleep(800);
        assertTrue(StandIn.requests("/pixel/viewable").isEmpty());

        manager.viewabilityUpdated(new SCSViewabilityStatus(true, 0.8));
        // The 0.8 share is above the event's 0.5, so the pixel comes once the time has passed, and
        // the wait succeeds only after it arrives.
        StandIn.awaitRequest("/pixel/viewable", r -> r.optJSONObject("query").optString("partner").startsWith("Smartadserver/"));
        manager.stopViewabilityTracking();
    }
}
