/*
 * Hands a TestBidderAdapter to a banner, interstitial, rewarded or native load and checks both
 * sides of the exchange. One side is the "bidder" object the library put in the ad call's body,
 * read back by bidOfTheAdCall from StandIn's recorded requests. The other is the adapter's calls
 * list and the listener events. awaitEvent ends a wait on the expected event or on any failure.
 * Where the adapter renders the ad itself, a test plays clicks and closes through the listener the
 * adapter kept. setUp clears StandIn's requests, so bidOfTheAdCall finds only the current test's
 * first ad call; the last test clears again between its two loads for the same reason.
 */
package com.smartadserver.android.library.thirdpartybidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeAdManager;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager;
import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter.CompetitionType;
import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter.RenderingType;
import com.smartadserver.android.library.ui.SASBannerView;
import com.smartadserver.android.library.ui.SASInterstitialManager;
import com.smartadserver.android.library.util.SASConfiguration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A third party bidder handed to the ad calls: its bid goes with the call, and the stand-in's answer decides who
 * renders (a keyword bidder wins on the placement's deal keywords, a price bidder by beating the ad's price).
 */
@RunWith(RobolectricTestRunner.class)
public class SASBidderAdapterTest {

    private Activity activity;
    /**
     * CopyOnWriteArrayList lets callbacks append while the await condition reads these lists from
     * the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Exception> failures = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        StandIn.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SASConfiguration.getSharedInstance().configure(activity, 1);
    }

    private void awaitEvent(String event) {
        // Stopping on any failure keeps a failed load from using up the whole wait; callers then
        // assert on failures themselves.
        StandIn.await(event, 10000, () -> events.contains(event) || !failures.isEmpty());
    }

    private static JSONObject bidOfTheAdCall() throws Exception {
        // The predicate accepts any request, so this takes the first ad call recorded since the
        // last clear. Its body is a JSON string parsed here, and getJSONObject throws if it has no
        // "bidder" key.
        return new JSONObject(StandIn.awaitRequest("/display/adcall", r -> true).getString("body")).getJSONObject("bidder");
    }

    /**
     * Attaches the banner to the activity's content view and asserts the load succeeded, so
     * callers always get a loaded banner back.
     */
    private SASBannerView loadBanner(TestBidderAdapter bidder) {
        SASBannerView banner = new SASBannerView(activity);
        activity.setContentView(banner);
        banner.setBannerListener(new SASBannerView.BannerListener() {
            public void onBannerAdLoaded(SASBannerView view, SASAdElement adElement) { events.add("loaded"); }
            public void onBannerAdFailedToLoad(SASBannerView view, Exception e) { failures.add(e); }
            public void onBannerAdResized(SASBannerView view) { }
            public void onBannerAdExpanded(SASBannerView view) { }
            public void onBannerAdCollapsed(SASBannerView view) { }
            public void onBannerAdClosed(SASBannerView view) { }
            public void onBannerAdClicked(SASBannerView view) { events.add("clicked"); }
            public void onBannerAdVideoEvent(SASBannerView view, int videoEvent) { }
        });
        // The bidder goes in as the second argument; the third is passed as null.
        banner.loadAd(new SASAdPlacement(1, 1001, 101, ""), bidder, null);
        awaitEvent("loaded");
        assertEquals("[]", failures.toString());
        return banner;
    }

    @Test
    public void aKeywordBidderThatWinsABannerIsRenderedByTheLibraryOrByItsAdapter() throws Exception {
        // Keyword competition with PrimarySDK rendering: the library renders the bidder's markup
        // itself. The price of 0 plays no part in a keyword win.
        TestBidderAdapter bidder = new TestBidderAdapter(CompetitionType.Keyword, RenderingType.PrimarySDK, 0, "hb_deal_banner");
        SASBannerView banner = loadBanner(bidder);
        JSONObject bid = bidOfTheAdCall();
        // Each value is one of the adapter's getters: getAdapterName, getCompetitionType,
        // getKeyword and getDealId.
        assertEquals("TestBidder Keyword hb_deal_banner deal-1", bid.getString("name") + " " + bid.getString("competition") + " " + bid.getString("keyword") + " " + bid.getString("dealId"));
        // The adapter's getBidderWinningAdMarkup is what ends up in the banner's own web view.
        assertTrue(shadowOf(banner.getWebView()).getLastLoadDataWithBaseURL().data.contains("<div>Bidder ad</div>"));
        // Opening a link through the MRAID controller counts as a click: the adapter hears of it
        // through primarySDKClickedBidderAd and the banner listener through onBannerAdClicked.
        banner.getMRAIDController().open("https://cdn.example/display/landing?insertionId=0");
        assertEquals("[displayed, clicked]", bidder.calls.toString());
        assertEquals("[loaded, clicked]", events.toString());
        banner.onDestroy();

        events.clear();
        // With ThirdParty rendering the library asks the adapter to render, and loadBidderBanner
        // hands back a TextView that the banner adds as its child.
        bidder = new TestBidderAdapter(CompetitionType.Keyword, RenderingType.ThirdParty, 0, "hb_deal_banner");
        banner = loadBanner(bidder);
        assertTrue(bidder.bannerView.getParent() == banner);
        // The click comes from the adapter's listener, as the bidder SDK would report it, and must
        // reach the banner listener as "clicked".
        bidder.listener.onAdClicked();
        // In this mode the adapter gets no "displayed" call, only the render request followed by
        // the load.
        assertEquals("[third party rendering, load banner]", bidder.calls.toString());
        assertEquals("[loaded, clicked]", events.toString());
        banner.onDestroy();
    }

    @Test
    public void aKeywordBidderThatWinsAnInterstitialLoadsAndShowsItsOwn() {
        TestBidderAdapter bidder = new TestBidderAdapter(CompetitionType.Keyword, RenderingType.ThirdParty, 0, "hb_deal_interstitial");
        SASInterstitialManager manager = new SASInterstitialManager(activity, new SASAdPlacement(1, 1002, 102, ""));
        manager.setInterstitialListener(new SASInterstitialManager.InterstitialListener() {
            public void onInterstitialAdLoaded(SASInterstitialManager m, SASAdElement adElement) { events.add("loaded"); }
            public void onInterstitialAdFailedToLoad(SASInterstitialManager m, Exception e) { failures.add(e); }
            public void onInterstitialAdFailedToShow(SASInterstitialManager m, Exception e) { failures.add(e); }
            public void onInterstitialAdShown(SASInterstitialManager m) { events.add("shown"); }
            public void onInterstitialAdClicked(SASInterstitialManager m) { events.add("clicked"); }
            public void onInterstitialAdDismissed(SASInterstitialManager m) { events.add("dismissed"); }
            public void onInterstitialAdVideoEvent(SASInterstitialManager m, int event) { }
        });
        // This loadAd overload takes only the bidder; the placement came with the manager.
        manager.loadAd(bidder);
        awaitEvent("loaded");
        manager.show();
        awaitEvent("shown");
        // Click and close are played through the listener the adapter kept in
        // loadBidderInterstitial; the close must surface as onInterstitialAdDismissed.
        bidder.listener.onAdClicked();
        bidder.listener.onAdClosed();
        awaitEvent("dismissed");

        assertEquals("[]", failures.toString());
        assertEquals("[loaded, shown, clicked, dismissed]", events.toString());
        assertEquals("[third party rendering, load interstitial, show interstitial]", bidder.calls.toString());
        manager.onDestroy();
    }

    @Test
    public void aPriceBidderRendersItsOwnAdWhenItBeatsTheAdsPriceAndLosesOtherwise() throws Exception {
        // A price bidder at 10 that renders its own ad. The test expects it to beat the ad's
        // price, so the primary SDK loses.
        TestBidderAdapter winner = new TestBidderAdapter(CompetitionType.Price, RenderingType.ThirdParty, 10, null);
        SASRewardedVideoManager rewarded = new SASRewardedVideoManager(activity, new SASAdPlacement(1, 1003, 103, ""));
        rewarded.setRewardedVideoListener(new SASRewardedVideoManager.RewardedVideoListener() {
            public void onRewardedVideoAdLoaded(SASRewardedVideoManager m, SASAdElement adElement) { events.add("loaded"); }
            public void onRewardedVideoAdFailedToLoad(SASRewardedVideoManager m, Exception e) { failures.add(e); }
            public void onRewardedVideoAdShown(SASRewardedVideoManager m) { }
            public void onRewardedVideoAdFailedToShow(SASRewardedVideoManager m, Exception e) { }
            public void onRewardedVideoAdClicked(SASRewardedVideoManager m) { }
            public void onRewardedVideoEndCardDisplayed(SASRewardedVideoManager m, android.view.ViewGroup view) { }
            public void onRewardedVideoAdClosed(SASRewardedVideoManager m) { }
            public void onRewardReceived(SASRewardedVideoManager m, SASReward reward) { }
            public void onRewardedVideoEvent(SASRewardedVideoManager m, int videoEvent) { }
        });
        rewarded.loadRewardedVideo(winner);
        awaitEvent("loaded");
        JSONObject bid = bidOfTheAdCall();
        // getDouble formats the price as "10.0", so the expected string carries the decimal.
        assertEquals("Price 10.0 EUR", bid.getString("competition") + " " + bid.getDouble("price") + " " + bid.getString("currency"));
        // The rewarded manager itself reports no ad to deliver, since the winning bid leaves it
        // nothing of its own to show.
        assertTrue(String.valueOf(failures), failures.get(0) instanceof SASNoAdToDeliverException);
        // primarySDKLostBidCompetition means the library's own ad lost, so a winning bidder hears
        // "lost" followed by the rendering request.
        assertEquals("[lost, third party rendering]", winner.calls.toString());
        rewarded.onDestroy();

        // Clears the rewarded test's requests, so bidOfTheAdCall below reads the native ad call.
        StandIn.clear();
        TestBidderAdapter loser = new TestBidderAdapter(CompetitionType.Price, RenderingType.ThirdParty, 1, null);
        SASNativeAdElement[] loaded = new SASNativeAdElement[1];
        SASNativeAdManager nativeAdManager = new SASNativeAdManager(activity, new SASAdPlacement(1, 1004, 104, ""));
        nativeAdManager.setNativeAdListener(new SASNativeAdManager.NativeAdListener() {
            public void onNativeAdLoaded(SASNativeAdElement nativeAdElement) { loaded[0] = nativeAdElement; }
            public void onNativeAdFailedToLoad(Exception e) { failures.add(e); }
        });
        nativeAdManager.loadNativeAd(loser);
        // failures already holds the rewarded load's exception, so only a second failure means the
        // native load failed.
        StandIn.await("the native ad", 10000, () -> loaded[0] != null || failures.size() > 1);
        assertEquals(1.0, bidOfTheAdCall().getDouble("price"), 0);
        assertEquals("Showcase native ad", loaded[0].getTitle());
        // A losing bidder gets no call at all, not even a notice that it lost.
        assertEquals("[]", loser.calls.toString());
        nativeAdManager.onDestroy();
    }
}
