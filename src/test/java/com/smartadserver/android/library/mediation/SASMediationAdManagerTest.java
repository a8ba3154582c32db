/*
 * Loads each format through its public manager for pages whose mediation answers name
 * TestMediationAdapter, and checks what the adapter was asked, which pixels fired and which
 * listener events came back. Listener callbacks append to lists: events for successes and failures
 * for errors, which the wait helpers poll. TestMediationAdapter keeps its calls, listener and
 * parameters in static fields, so a test reads them and plays the mediated ad's clicks, closes and
 * rewards. setUp clears StandIn and the adapter's calls and builds a new Activity before
 * configuring, so every test sees only its own requests and calls.
 */
package com.smartadserver.android.library.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeAdManager;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager;
import com.smartadserver.android.library.ui.SASBannerView;
import com.smartadserver.android.library.ui.SASInterstitialManager;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mediation against the stand-in ad server, whose mediation ads name {@link TestMediationAdapter}: each format's
 * public call gets its ad from the adapter, fires the mediation ad's pixels and relays its events to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SASMediationAdManagerTest {

    private Activity activity;
    /**
     * Listener callbacks write these lists while polling waits read them, so copy-on-write lists
     * are used, which can be read while being written.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Exception> failures = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        StandIn.clear();
        TestMediationAdapter.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SASConfiguration.getSharedInstance().configure(activity, 1);
    }

    private void awaitEvent(String event) {
        // Stops waiting at the first failure as well, and the assert then shows that failure's
        // exception in place of a timeout.
        StandIn.await(event, 10000, () -> events.contains(event) || !failures.isEmpty());
        assertEquals("[]", failures.toString());
    }

    private static void awaitPixel(String pixel, int insertionId) {
        // Matches on the insertionId query value, so a pixel of another ad does not satisfy the
        // wait.
        StandIn.awaitRequest("/display/pixel/" + pixel, r -> r.optJSONObject("query").optString("insertionId").equals(String.valueOf(insertionId)));
    }

    private SASBannerView loadBanner(long pageId) {
        SASBannerView banner = new SASBannerView(activity);
        activity.setContentView(banner);
        banner.setBannerListener(new SASBannerView.BannerListener() {
            public void onBannerAdLoaded(SASBannerView view, SASAdElement adElement) { events.add("loaded"); }
            public void onBannerAdFailedToLoad(SASBannerView view, Exception e) { failures.add(e); }
            public void onBannerAdResized(SASBannerView view) { }
            public void onBannerAdExpanded(SASBannerView view) { events.add("expanded"); }
            public void onBannerAdCollapsed(SASBannerView view) { events.add("collapsed"); }
            public void onBannerAdClosed(SASBannerView view) { }
            public void onBannerAdClicked(SASBannerView view) { events.add("clicked"); }
            public void onBannerAdVideoEvent(SASBannerView view, int videoEvent) { }
        });
        SASAdPlacement placement = new SASAdPlacement(1, pageId, 101, "");
        // These extra parameters must reach the adapter's local parameters under
        // MEDIATION_EXTRA_PARAMETERS_KEY, which the first test checks.
        placement.setMediationExtraParameters(Collections.singletonMap("app", "showcase"));
        banner.loadAd(placement);
        // Returns on any event or failure, so each caller checks failures itself: the first test
        // expects none, and the second expects one.
        StandIn.await("the banner", 10000, () -> !events.isEmpty() || !failures.isEmpty());
        return banner;
    }

    @Test
    public void aBannerShowsTheFirstCandidateThatHasAnAdAndRelaysItsEvents() {
        SASConfiguration.getSharedInstance().setLoggingEnabled(true);
        SASBannerView banner = loadBanner(1101);
        assertEquals("[]", failures.toString());
        // The first candidate answers no fill, so the library asks the next candidate, which has
        // the ad.
        assertEquals("[banner noad, banner ad]", TestMediationAdapter.calls.toString());
        // the mediation's tracking gives the ad's own inventory id
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Mediation Infos") && log.msg.contains("\"inventoryId\": 7101")));
        // and is posted to the mediation log
        StandIn.awaitRequest("/api/mediationLog", r -> r.optString("body").contains("\"inventoryId\":7101"));
        assertEquals(Collections.singletonMap("app", "showcase"), TestMediationAdapter.localParameters.get(SASMediationAdapter.MEDIATION_EXTRA_PARAMETERS_KEY));
        // The adapter's own view is placed directly under the banner.
        assertTrue(TestMediationAdapter.bannerView.getParent() == banner);
        // The adapter reported 320 by 50, and scaling to a width of 640 gives 50 × 640 / 320 =
        // 100.
        assertEquals(100, banner.getOptimalHeight(640));
        awaitPixel("impression", 6102);

        // For a banner, a full-screen event from the adapter is relayed as expanded and a close as
        // collapsed, as the asserted events show.
        TestMediationAdapter.listener.onAdClicked();
        TestMediationAdapter.listener.onAdFullScreen();
        TestMediationAdapter.listener.onAdClosed();
        assertEquals("[loaded, clicked, expanded, collapsed]", events.toString());
        awaitPixel("click", 6102);
        banner.onDestroy();
    }

    @Test
    public void whenNoCandidateHasAnAdTheLoadFailsWithTheErrorsOfEachSdk() {
        loadBanner(1105).onDestroy();
        // The first candidate fails with a network error and the second with no fill, so no
        // candidate is left and the load fails.
        assertEquals("[banner error, banner noad]", TestMediationAdapter.calls.toString());
        // The load still ends in no ad to deliver, although one candidate reported a network error
        // and not a missing fill.
        assertTrue(String.valueOf(failures), failures.get(0) instanceof SASNoAdToDeliverException);
        // both candidates come from the same SDK: their errors are joined
        assertTrue(failures.get(0).getMessage(), failures.get(0).getMessage().endsWith("{Alpha=network error|no fill}"));
    }

    @Test
    public void anInterstitialIsShownByItsAdapterAndDismissedWhenItCloses() {
        SASInterstitialManager manager = new SASInterstitialManager(activity, new SASAdPlacement(1, 1102, 102, ""));
        manager.setInterstitialListener(new SASInterstitialManager.InterstitialListener() {
            public void onInterstitialAdLoaded(SASInterstitialManager m, SASAdElement adElement) { events.add("loaded"); }
            public void onInterstitialAdFailedToLoad(SASInterstitialManager m, Exception e) { failures.add(e); }
            public void onInterstitialAdFailedToShow(SASInterstitialManager m, Exception e) { failures.add(e); }
            public void onInterstitialAdShown(SASInterstitialManager m) { events.add("shown"); }
            public void onInterstitialAdClicked(SASInterstitialManager m) { events.add("clicked"); }
            public void onInterstitialAdDismissed(SASInterstitialManager m) { events.add("dismissed"); }
            public void onInterstitialAdVideoEvent(SASInterstitialManager m, int event) { }
        });
        manager.loadAd();
        awaitEvent("loaded");
        // show is called only after loaded, because the adapter's showInterstitial reports shown
        // through the listener it kept at load time.
        manager.show();
        awaitEvent("shown");
        awaitPixel("impression", 6103);

        TestMediationAdapter.listener.onAdClicked();
        // For an interstitial, the adapter's close is relayed as dismissed.
        TestMediationAdapter.listener.onAdClosed();
        awaitEvent("dismissed");
        assertEquals("[loaded, shown, clicked, dismissed]", events.toString());
        // A single request shows that the first candidate on page 1102 had the ad.
        assertEquals("[interstitial ad, show interstitial]", TestMediationAdapter.calls.toString());
        awaitPixel("click", 6103);
        manager.onDestroy();
    }

    @Test
    public void aRewardedVideoGivesThePlacementsRewardWhenItsAdapterCloses() {
        SASRewardedVideoManager manager = new SASRewardedVideoManager(activity, new SASAdPlacement(1, 1103, 103, ""));
        manager.setRewardedVideoListener(new SASRewardedVideoManager.RewardedVideoListener() {
            public void onRewardedVideoAdLoaded(SASRewardedVideoManager m, SASAdElement adElement) { events.add("loaded"); }
            public void onRewardedVideoAdFailedToLoad(SASRewardedVideoManager m, Exception e) { failures.add(e); }
            public void onRewardedVideoAdShown(SASRewardedVideoManager m) { events.add("shown"); }
            public void onRewardedVideoAdFailedToShow(SASRewardedVideoManager m, Exception e) { failures.add(e); }
            public void onRewardedVideoAdClicked(SASRewardedVideoManager m) { events.add("clicked"); }
            public void onRewardedVideoEndCardDisplayed(SASRewardedVideoManager m, android.view.ViewGroup view) { }
            public void onRewardedVideoAdClosed(SASRewardedVideoManager m) { events.add("closed"); }
            // Records the reward as its amount and currency, so a reward of 3 coins is recorded as
            // "3.0 coins".
            public void onRewardReceived(SASRewardedVideoManager m, SASReward reward) { events.add(reward.getAmount() + " " + reward.getCurrency()); }
            public void onRewardedVideoEvent(SASRewardedVideoManager m, int videoEvent) { }
        });
        manager.loadRewardedVideo();
        awaitEvent("loaded");
        manager.showRewardedVideo();
        awaitEvent("shown");
        awaitPixel("impression", 6104);

        // the adapter gives no reward of its own: the placement's is given
        ((SASMediationRewardedVideoAdapterListener) TestMediationAdapter.listener).onReward(null);
        TestMediationAdapter.listener.onAdClosed();
        awaitEvent("closed");
        // The reward event comes before closed, and its amount and currency are the placement's,
        // since the adapter passed null.
        assertEquals("[loaded, shown, 3.0 coins, closed]", events.toString());
        assertEquals("[rewarded ad, show rewarded]", TestMediationAdapter.calls.toString());
        manager.onDestroy();
    }

    @Test
    public void aNativeAdComesFromItsAdapterWithItsImpressionAndClick() {
        // A one-element array holds the result, because the anonymous listener can write only to
        // an effectively final variable.
        SASNativeAdElement[] loaded = new SASNativeAdElement[1];
        SASNativeAdManager manager = new SASNativeAdManager(activity, new SASAdPlacement(1, 1104, 104, ""));
        manager.setNativeAdListener(new SASNativeAdManager.NativeAdListener() {
            public void onNativeAdLoaded(SASNativeAdElement nativeAdElement) { loaded[0] = nativeAdElement; }
            public void onNativeAdFailedToLoad(Exception e) { failures.add(e); }
        });
        manager.loadNativeAd();
        StandIn.await("the native ad", 10000, () -> loaded[0] != null || !failures.isEmpty());
        assertEquals("[]", failures.toString());
        // the app renders the adapter's content, and a click on its call to action reaches the adapter
        assertEquals("Mediated native ad", loaded[0].getTitle());
        assertEquals("Install", loaded[0].getCalltoAction());
        LinearLayout view = new LinearLayout(activity);
        Button callToAction = new Button(activity);
        view.addView(callToAction);

        loaded[0].setOnClickListener((url, ad) -> events.add("clicked"));
        // The layout is registered but the button inside it is clicked, so the adapter's
        // registerView must have received the button among its views to give it a click handler.
        loaded[0].registerView(view);
        awaitPixel("impression", 6105);
        callToAction.performClick();
        // The adapter's click reaches the click listener set on the native element.
        assertEquals("[clicked]", events.toString());
        awaitPixel("click", 6105);
        loaded[0].unregisterView(view);
        // Unregistering the element reaches the adapter after the single native request.
        assertEquals("[native ad, unregister native]", TestMediationAdapter.calls.toString());
        manager.onDestroy();
    }
}
