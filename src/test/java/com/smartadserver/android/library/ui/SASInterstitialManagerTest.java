/*
 * Drives SASInterstitialManager under Robolectric against the server StandIn answers for. setUp
 * clears StandIn and configures the shared SASConfiguration. load() stores the manager, attaches a
 * listener that records every callback name in order and keeps the loaded element, then waits for
 * the first callback. show() starts SASInterstitialActivity through an intent, which the test
 * builds itself from that intent. tearDown destroys the manager that load() stored, so each test
 * calls load() before it ends.
 */
package com.smartadserver.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.exception.SASAdDisplayException;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse;
import com.smartadserver.android.library.headerbidding.SASBiddingFormatType;
import com.smartadserver.android.library.headerbidding.SASBiddingManager;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The interstitial's jobs against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class SASInterstitialManagerTest {

    /**
     * The placement that is served an interstitial with insertion id 5002.
     */
    private static final SASAdPlacement INTERSTITIAL = new SASAdPlacement(1, 1002, 102, "");

    private Activity activity;
    private SASInterstitialManager manager;
    private SASAdElement loaded;
    private final List<String> events = new ArrayList<>();
    private final List<Exception> failures = new ArrayList<>();

    @Before
    public void setUp() {
        StandIn.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SASConfiguration.getSharedInstance().configure(activity, 1);
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void load(SASInterstitialManager interstitialManager) {
        // Assigned before the listener is set, so tearDown can destroy the manager even when the
        // load fails.
        manager = interstitialManager;
        manager.setInterstitialListener(new SASInterstitialManager.InterstitialListener() {
            public void onInterstitialAdLoaded(SASInterstitialManager m, SASAdElement adElement) { loaded = adElement; events.add("loaded"); }
            public void onInterstitialAdFailedToLoad(SASInterstitialManager m, Exception e) { failures.add(e); events.add("failed to load"); }
            public void onInterstitialAdFailedToShow(SASInterstitialManager m, Exception e) { failures.add(e); events.add("failed to show"); }
            public void onInterstitialAdShown(SASInterstitialManager m) { events.add("shown"); }
            public void onInterstitialAdClicked(SASInterstitialManager m) { events.add("clicked"); }
            public void onInterstitialAdDismissed(SASInterstitialManager m) { events.add("dismissed"); }
            public void onInterstitialAdVideoEvent(SASInterstitialManager m, int event) { events.add("video " + event); }
        });
        manager.loadAd();
        // Waits for any callback, including a failure, since failures also append to events.
        StandIn.await("the interstitial", 10000, () -> !events.isEmpty());
    }

    @Test
    public void showsTheAdInItsActivityUntilClosed() {
        load(new SASInterstitialManager(activity, INTERSTITIAL));
        assertEquals(5002, loaded.getInsertionId());

        // as the creative asks through the bridge
        ((SASAdView) manager.getInterstitialView()).getMRAIDController().setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}");
        manager.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not launch the started activity, so the test builds it from the intent
        // the manager started.
        SASInterstitialActivity hosting = Robolectric.buildActivity(SASInterstitialActivity.class, intent).setup().get();
        StandIn.await("shown", 10000, () -> events.contains("shown"));
        ViewGroup content = hosting.findViewById(android.R.id.content);
        // The manager's web view container must have moved into the hosting activity's content
        // view.
        assertTrue(manager.getInternalWebViewContainer().getParent() == content);
        StandIn.awaitRequest("/display/pixel/impression", r -> r.optJSONObject("query").optString("insertionId").equals("5002"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hosting.getRequestedOrientation());

        // the close button over the creative, at its top right
        View close = content.getChildAt(content.getChildCount() - 1);
        // A positive width keeps the right-edge check from passing on an unmeasured layout where
        // both sides would be 0.
        assertTrue(content.getWidth() > 0);
        // The button's right edge equals the content's width and its top is 0, which places it at
        // the top right.
        assertEquals(content.getWidth(), close.getRight());
        assertEquals(0, close.getTop());
        close.performClick();
        StandIn.await("dismissed", 10000, () -> events.contains("dismissed"));
        assertEquals("[loaded, shown, dismissed]", events.toString());
        assertTrue(hosting.isFinishing());
        // After the close the hosting activity drops the forced landscape and its orientation is
        // unspecified again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, hosting.getRequestedOrientation());
    }

    @Test
    public void noAdFailsToLoadAndThereIsThenNothingToShow() {
        // This placement is served no ad, so load ends in a single failed-to-load callback.
        load(new SASInterstitialManager(activity, new SASAdPlacement(1, 1999, 102, "")));
        assertTrue(String.valueOf(failures), failures.get(0) instanceof SASNoAdToDeliverException);

        // Showing with nothing loaded fails at once with SASAdDisplayException and starts no
        // activity.
        manager.show();
        assertEquals("[failed to load, failed to show]", events.toString());
        assertTrue(String.valueOf(failures), failures.get(1) instanceof SASAdDisplayException);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadsAHeaderBiddingAdWithNoFurtherAdCall() {
        // A one-slot array so the anonymous listener can hand the response back to the test.
        SASBiddingAdResponse[] response = new SASBiddingAdResponse[1];
        new SASBiddingManager(activity, INTERSTITIAL, SASBiddingFormatType.INTERSTITIAL, "EUR", new SASBiddingManager.SASBiddingManagerListener() {
            public void onBiddingManagerAdLoaded(SASBiddingAdResponse biddingAdResponse) { response[0] = biddingAdResponse; }
            public void onBiddingManagerAdFailedToLoad(Exception e) { failures.add(e); }
        }).load();
        StandIn.await("the bidding response", 10000, () -> response[0] != null || !failures.isEmpty());
        // Clears the bidding manager's own request, so the count at the end covers only the
        // interstitial's load.
        StandIn.clear();

        // A manager built from a bidding response loads from that response rather than from the
        // placement.
        load(new SASInterstitialManager(activity, response[0]));
        assertEquals("[loaded]", events.toString());
        // The loaded element carries the bidding response's price, with a CPM of 4.5.
        assertEquals(4.5, loaded.getBiddingAdPrice().getCpm(), 0);
        assertTrue(manager.isShowable());
        // No ad call was recorded after the clear, so loading from the response made no ad call of
        // its own.
        assertEquals(0, StandIn.requests("/display/adcall").size());
    }
}
