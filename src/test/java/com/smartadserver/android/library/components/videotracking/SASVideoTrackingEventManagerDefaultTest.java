package com.smartadserver.android.library.components.videotracking;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventDefaultFactory;
import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.library.util.SASLibraryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The tracking of a video's events, with the events and the manager that the video layer makes of an ad: a consumable
 * event fires once, another each time, an event with an offset when the playback reaches it, with the macros and the
 * playback position replaced in its URL.
 */
@RunWith(RobolectricTestRunner.class)
public class SASVideoTrackingEventManagerDefaultTest {

    /**
     * Each test gets a fresh shared pixel manager and an empty StandIn request log, so pixel
     * counts hold only this test's requests.
     */
    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        SCSPixelManager.releaseSharedInstance();
        SCSPixelManager.getSharedInstance(context);
        StandIn.clear();
    }

    @Test
    public void eventsFireTheirPixelsOnceOrEachTimeAtTheirOffsetWithMacrosAndPositionReplaced() {
        // start and progress are consumable, click is not, and progress has an offset of 5000 ms.
        SASVideoTrackingEventManagerDefault manager = new SASVideoTrackingEventManagerDefault(new SCSTrackingEventDefaultFactory(Arrays.asList(
                new SASVideoTrackingEvent("start", "https://ads.example/pixel/start?partner=[OMIDPARTNER]", true),
                new SASVideoTrackingEvent("click", "https://ads.example/pixel/click", false),
                new SASVideoTrackingEvent("progress", "https://ads.example/pixel/progress5?num1=[eventValue]", true, 5000))), false);

        // The consumable start fires once and click fires each time. With the progress pixel that
        // makes 1 + 2 + 1 = 4 requests.
        manager.trackVideoEvent(SCSConstants.VideoEvent.START);
        manager.trackVideoEvent(SCSConstants.VideoEvent.START);
        manager.trackVideoEvent(SCSConstants.VideoEvent.CLICK);
        manager.trackVideoEvent(SCSConstants.VideoEvent.CLICK);
        // 4000 ms is short of the 5000 ms offset and fires nothing. 6000 ms passes it, and
        // [eventValue] becomes the position in seconds, "6.0".
        manager.playbackProgressedToTime(4000);
        manager.playbackProgressedToTime(6000);

        StandIn.awaitRequest("/pixel/progress5", r -> r.optJSONObject("query").optString("num1").equals("6.0"));
        StandIn.await("the pixels", 10000, () -> StandIn.requests("/pixel/.*").size() == 4);
        // [OMIDPARTNER] is replaced with "Smartadserver/" followed by the library version.
        assertEquals("Smartadserver/" + SASLibraryInfo.getSharedInstance().getVersion(),
                StandIn.requests("/pixel/start").get(0).optJSONObject("query").optString("partner"));
        assertEquals(2, StandIn.requests("/pixel/click").size());
    }
}
