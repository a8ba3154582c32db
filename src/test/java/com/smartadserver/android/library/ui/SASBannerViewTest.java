/*
 * Drives SASBannerView under Robolectric against the server StandIn answers for. setUp clears
 * StandIn, configures the shared SASConfiguration and sets the banner as the activity's content
 * view with a listener. The listener records each callback name in order and keeps the loaded
 * SASAdElement. loadBanner blocks until a load or a failure and asserts there was no failure.
 * Tests then play MRAID calls, clicks or the looper clock, and check listener events, the web
 * view's shadow and the requests StandIn recorded. tearDown destroys the banner and drains the
 * main looper.
 */
package com.smartadserver.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.controller.mraid.SASMRAIDController;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.exception.SASPendingRequestException;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.util.SASConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The banner's jobs against the stand-in ad server. Robolectric's web view runs no javascript: the creative's MRAID
 * calls are made on the controller as the bridge would make them.
 */
@RunWith(RobolectricTestRunner.class)
public class SASBannerViewTest {

    /**
     * A single placement shared by the tests that expect a banner with insertion id 5001.
     */
    private static final SASAdPlacement BANNER = new SASAdPlacement(1, 1001, 101, "");

    private Activity activity;
    private SASBannerView banner;
    private SASAdElement loaded;
    private final List<Exception> failures = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        StandIn.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SASConfiguration.getSharedInstance().configure(activity, 1);
        banner = new SASBannerView(activity);
        // The banner must be inside the activity's content view, since expand moves the web view
        // up into that content and close brings it back.
        activity.setContentView(banner);
        banner.setBannerListener(new SASBannerView.BannerListener() {
            public void onBannerAdLoaded(SASBannerView view, SASAdElement adElement) { loaded = adElement; events.add("loaded"); }
            public void onBannerAdFailedToLoad(SASBannerView view, Exception e) { failures.add(e); }
            public void onBannerAdResized(SASBannerView view) { events.add("resized"); }
            public void onBannerAdExpanded(SASBannerView view) { events.add("expanded"); }
            public void onBannerAdCollapsed(SASBannerView view) { events.add("collapsed"); }
            public void onBannerAdClosed(SASBannerView view) { events.add("closed"); }
            public void onBannerAdClicked(SASBannerView view) { events.add("clicked"); }
            public void onBannerAdVideoEvent(SASBannerView view, int videoEvent) { }
        });
    }

    @After
    public void tearDown() {
        banner.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loadBanner() {
        banner.loadAd(BANNER);
        // Ends on a load or a failure; the assertion that follows makes any failure fail the test.
        StandIn.await("the banner", 10000, () -> loaded != null || !failures.isEmpty());
        assertEquals("[]", failures.toString());
    }

    private ShadowWebView webView() {
        return shadowOf(banner.getWebView());
    }

    @Test
    public void loadsTheCreativeWithTheMraidBridgeAndFiresTheImpression() {
        loadBanner();
        assertEquals(5001, loaded.getInsertionId());
        String page = webView().getLastLoadDataWithBaseURL().data;
        // The page must load the MRAID bridge script in its head, and its body must hold the
        // creative's anchor that points at "sas:click".
        assertTrue(page, page.matches("<!DOCTYPE html><html><head>.*<script src=\"https://apps.cdn.example/sdk/mraid/android-sdk-mraid-bridge-2.4.min.js\"></script>"
                + ".*</head><body[^>]*><a href=\"sas:click\".*Showcase banner</a></body></html>"));
        // The JavaScript interface registered under the controller's name must be the banner's own
        // controller object, so bridge calls reach it.
        assertTrue(webView().getJavascriptInterface(SASMRAIDController.MRAID_CONTROLLER_JS_NAME) == banner.getMRAIDController());
        assertEquals("default", banner.getMRAIDController().getState());
        StandIn.awaitRequest("/display/pixel/impression", r -> r.optJSONObject("query").optString("insertionId").equals("5001"));
    }

    @Test
    public void noAdFailsAndASecondLoadWhilePendingIsRefused() {
        // The first load starts a request that ends with no ad to deliver. The second load is
        // issued while that request is still pending.
        banner.loadAd(new SASAdPlacement(1, 1999, 101, ""));
        banner.loadAd(BANNER);
        StandIn.await("two failures", 10000, () -> failures.size() == 2);
        // The refused second load fails at once, so its SASPendingRequestException is recorded
        // before the first load's no-ad failure.
        assertTrue(String.valueOf(failures), failures.get(0) instanceof SASPendingRequestException);
        assertTrue(String.valueOf(failures), failures.get(1) instanceof SASNoAdToDeliverException);
        // loaded stays null, so the refused load did not go on to fetch the banner afterwards.
        assertNull(loaded);
    }

    @Test
    public void mraidExpandResizeCollapseAndCloseReachTheListener() {
        loadBanner();
        assertEquals(100, banner.getOptimalHeight(640));
        SASMRAIDController controller = banner.getMRAIDController();

        // Expanding with no URL moves the banner's own web view out of the banner and into the
        // activity's content.
        controller.expand(null);
        assertTrue(banner.isExpanded());
        WebView webView = banner.getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(webView.getParent() == content);
        // the close button shown over the expanded creative
        content.getChildAt(content.getChildCount() - 1).performClick();
        // The close button's click collapsed the creative, putting the web view back inside the
        // banner.
        assertTrue(webView.getParent() == banner);
        controller.setResizeProperties("{\"width\":320,\"height\":250,\"offsetX\":0,\"offsetY\":0}");
        controller.resize();
        // The two closes take the creative down to "hidden", and the listener hears "closed" only
        // once.
        controller.close();
        controller.close();
        // Lets state changes that were posted to the main looper reach the listener before the
        // events are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // the banner reports a collapse only after an expand
        assertEquals("[loaded, expanded, collapsed, resized, closed]", events.toString());
        assertEquals("hidden", controller.getState());
        // The hidden state is pushed to the creative through evaluated JavaScript, since no bridge
        // script runs here.
        assertTrue(webView().getLastEvaluatedJavascript(), webView().getLastEvaluatedJavascript().contains("mraid.fireStateChangeEvent(\"hidden\")"));
    }

    @Test
    public void aClickFiresTheClickPixelAndOpensTheAdsPage() {
        loadBanner();
        // The WebViewClient is called directly with the creative's click URL, as a tap on its
        // anchor would do.
        webView().getWebViewClient().shouldOverrideUrlLoading(banner.getWebView(), "sas:click");

        assertEquals("[loaded, clicked]", events.toString());
        // The ad's page is started from the application context, so the application's shadow is
        // the one that records it.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(loaded.getClickUrl(), opened.getDataString());
        StandIn.awaitRequest("/display/pixel/click", r -> r.optJSONObject("query").optString("insertionId").equals("5001"));
    }

    @Test
    public void mraidPlayVideoPlaysItInThePlayerActivity() {
        loadBanner();
        String video = "https://cdn.example/display/media/display-video.mp4";
        banner.getMRAIDController().playVideo(video);

        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        SASPlayerActivity player = Robolectric.buildActivity(SASPlayerActivity.class, intent).setup().get();
        // The player activity's layout is the first child of its content view, and the
        // SASVideoView is that layout's first child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(video, shadowOf((SASVideoView) layout.getChildAt(0)).getVideoPath());
    }

    @Test
    public void theRefreshIntervalReloadsTheBanner() throws Exception {
        // The interval is set before the first load, so the load itself schedules the reload.
        banner.setRefreshInterval(5);
        loadBanner();
        // Resetting loaded lets the await below see the refreshed banner rather than the first
        // one.
        loaded = null;
        // Moving the main looper's clock forward 5 seconds fires the scheduled reload without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StandIn.await("the refreshed banner", 10000, () -> loaded != null || !failures.isEmpty());

        List<JSONObject> calls = StandIn.requests("/display/adcall");
        assertEquals(2, calls.size());
        // The second ad call's body carries "refresh": true, marking it as a reload rather than a
        // first load.
        assertTrue(new JSONObject(calls.get(1).getString("body")).getBoolean("refresh"));
    }
}
