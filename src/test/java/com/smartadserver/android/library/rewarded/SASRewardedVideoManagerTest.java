/*
 * Drives SASRewardedVideoManager under Robolectric against the server that StandIn answers for,
 * and checks the callback order and the requests StandIn recorded. setUp clears StandIn's recorded
 * requests and configures the shared SASConfiguration before any manager exists. load() then
 * builds the manager, wires both listeners and blocks until the first callback arrives. Every
 * listener callback appends to events or failures in arrival order, so a test asserts on one flat
 * sequence. tearDown destroys the manager that load() stored, so each test has to call load()
 * before it ends.
 */
package com.smartadserver.android.library.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASInterstitialActivity;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The rewarded video's jobs against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class SASRewardedVideoManagerTest {

    private Activity activity;
    private SASRewardedVideoManager manager;
    /**
     * Callback names in arrival order; video events are recorded as "video " plus the int the
     * library passed, never interpreted here.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds exceptions from both failed-to-load and failed-to-show, so index 0 is the load failure
     * and index 1 the show failure in the second test.
     */
    private final List<Exception> failures = new ArrayList<>();
    /**
     * Set only by onRewardReceived; it stays null if no reward was granted.
     */
    private SASReward reward;
    /**
     * Captured from onVideoPrepared so the test can pause and resume the real player and make the
     * library see those state changes.
     */
    private SimpleExoPlayer player;

    @Before
    public void setUp() {
        StandIn.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SASConfiguration.getSharedInstance().configure(activity, 1);
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        // Runs the work that onDestroy posted to the main looper, so none of it leaks into the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void load(SASAdPlacement placement) {
        manager = new SASRewardedVideoManager(activity, placement);
        manager.setRewardedVideoListener(new SASRewardedVideoManager.RewardedVideoListener() {
            public void onRewardedVideoAdLoaded(SASRewardedVideoManager m, SASAdElement adElement) { events.add("loaded"); }
            public void onRewardedVideoAdFailedToLoad(SASRewardedVideoManager m, Exception e) { failures.add(e); }
            public void onRewardedVideoAdShown(SASRewardedVideoManager m) { events.add("shown"); }
            // Records both the exception and an event name, so a show failure also shows up in the
            // ordered sequence.
            public void onRewardedVideoAdFailedToShow(SASRewardedVideoManager m, Exception e) { failures.add(e); events.add("failed to show"); }
            public void onRewardedVideoAdClicked(SASRewardedVideoManager m) { events.add("clicked"); }
            public void onRewardedVideoEndCardDisplayed(SASRewardedVideoManager m, ViewGroup view) { events.add("end card"); }
            public void onRewardedVideoAdClosed(SASRewardedVideoManager m) { events.add("closed"); }
            public void onRewardReceived(SASRewardedVideoManager m, SASReward r) { reward = r; events.add("reward"); }
            public void onRewardedVideoEvent(SASRewardedVideoManager m, int videoEvent) { events.add("video " + videoEvent); }
        });
        manager.setNativeVideoStateListener(new SASAdView.NativeVideoStateListener() {
            public void onVideoPrepared(SimpleExoPlayer p) { player = p; }
            public void onVideoCompleted(SimpleExoPlayer p) { }
        });
        manager.loadRewardedVideo();
        // Returns on the first callback of either kind, so a failed load ends the wait at once and
        // the test's assertions report it.
        StandIn.await("the rewarded video", 10000, () -> !events.isEmpty() || !failures.isEmpty());
    }

    @Test
    public void showsTheVideoGivesTheRewardAtItsEndThenTheEndCardAndCloses() {
        load(new SASAdPlacement(1, 1003, 103, ""));
        assertEquals("[]", failures.toString());
        // Robolectric does not launch the activity this starts; the next three lines pick up its
        // intent and build the hosting activity by hand.
        manager.showRewardedVideo();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SASInterstitialActivity hosting = Robolectric.buildActivity(SASInterstitialActivity.class, intent).setup().get();
        // the application pauses the video as it starts, then plays it on
        StandIn.awaitWithClock("the start", 10000, () -> events.contains("video 0"));
        // Pausing and resuming the player is what produces the pause and resume pixels, each
        // checked for exactly one hit at the end.
        player.pause();
        player.play();
        StandIn.awaitWithClock("the end card", 10000, () -> events.contains("end card"));
        // The reward is granted before the end card, as the sequence checked below shows: "reward"
        // comes right before the first "end card".
        assertEquals("coins", reward.getCurrency());
        assertEquals(5, reward.getAmount(), 0);
        // the media log gives the video's duration as such
        StandIn.awaitRequest("/log/intake", r -> r.optString("body").contains("media_loading_time")
                && Pattern.compile("\"duration\":[1-9]").matcher(r.optString("body")).find());

        // a replay from the end card plays the video again, with no second reward
        ArrayList<View> replay = new ArrayList<>();
        // The replay control is found by its content description, not by its visible text.
        hosting.getWindow().getDecorView().findViewsWithText(replay, "Replay", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        replay.get(0).performClick();
        // The replay runs the video a second time to its end card, but the reward count must stay
        // at one.
        StandIn.awaitWithClock("the second end card", 10000, () -> Collections.frequency(events, "end card") == 2);
        assertEquals(1, Collections.frequency(events, "reward"));

        // the close button over the video
        ViewGroup content = hosting.findViewById(android.R.id.content);
        // The close button is the last child added to the activity's content view, so it lies over
        // the video.
        content.getChildAt(content.getChildCount() - 1).performClick();
        StandIn.await("closed", 10000, () -> events.contains("closed"));
        // The full order across both plays: the second play emits only "video 3", not the start
        // and quartile events of the first.
        assertEquals("[loaded, shown, video 0, video 1, video 2, video 4, video 5, video 6, video 7, reward, end card, video 11, video 3, end card, video 11, closed]", events.toString());
        assertTrue(hosting.isFinishing());
        // Each tracking pixel must have been hit exactly once, so neither the replay nor the pause
        // and resume sent a duplicate.
        for (String pixel : new String[]{"start", "pause", "resume", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            assertEquals(pixel, 1, StandIn.requests("/display/pixel/" + pixel).size());
        }
    }

    @Test
    public void anAdOfAnotherFormatFailsToLoadAndThereIsThenNothingToShow() {
        // This placement is served with an ad of another format, so load ends in a failure and no
        // event is recorded.
        load(new SASAdPlacement(1, 1002, 102, ""));
        assertEquals("[]", events.toString());
        assertTrue(failures.get(0).getMessage(), failures.get(0).getMessage().startsWith("The ad received is not a valid rewarded video ad"));

        // Show is called right after the failed load with no wait, so the failed-to-show callback
        // must arrive synchronously for the next assertion to hold.
        manager.showRewardedVideo();
        assertEquals("[failed to show]", events.toString());
        assertTrue(failures.get(1).getMessage(), failures.get(1).getMessage().startsWith("The ad received does no contain a valid rewarded video ad"));
    }
}
