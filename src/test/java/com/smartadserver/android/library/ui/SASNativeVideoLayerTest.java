/*
 * Checks that a banner loaded for page 1006 shows a SASNativeVideoLayer whose surface is a
 * SASSphericalVideoSurfaceView inside videoLayer, with the 360 reset button visible and a sensor
 * listener registered. setUp clears StandIn, builds a fresh activity and configures the shared
 * SASConfiguration before each test. The test then registers a rotation vector sensor on the
 * shadow SensorManager, loads the ad into a SASBannerView set as content, and waits for the
 * measured ad view to become the video layer.
 */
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

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.ui.SphericalVideoView.SASSphericalVideoSurfaceView;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/**
 * The video layer of the ad view, against the stand-in ad server (its playback is tested with the rewarded video's).
 */
@RunWith(RobolectricTestRunner.class)
public class SASNativeVideoLayerTest {

    private Activity activity;

    @Before
    public void setUp() {
        StandIn.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SASConfiguration.getSharedInstance().configure(activity, 1);
    }

    @Test
    public void a360VideoIsSetUpOnASphereWithItsResetButtonAndOrientationSensor() {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the ad loads; the final assertion expects a listener
        // registered on this same manager.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        SASBannerView banner = new SASBannerView(activity);
        activity.setContentView(banner);
        banner.loadAd(new SASAdPlacement(1, 1006, 101, ""));
        StandIn.await("the 360 video", 10000, () -> banner.getMeasuredAdView() instanceof SASNativeVideoLayer);

        SASNativeVideoLayer layer = (SASNativeVideoLayer) banner.getMeasuredAdView();
        assertTrue(layer.getParent() == banner);
        assertTrue(layer.surfaceView instanceof SASSphericalVideoSurfaceView);
        // The surface view must be a direct child of videoLayer, not merely somewhere inside the
        // layer.
        assertTrue(layer.surfaceView.getParent() == layer.videoLayer);
        assertEquals(View.VISIBLE, layer.video360ResetButton.getVisibility());
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
        banner.onDestroy();
        // Idling after onDestroy lets the work it posted run before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
