/*
 * Loads a native ad through SASNativeAdManager and hands it to a SASNativeAdMediaView that is the
 * activity's content view. The test then checks that the view holds a SASNativeVideoLayer as its
 * direct child. It also checks that the banner listener saw the media element's load followed by
 * an exact run of video events. loadNativeAd is static and package-private, so it can be called
 * without an instance of this test. It clears StandIn and configures the shared SASConfiguration
 * before it builds the manager, so each load starts from that state.
 */
package com.smartadserver.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeAdManager;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The views of a native ad that the library gives the application: the media view and the ad choices icon.
 */
@RunWith(RobolectricTestRunner.class)
public class SASNativeAdMediaViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Records listener callbacks in arrival order. A load of the media element is recorded as
     * "media" and any other element as "other", errors as their toString, and video events as
     * "video" plus the event number.
     */
    private final List<String> events = new ArrayList<>();

    static SASNativeAdElement loadNativeAd(Activity activity, long pageId) {
        StandIn.clear();
        SASConfiguration.getSharedInstance().configure(activity, 1);
        // A one-slot array because the anonymous listener can only capture effectively final
        // locals; it stays null until onNativeAdLoaded stores the element.
        SASNativeAdElement[] loaded = new SASNativeAdElement[1];
        SASNativeAdManager manager = new SASNativeAdManager(activity, new SASAdPlacement(1, pageId, 104, ""));
        manager.setNativeAdListener(new SASNativeAdManager.NativeAdListener() {
            public void onNativeAdLoaded(SASNativeAdElement nativeAdElement) { loaded[0] = nativeAdElement; }
            // A load failure becomes an AssertionError thrown from the callback instead of a
            // silent wait.
            public void onNativeAdFailedToLoad(Exception e) { throw new AssertionError(e); }
        });
        manager.loadNativeAd();
        // Waits, with 10000 passed as the limit, until the listener has stored an element, so the
        // condition has held before loaded[0] is returned.
        StandIn.await("the native ad", 10000, () -> loaded[0] != null);
        return loaded[0];
    }

    @Test
    public void showsAndPlaysTheMediaOfANativeAd() {
        SASNativeAdElement nativeAd = loadNativeAd(activity, 1005);
        SASNativeAdMediaView mediaView = new SASNativeAdMediaView(activity);
        activity.setContentView(mediaView);
        mediaView.setBannerListener(new SASBannerView.BannerListener() {
            // This is an identity comparison: only the exact object returned by getMediaElement
            // counts as "media".
            public void onBannerAdLoaded(SASBannerView view, SASAdElement adElement) { events.add(adElement == nativeAd.getMediaElement() ? "media" : "other"); }
            public void onBannerAdFailedToLoad(SASBannerView view, Exception e) { events.add(e.toString()); }
            public void onBannerAdResized(SASBannerView view) { }
            public void onBannerAdExpanded(SASBannerView view) { }
            public void onBannerAdCollapsed(SASBannerView view) { }
            public void onBannerAdClosed(SASBannerView view) { }
            public void onBannerAdClicked(SASBannerView view) { }
            public void onBannerAdVideoEvent(SASBannerView view, int videoEvent) { events.add("video " + videoEvent); }
        });

        // The listener is set before the ad is given to the view, so the first load callback is
        // not missed.
        mediaView.setNativeAdElement(nativeAd);
        StandIn.awaitWithClock("the media's end", 10000, () -> events.contains("video 11"));
        View layer = mediaView.getMeasuredAdView();
        assertTrue(layer instanceof SASNativeVideoLayer && layer.getParent() == mediaView);
        // This compares the whole list, so an extra, missing or reordered callback, or a second
        // load, fails the test.
        assertEquals("[media, video 0, video 4, video 5, video 6, video 7, video 11]", events.toString());
        // The predicate accepts any request to this path; only its presence matters.
        StandIn.awaitRequest("/display/media/display-video.mp4", r -> true);
        mediaView.onDestroy();
        // Idling the main looper after onDestroy runs the work it posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
