package com.smartadserver.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASNativeVideoAdElement;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager;
import com.smartadserver.android.library.ui.SphericalVideoView.SASSphericalVideoSurfaceView;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * The video player of the ad view, against the stand-in ad server. The player finds no codec here: it loads the video
 * and plays through its length on the main looper's clock with no track rendered, so its playback events are real.
 */
@RunWith(RobolectricTestRunner.class)
public class SASNativeVideoLayerTest {

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private SimpleExoPlayer player;

    @Before
    public void setUp() {
        StandIn.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SASConfiguration.getSharedInstance().configure(activity, 1);
    }

    @Test
    public void playsTheVideoAndReportsEachPlaybackEventToItsTrackingAndListeners() {
        SASRewardedVideoManager manager = new SASRewardedVideoManager(activity, new SASAdPlacement(1, 1003, 103, ""));
        manager.setRewardedVideoListener(new SASRewardedVideoManager.RewardedVideoListener() {
            public void onRewardedVideoAdLoaded(SASRewardedVideoManager m, SASAdElement adElement) { events.add("loaded"); }
            public void onRewardedVideoAdFailedToLoad(SASRewardedVideoManager m, Exception e) { events.add(e.toString()); }
            public void onRewardedVideoAdShown(SASRewardedVideoManager m) { }
            public void onRewardedVideoAdFailedToShow(SASRewardedVideoManager m, Exception e) { events.add(e.toString()); }
            public void onRewardedVideoAdClicked(SASRewardedVideoManager m) { }
            public void onRewardedVideoEndCardDisplayed(SASRewardedVideoManager m, ViewGroup view) { }
            public void onRewardedVideoAdClosed(SASRewardedVideoManager m) { }
            public void onRewardReceived(SASRewardedVideoManager m, SASReward r) { }
            public void onRewardedVideoEvent(SASRewardedVideoManager m, int videoEvent) {
                events.add("video " + videoEvent);
                if (videoEvent == 0) {
                    // the application pauses the video as it starts
                    player.pause();
                }
            }
        });
        manager.setNativeVideoStateListener(new SASAdView.NativeVideoStateListener() {
            public void onVideoPrepared(SimpleExoPlayer p) { player = p; }
            public void onVideoCompleted(SimpleExoPlayer p) { events.add("completed"); }
        });
        manager.loadRewardedVideo();
        StandIn.awaitWithClock("the prepared video", 10000, () -> player != null);
        String videoUrl = ((SASNativeVideoAdElement) manager.getCurrentAdElement()).getVideoUrl();
        assertEquals(videoUrl, player.getCurrentMediaItem().playbackProperties.uri.toString());
        StandIn.awaitRequest("/display/media/display-video.mp4", r -> true);

        manager.showRewardedVideo();
        Robolectric.buildActivity(SASInterstitialActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        StandIn.awaitWithClock("the pause", 10000, () -> events.contains("video 1"));
        player.play();
        StandIn.awaitWithClock("the end", 10000, () -> events.contains("completed"));

        assertEquals("[loaded, video 0, video 1, video 2, video 4, video 5, video 6, video 7, completed, video 11]", events.toString());
        for (String pixel : new String[]{"start", "pause", "resume", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            assertEquals(pixel, 1, StandIn.requests("/display/pixel/" + pixel).size());
        }
        manager.onDestroy();
    }

    @Test
    public void a360VideoIsSetUpOnASphereWithItsResetButtonAndOrientationSensor() {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        SASBannerView banner = new SASBannerView(activity);
        activity.setContentView(banner);
        banner.loadAd(new SASAdPlacement(1, 1006, 101, ""));
        StandIn.await("the 360 video", 10000, () -> banner.getMeasuredAdView() instanceof SASNativeVideoLayer);

        SASNativeVideoLayer layer = (SASNativeVideoLayer) banner.getMeasuredAdView();
        assertTrue(layer.getParent() == banner);
        assertTrue(layer.surfaceView instanceof SASSphericalVideoSurfaceView);
        assertTrue(layer.surfaceView.getParent() == layer.videoLayer);
        assertEquals(View.VISIBLE, layer.video360ResetButton.getVisibility());
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
        banner.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
