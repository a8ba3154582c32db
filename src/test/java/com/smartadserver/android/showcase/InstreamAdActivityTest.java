/*
 * Starts InstreamAdActivity under Robolectric with a preroll placement passed as JSON in the
 * intent. It records each ad break event type from the activity's ad manager and checks the ad
 * call, the tracking pixels and the moment the content player starts. The listener is added after
 * create, once the ad manager exists, and before start, resume and the window being shown. StandIn
 * is cleared before each test so that its awaits see only this test's requests. The After method
 * pauses, stops and destroys each activity.
 */
package com.smartadserver.android.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.smartadserver.android.StandIn;
import com.smartadserver.android.instreamsdk.Playback;
import com.smartadserver.android.instreamsdk.admanager.SVSAdManager;
import com.smartadserver.android.instreamsdk.admanager.SVSCuePoint;
import com.smartadserver.android.instreamsdk.model.adbreak.event.SVSAdBreakEvent;
import com.smartadserver.android.instreamsdk.ui.SVSAdPlayerControls;
import com.smartadserver.android.instreamsdk.ui.SVSSkipButton;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The showcase's instream placement: the content video played with a preroll from the stand-in ad server, in an
 * ExoPlayer driven by the ad manager of InstreamAdActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class InstreamAdActivityTest {

    /**
     * The pageId is given as the string "2001", and the ad call query then carries siteid 1,
     * pgname 2001 and fmtid 201.
     */
    private static final String PLACEMENT = "{\"name\":\"Preroll\",\"description\":\"An ad before the content\",\"type\":4,"
            + "\"siteId\":1,\"pageId\":\"2001\",\"formatId\":201,\"target\":\"\"}";

    /**
     * Appended from the listener and read both by await polls and by a whole-list assertEquals, so
     * a copy-on-write list keeps those reads consistent.
     */
    private final List<Integer> adBreakEvents = new CopyOnWriteArrayList<>();
    private ActivityController<InstreamAdActivity> controller;

    @Before
    public void startActivity() {
        StandIn.clear();
        // as MainActivity does
        SVSConfiguration.getSharedInstance().configure(RuntimeEnvironment.getApplication(), 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstreamAdActivity.class).putExtra("placement", PLACEMENT);
        controller = Robolectric.buildActivity(InstreamAdActivity.class, intent).create();
        controller.get().getAdManager().addAdManagerListener(new SVSAdManager.AdManagerListener() {
            @Override
            public void onAdBreakEvent(SVSAdBreakEvent event) {
                adBreakEvents.add(event.getType());
            }

            @Override
            public void onCuePointsGenerated(List<SVSCuePoint> cuePoints) {
            }
        });
        // The rest of the lifecycle runs only after the listener is in place, so the first ad
        // break event is recorded.
        controller.start().postCreate(null).resume().visible();
        Playback.showWindow(controller.get());
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads whether the content player is set to play when ready, which is how the tests tell that
     * the ad break has handed over to the content.
     */
    private boolean contentPlays() {
        return ((PlayerView) controller.get().findViewById(R.id.contentPlayerView)).getPlayer().getPlayWhenReady();
    }

    @Test
    public void prerollPlaysBeforeTheContent() {
        JSONObject adCall = StandIn.awaitRequest("/ac", request -> true);
        assertEquals("POST", adCall.optString("method"));
        JSONObject query = adCall.optJSONObject("query");
        // The four query values are joined into one string so that a single assert checks them
        // all, for example "1/2001/201/1" for site, page, format and ab.
        assertEquals("1/2001/201/1", query.optString("siteid") + "/" + query.optString("pgname") + "/" + query.optString("fmtid") + "/" + query.optString("ab"));
        assertTrue(adCall.optString("body").startsWith("jsonMessage="));
        // Right after the ad call the content must not be set to play yet, because the preroll
        // runs first.
        assertEquals(false, contentPlays());

        Playback.await("the end of the ad break", 20000, () -> adBreakEvents.contains(SVSAdBreakEvent.AD_BREAK_ENDED));
        // Exactly two events, in this order, so a repeated start or end also fails.
        assertEquals(List.of(SVSAdBreakEvent.AD_BREAK_STARTED, SVSAdBreakEvent.AD_BREAK_ENDED), adBreakEvents);
        // Each of the six playback pixels must fire exactly once, and each with a pos query value
        // of "1".
        for (String event : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            List<JSONObject> pixels = Playback.pixels(event);
            assertEquals(event, 1, pixels.size());
            assertEquals(event, "1", pixels.get(0).optJSONObject("query").optString("pos"));
        }
        Playback.await("the content", 5000, this::contentPlays);
    }

    @Test
    public void adIsSkippedAfterItsDelayAndClickedThrough() {
        // The skip button is looked up in the decor view because the ad player controls add it
        // there, not in the activity's own layout.
        SVSSkipButton skipButton = Playback.find(controller.get().getWindow().getDecorView(), SVSSkipButton.class);
        Playback.await("the skip button", 20000, () -> skipButton.isEnabled() && skipButton.getVisibility() == View.VISIBLE);
        // Becoming enabled and visible alone must not send a skip pixel.
        assertTrue(Playback.pixels("skip").isEmpty());

        // the controls reset and given the ad again before the main looper runs: the button comes back
        SVSAdPlayerControls controls = Playback.find(controller.get().getWindow().getDecorView(), SVSAdPlayerControls.class);
        controls.resetLabels();
        controls.setCurrentAdObject(controller.get().getAdManager().getAdObject());
        // Running the pending main looper tasks applies the reset, so the button is disabled again
        // before its delay restarts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(skipButton.isEnabled());
        Playback.await("the skip button again", 5000, () -> skipButton.isEnabled() && skipButton.getVisibility() == View.VISIBLE);

        // A click on the controls opens the landing URL with ACTION_VIEW and sends a pixel with
        // e=click.
        controls.performClick();
        Intent clickThrough = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, clickThrough.getAction());
        assertTrue(clickThrough.getDataString().endsWith("/instream/landing?ab=1"));
        StandIn.awaitRequest("/instream/pixel", pixel -> "click".equals(pixel.optJSONObject("query").optString("e")));

        // Skipping ends the ad break and sends a skip pixel. Because the ad was not watched to the
        // end, no complete pixel may exist.
        skipButton.performClick();
        Playback.await("the end of the ad break", 5000, () -> adBreakEvents.contains(SVSAdBreakEvent.AD_BREAK_ENDED));
        StandIn.awaitRequest("/instream/pixel", pixel -> "skip".equals(pixel.optJSONObject("query").optString("e")));
        assertTrue(Playback.pixels("complete").isEmpty());
        Playback.await("the content", 5000, this::contentPlays);
    }
}
