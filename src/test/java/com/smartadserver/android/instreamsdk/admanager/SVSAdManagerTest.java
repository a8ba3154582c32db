/*
 * Plays ad breaks of SVSAdManager over ExoPlayer content through SVSExoPlayerPlugin, with ads
 * served by the StandIn server. setUp shows an activity window, configures the library and
 * prepares the content. start() builds the manager, records its ad break events and cue points,
 * and then starts it on the plugin. The tests move the player position and poll with
 * Playback.await, which idles the main looper in step with real time. They then check the recorded
 * events and the pixels StandIn logged. The cases are a midroll with a postroll, an empty
 * response, a VPAID ad driven through the web view client, and a VPAID ad that never loads.
 */
package com.smartadserver.android.instreamsdk.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smartadserver.android.StandIn;
import com.smartadserver.android.instreamsdk.Playback;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData;
import com.smartadserver.android.instreamsdk.model.adbreak.event.SVSAdBreakEvent;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;
import com.smartadserver.android.instreamsdk.plugin.SVSExoPlayerPlugin;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConstants;
import com.smartadserver.android.showcase.ShowcaseAppConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ad breaks of an ad manager against the stand-in ad server, around the showcase's 10 s content played by an ExoPlayer
 * through the library's plugin, whose position the test moves.
 */
@RunWith(RobolectricTestRunner.class)
public class SVSAdManagerTest {

    // ad break events received, as "<ad break type>:<event type>"
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists, so the listener can add while the test reads or compares them.
     */
    private final List<SVSCuePoint> cuePoints = new CopyOnWriteArrayList<>();
    private FrameLayout container;
    private SimpleExoPlayer player;
    private SVSAdManager adManager;

    @Before
    public void setUp() {
        StandIn.clear();
        // setup() takes the activity through to resumed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Done before any ad plays, since Playback.showWindow is what makes the window visible to
        // the viewability measure.
        Playback.showWindow(activity);
        // Site id 1; the no-ad pixel's siteid shows the ad calls are built on it.
        SVSConfiguration.getSharedInstance().configure(activity.getApplicationContext(), 1);
        // the content is ready before the ad manager starts, as in an application
        player = new SimpleExoPlayer.Builder(activity).build();
        player.setMediaItem(MediaItem.fromUri(ShowcaseAppConstants.CONTENT_VIDEO_URL));
        player.prepare();
        // The state only reaches READY while the main looper is run, which Playback.await does on
        // each poll.
        Playback.await("the content", 10000, () -> player.getPlaybackState() == Player.STATE_READY);
    }

    @After
    public void tearDown() {
        // The manager is destroyed before the player it drives is released.
        adManager.onDestroy();
        player.release();
    }

    private void start(String pageName, SVSAdRule[] adRules) {
        start(pageName, adRules, null);
    }

    private void start(String pageName, SVSAdRule[] adRules, SVSAdPlayerConfiguration configuration) {
        // Placement from site 1, the page name and format 201, the values the no-ad pixel reports
        // back.
        adManager = new SVSAdManager(container.getContext(), new SVSAdPlacement(1, pageName, 201), adRules, configuration, null);
        adManager.addAdManagerListener(new SVSAdManager.AdManagerListener() {
            @Override
            public void onAdBreakEvent(SVSAdBreakEvent event) {
                // Events read as, for example, MIDROLL:1, using the event type constants compared
                // in the final list.
                events.add(event.getAdBreakType() + ":" + event.getType());
            }

            @Override
            public void onCuePointsGenerated(List<SVSCuePoint> generated) {
                cuePoints.addAll(generated);
            }
        });
        // the players get their views on the main thread before the content starts, as in an application
        shadowOf(Looper.getMainLooper()).idle();
        // The cue points are generated by the time start returns, as the test reads them right
        // after.
        adManager.start(new SVSExoPlayerPlugin(player, container));
    }

    private static String ab(JSONObject request) {
        return request.optJSONObject("query").optString("ab");
    }

    @Test
    public void midrollPlaysAtItsCuePointAndPostrollAfterTheContent() {
        start("2002", new SVSAdRule[]{new SVSAdRule(0, -1, new SVSAdRuleData[]{
                SVSAdRuleData.createMidrollAdRuleData(1, Integer.MAX_VALUE, new double[]{50}),
                SVSAdRuleData.createPostrollAdRuleData(1, Integer.MAX_VALUE)})});
        assertEquals(1, cuePoints.size());
        // A midroll at 50% of the 10 s content lands at 5000 ms.
        assertEquals(5000, cuePoints.get(0).getAdBreakTime());
        // There is no preroll rule, so the content is expected to start playing.
        Playback.await("the content", 5000, () -> player.getPlayWhenReady());

        // At 3000 ms, before the cue point, the midroll's ad call is expected to go out ahead,
        // with ab 2, but no impression yet.
        player.seekTo(3000);
        StandIn.awaitRequest("/ac", request -> "2".equals(ab(request)));
        assertTrue(Playback.pixels("impression").isEmpty());
        // Reaching the cue point starts the midroll.
        player.seekTo(5000);
        Playback.await("the midroll", 20000, () -> events.contains("MIDROLL:" + SVSAdBreakEvent.AD_BREAK_ENDED));
        // After the midroll the content is expected to play again.
        Playback.await("the content", 5000, () -> player.getPlayWhenReady());

        // Seeking to the 10 s end lets the player reach ENDED; only then does the app report
        // completion, which starts the postroll.
        player.seekTo(10000);
        Playback.await("the end of the content", 5000, () -> player.getPlaybackState() == Player.STATE_ENDED);
        adManager.notifyContentHasCompleted();
        Playback.await("the postroll", 20000, () -> events.contains("POSTROLL:" + SVSAdBreakEvent.AD_BREAK_ENDED));
        // Two events per break, midroll before postroll, and nothing else.
        assertEquals(List.of("MIDROLL:1", "MIDROLL:2", "POSTROLL:1", "POSTROLL:2"), events);
        List<JSONObject> impressions = Playback.pixels("impression");
        assertEquals(2, impressions.size());
        // One impression per break, in break order: ab 2 for the midroll and 3 for the postroll.
        assertEquals("2", ab(impressions.get(0)));
        assertEquals("3", ab(impressions.get(1)));
    }

    @Test
    public void noAdFiresTheNoAdPixelAndResumesTheContent() {
        // default ad rules: a preroll and a postroll
        start("2999", null);

        // Page 2999 yields no ad; the no-ad pixel is expected first.
        JSONObject noAdPixel = StandIn.awaitRequest("/noad", request -> true);
        JSONObject query = noAdPixel.optJSONObject("query");
        // Joined with slashes for one comparison: site 1, page 2999, format 201, then ab and abpos
        // of 1.
        assertEquals("1/2999/201/1/1", query.optString("siteid") + "/" + query.optString("pgname") + "/" + query.optString("fmtid") + "/" + query.optString("ab") + "/" + query.optString("abpos"));
        Playback.await("the failed ad break", 5000, () -> events.contains("PREROLL:" + SVSAdBreakEvent.AD_BREAK_FAILED));
        // The failed preroll still hands the content back to the player.
        Playback.await("the content", 5000, () -> player.getPlayWhenReady());
        assertTrue(Playback.pixels("impression").isEmpty());
    }

    @Test
    public void vpaidAdPlaysInTheWebViewPlayer() {
        // a preroll whose media is a VPAID creative
        start("2003", null);
        // The web view player loads this wrapper page first, and the creative is loaded into it
        // later.
        String wrapperUrl = SVSConstants.VPAID.WRAPPER_URL.getUrl();
        // The web view may appear later, so it is looked up again on each poll.
        Playback.await("the VPAID wrapper page", 10000, () -> Playback.find(container, WebView.class) != null
                && wrapperUrl.equals(shadowOf(Playback.find(container, WebView.class)).getLastLoadedUrl()));
        WebView webView = Playback.find(container, WebView.class);

        // what the wrapper page and the creative report, as the web view would pass it on
        WebViewClient page = shadowOf(webView).getWebViewClient();
        // Robolectric's web view runs no page, so the test calls the client itself as the page
        // would.
        page.onPageFinished(webView, wrapperUrl);
        // onPageFinished is expected to inject loadPlayer with the creative's parameters and URL.
        Playback.await("the creative loaded by the page", 5000, () -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
                .matches("loadPlayer\\(\\{params:'ab=1', url:'https://.*/instream/media/vpaid.js'\\}\\);"));
        // sasvpaid URLs are the page's messages: AdLoaded starts the break, then AdStarted and
        // AdVideoComplete end it.
        page.shouldOverrideUrlLoading(webView, "sasvpaid://AdLoaded?code=");
        Playback.await("the ad break start", 5000, () -> events.contains("PREROLL:" + SVSAdBreakEvent.AD_BREAK_STARTED));
        page.shouldOverrideUrlLoading(webView, "sasvpaid://AdStarted?code=");
        page.shouldOverrideUrlLoading(webView, "sasvpaid://AdVideoComplete?code=");

        Playback.await("the ad break end", 5000, () -> events.contains("PREROLL:" + SVSAdBreakEvent.AD_BREAK_ENDED));
        Playback.await("the content", 5000, () -> player.getPlayWhenReady());
        // Impression, start and complete are each fired exactly once.
        for (String event : new String[]{"impression", "start", "complete"}) {
            assertEquals(event, 1, Playback.pixels(event).size());
        }
    }

    @Test
    public void vpaidAdThatDoesNotLoadFailsAtItsExpiration() {
        SVSAdPlayerConfiguration configuration = new SVSAdPlayerConfiguration();
        // A 2000 ms total timeout makes the break expire soon after it starts.
        configuration.getPublisherOptions().setTotalTimeout(2000);
        start("2003", null, configuration);

        // the creative never reports AdLoaded: the ad fails once the ad break expires
        JSONObject errorPixel = StandIn.awaitRequest("/instream/pixel", pixel -> "error".equals(pixel.optJSONObject("query").optString("e")));
        // The expiry is reported on the error pixel with code 402.
        assertEquals("402", errorPixel.optJSONObject("query").optString("code"));
        Playback.await("the failed ad break", 5000, () -> events.contains("PREROLL:" + SVSAdBreakEvent.AD_BREAK_FAILED));
        Playback.await("the content", 5000, () -> player.getPlayWhenReady());
    }
}
