/*
 * Drives SCSVastManager over VAST documents read from stubs/data/vast. It covers an inline ad with
 * its creative, extension and verification, and a wrapper chain fetched from the StandIn server
 * and merged into the inline ad. It also covers empty and malformed documents, a resolution depth
 * limit, and an ad pod with its passbacks. Every manager is built through manager(), which records
 * the wrapper resolution callbacks in resolutionEvents so the order and depth of fetches can be
 * asserted. A shared pixel manager is created before each test and released after, as some tests
 * also await error pixel requests.
 */
package com.smartadserver.android.coresdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.network.SCSPixelManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VAST responses read by the VAST manager, with the wrapped documents served by the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class SCSVastManagerTest {

    /**
     * Prefix of the tracking URLs in the stub documents; each assertion appends the query that
     * tells the pixels apart.
     */
    private static final String PIXEL = "https://ads.example/vast/pixel?";

    /** Wrapper resolution events, as "started|noAd|failed:position:url" */
    private final List<String> resolutionEvents = new ArrayList<>();

    /**
     * The path is relative, so it resolves against the working directory and the tests must run
     * from the module root.
     */
    private static String document(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/data/vast", name)), StandardCharsets.UTF_8);
    }

    /**
     * build() parses the document and can throw; the listener is set before any ad is asked for,
     * so each resolution from then on is recorded.
     */
    private SCSVastManager manager(SCSVastManager.Builder builder) throws SCSVastParsingException {
        SCSVastManager manager = builder.build();
        manager.setWrapperResolutionListener(new SCSVastManager.WrapperResolutionListener() {
            @Override
            public void onWrapperResolutionStarted(String url, int position, SCSVastAd wrapper) {
                resolutionEvents.add("started:" + position + ":" + url);
            }

            @Override
            public void onWrapperContainsNoAd(String url, int position, SCSVastAd wrapper) {
                resolutionEvents.add("noAd:" + position + ":" + url);
            }

            @Override
            public void onWrapperResolutionFailed(String url, int position, SCSVastAd wrapper) {
                resolutionEvents.add("failed:" + position + ":" + url);
            }
        });
        return manager;
    }

    @Before
    public void setUp() {
        // StandIn is cleared after the pixel manager exists, so request counts in each test start
        // at zero.
        SCSPixelManager.getSharedInstance(RuntimeEnvironment.getApplication());
        StandIn.clear();
    }

    @After
    public void tearDown() {
        SCSPixelManager.releaseSharedInstance();
    }

    @Test
    public void inlineAdIsReadWithItsCreativeExtensionAndVerification() throws Exception {
        SCSVastAdInline ad = manager(new SCSVastManager.Builder(document("inline.xml"))).getNextAdInAdPod(1000);

        assertEquals("inline-1", ad.getAdId());
        assertEquals(Arrays.asList(PIXEL + "e=impression&ad=inline"), ad.getImpressionUrls());
        // The [ERRORCODE] macro is kept unreplaced in the URLs that getErrorUrls returns.
        assertEquals(Arrays.asList(PIXEL + "e=error&ad=inline&code=[ERRORCODE]"), ad.getErrorUrls());
        assertEquals("Viewable", ad.getViewabilityEvents().get(0).getEventName());

        SCSVastLinearCreative creative = ad.getLinearCreatives()[0];
        // a native video is preferred to VPAID, then the width closest to the screen's (320 px)
        assertEquals("https://ads.example/vast/video-180.mp4", creative.getMostSuitableMediaFile().getUrl());
        assertEquals("00:00:20.500", creative.getDuration());
        assertEquals("00:00:05", creative.getSkipOffset());
        assertEquals("https://ads.example/landing", creative.getClickThroughUrl());
        assertEquals(Arrays.asList(PIXEL + "e=click&ad=inline"), creative.getClickTrackingUrlList());
        // Only start and a progress at 10 s are expected, in this order.
        assertEquals(Arrays.asList(new SCSVastTrackingEvent("start", null, PIXEL + "e=start"),
                new SCSVastTrackingEvent("progress", "00:00:10", PIXEL + "e=progress")), creative.getTrackingEventList());
        assertTrue(creative.getUniversalAdIdList().get(0).isValid());

        SCSVastAdExtension extension = ad.getVastExtension();
        assertEquals(1234, extension.getNetworkId());
        assertEquals(9876543210123L, extension.getSessionId());
        assertEquals(2, extension.getAdBreakType());
        assertTrue(extension.isOffsetForced());
        // The extension keeps its skip offset as percentage text, separate from the creative's
        // 00:00:05.
        assertEquals("25%", extension.getSkipOffset());
        assertEquals(-1, extension.getCampaignId());

        SCSVastAdVerification verification = ad.getAdVerification().get(0);
        assertEquals("vendor-1", verification.getVendor());
        assertEquals("key=value", verification.getVerificationParameters());
        assertEquals("https://ads.example/vast/verification.js", verification.getResources().get(0).getUrl());
        assertEquals(SCSVastAdVerificationResource.Type.JAVASCRIPT, verification.getResources().get(0).getType());
        assertEquals("verificationNotExecuted", verification.getTrackingEvents().get(0).getEventName());
    }

    @Test
    public void wrapperChainIsFetchedAndMergedIntoTheInlineAd() throws Exception {
        // The macro factory supplies the values for macros in wrapper URLs; the inner URL's cb
        // value is expected to come out as eight digits.
        SCSVastManager manager = manager(new SCSVastManager.Builder(document("wrapper.xml"))
                .vastMacroFactory(() -> SCSVastManager.generateDefaultVastMacrosMap("com.example.app", "partner", "1.0", null)));

        SCSVastAdInline ad = manager.getNextAdInAdPod(10000);

        assertEquals("inline-1", ad.getAdId());
        // Impression URLs are merged innermost first: the inline ad's, then the inner wrapper's,
        // then the root wrapper's.
        assertEquals(Arrays.asList(PIXEL + "e=impression&ad=inline", PIXEL + "e=impression&ad=inner", PIXEL + "e=impression&ad=wrapper"),
                ad.getImpressionUrls());
        // Three error URLs, as many as the levels of the chain.
        assertEquals(3, ad.getErrorUrls().size());
        SCSVastLinearCreative creative = ad.getLinearCreatives()[0];
        // Click tracking merges the same way, here from the inline ad and the root wrapper only.
        assertEquals(Arrays.asList(PIXEL + "e=click&ad=inline", PIXEL + "e=click&ad=wrapper"), creative.getClickTrackingUrlList());
        // complete at index 2 follows the inline ad's start and progress, so the wrappers'
        // tracking events come after the inline ones.
        assertEquals("complete", creative.getTrackingEventList().get(2).getEventName());
        // the inline ad's own extension is kept
        assertEquals(1234, ad.getVastExtension().getNetworkId());

        // The cb value is matched by pattern rather than spelled out, so the URL is read back from
        // the first event.
        String innerUrl = resolutionEvents.get(0).substring("started:0:".length());
        assertTrue(innerUrl, innerUrl.matches("https://ads\\.example/vast/wrapper-inner\\.xml\\?cb=\\d{8}"));
        // Exactly two fetches, at positions 0 and 1, with no noAd or failed event.
        assertEquals(Arrays.asList(resolutionEvents.get(0), "started:1:https://ads.example/vast/inline.xml"), resolutionEvents);
        // requests takes a regular expression, hence the escaped dot; each document of the chain
        // is requested once.
        assertEquals(1, StandIn.requests("/vast/wrapper-inner\\.xml").size());
        assertEquals(1, StandIn.requests("/vast/inline\\.xml").size());
    }

    @Test
    public void emptyDocumentHasNoAd() throws Exception {
        SCSVastManager manager = manager(new SCSVastManager.Builder(document("empty.xml")));

        // An empty document gives null from both the pod and the passbacks, without throwing.
        assertNull(manager.getNextAdInAdPod(1000));
        assertNull(manager.getNextPassbackAd(1000));
    }

    @Test
    public void wrapperOfAnEmptyDocumentReportsNoAd() throws Exception {
        SCSVastManager manager = manager(new SCSVastManager.Builder(document("wrapper-empty.xml")));

        // A wrapper whose target holds no ad makes getNextAdInAdPod throw, unlike an empty root
        // document, which returns null.
        assertThrows(SCSVastParsingException.class, () -> manager.getNextAdInAdPod(10000));

        // Index 1, because index 0 is the started event for the same fetch.
        assertEquals("noAd:0:https://ads.example/vast/empty.xml", resolutionEvents.get(1));
        // The error pixel is awaited rather than checked at once; this case expects code 303.
        StandIn.awaitRequest("/vast/pixel", request -> "303".equals(request.optJSONObject("query").optString("code")));
    }

    @Test
    public void malformedDocumentIsRejected() {
        // The InLine element is never closed, so the XML is not well formed and build() throws
        // before any ad is read.
        assertThrows(SCSVastParsingException.class, () -> new SCSVastManager.Builder("<VAST><Ad id=\"1\"><InLine></Ad></VAST>").build());
    }

    @Test
    public void wrapperDeeperThanTheMaximumDepthFails() throws Exception {
        // A depth of 1 lets the inner wrapper be fetched at position 0, but the inline document at
        // position 1 is refused.
        SCSVastManager manager = manager(new SCSVastManager.Builder(document("wrapper.xml")).maxResolutionDepth(1));

        assertThrows(SCSVastParsingException.class, () -> manager.getNextAdInAdPod(10000));

        assertTrue(resolutionEvents.get(1), resolutionEvents.get(1).startsWith("failed:1:https://ads.example/vast/inline.xml"));
        // The error pixel expected is the root wrapper's one, told apart by ad=wrapper, with code
        // 302.
        StandIn.awaitRequest("/vast/pixel", request -> "302".equals(request.optJSONObject("query").optString("code"))
                && "wrapper".equals(request.optJSONObject("query").optString("ad")));
        // The refused document is never requested.
        assertEquals(0, StandIn.requests("/vast/inline\\.xml").size());
    }

    @Test
    public void adPodIsHandedOutInSequenceOrderThenItsPassbacks() throws Exception {
        // With this flag, a root wrapper that has no impression URL is dropped instead of
        // resolved.
        SCSVastManager manager = manager(new SCSVastManager.Builder(document("pod.xml")).rejectRootWrapperAdsWithoutImpressionPixels(true));

        assertEquals("first", manager.getNextAdInAdPod(1000).getAdId());
        assertEquals("second", manager.getNextAdInAdPod(1000).getAdId());
        // the third ad of the pod is a wrapper without impression: rejected
        assertNull(manager.getNextAdInAdPod(1000));
        // Passbacks come from their own call; after the single passback, the next call returns
        // null.
        assertEquals("passback", manager.getNextPassbackAd(1000).getAdId());
        assertNull(manager.getNextPassbackAd(1000));
    }
}
