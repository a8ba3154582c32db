/*
 * Loads a native ad for page 1004, checks its assets, then registers a plain View. Registration
 * must fire the impression pixel. A click must fire the click pixel, pass the landing URL to the
 * element's click listener and start an activity for it. After unregistering, the view no longer
 * handles clicks, and page 1999 gives no ad.
 */
package com.smartadserver.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Native ad loading from the stand-in ad server, and the native ad's impression and click tracking on the view it is
 * registered with.
 */
@RunWith(RobolectricTestRunner.class)
public class SASNativeAdManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SASNativeAdElement loaded;
    /**
     * failure and clickedUrl are set only by callbacks; JUnit's new instance per test starts them
     * null.
     */
    private Exception failure;
    private String clickedUrl;

    @Before
    public void configure() {
        StandIn.clear();
        SASConfiguration.getSharedInstance().configure(context, 1);
    }

    private void load(long pageId) {
        SASNativeAdManager manager = new SASNativeAdManager(context, new SASAdPlacement(1, pageId, 104, ""));
        manager.setNativeAdListener(new SASNativeAdManager.NativeAdListener() {
            @Override
            public void onNativeAdLoaded(SASNativeAdElement nativeAdElement) {
                loaded = nativeAdElement;
            }

            @Override
            public void onNativeAdFailedToLoad(Exception e) {
                failure = e;
            }
        });
        manager.loadNativeAd();
        // Waits up to 10 s for either callback; each test then checks which one it got.
        StandIn.await("the native ad", 10000, () -> loaded != null || failure != null);
    }

    @Test
    public void loadsANativeAdAndTracksItsImpressionAndClick() {
        load(1004);

        assertNull(failure);
        assertEquals("Showcase native ad", loaded.getTitle());
        assertEquals("Rendered by the app", loaded.getSubtitle());
        assertTrue(loaded.getBody().startsWith("A native ad"));
        assertEquals("Open", loaded.getCalltoAction());
        assertTrue(loaded.getIcon().getUrl().endsWith("/display/media/display-icon.png"));
        assertTrue(loaded.getCoverImage().getUrl().endsWith("/display/media/display-cover.png"));
        assertEquals(5004, loaded.getInsertionId());

        View view = new View(context);
        loaded.setOnClickListener((url, ad) -> clickedUrl = url);
        loaded.registerView(view);
        // The impression pixel is expected after registerView alone, before any click.
        StandIn.awaitRequest("/display/pixel/impression", r -> r.optJSONObject("query").optString("insertionId").equals("5004"));
        view.performClick();
        StandIn.awaitRequest("/display/pixel/click", r -> r.optJSONObject("query").optString("insertionId").equals("5004"));
        // Removing the scheme and host leaves only the path and query to compare.
        assertEquals("/display/landing?insertionId=5004", clickedUrl.replaceFirst("^https://[^/]+", ""));
        // The same URL is the data of the intent that Robolectric recorded as the next started
        // activity.
        assertEquals(clickedUrl, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        loaded.unregisterView(view);
        clickedUrl = null;
        // performClick returns false when a view has no click listener, so unregisterView removed
        // the listener that registerView set.
        assertFalse(view.performClick());
        assertNull(clickedUrl);
    }

    @Test
    public void noAdEndsInNoAdToDeliver() {
        load(1999);
        assertTrue(String.valueOf(failure), failure instanceof SASNoAdToDeliverException);
    }
}
