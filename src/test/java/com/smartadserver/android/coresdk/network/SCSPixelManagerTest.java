/*
 * Checks that the shared pixel manager sends a pixel request to the StandIn server, and that a
 * request which fails is sent again after a connectivity change broadcast. Each test starts from a
 * freshly built shared instance and an empty StandIn request log.
 */
package com.smartadserver.android.coresdk.network;

import android.content.Context;
import android.content.Intent;

import com.smartadserver.android.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SCSPixelManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SCSPixelManager pixelManager;

    @Before
    public void setUp() {
        // Releasing first makes getSharedInstance build a new manager, so no test reuses one left
        // by an earlier test.
        SCSPixelManager.releaseSharedInstance();
        pixelManager = SCSPixelManager.getSharedInstance(context);
        StandIn.clear();
    }

    @Test
    public void pixelIsCalled() {
        pixelManager.callPixel("https://ads.example/pixel/impression?ab=[1]", true);
        StandIn.awaitRequest("/pixel/impression", r -> "[1]".equals(r.optJSONObject("query").optString("ab")));
    }

    @Test
    public void failedPixelIsCalledAgainWhenTheConnectivityChanges() {
        // The first request to this path fails, so the test then expects a second one.
        StandIn.fail("/pixel/retried", 1);
        pixelManager.callPixel("https://ads.example/pixel/retried", true);
        StandIn.await("the pixel called again", 10000, () -> {
            // The broadcast is sent again on each poll until a second request is logged, for up to
            // 10 s.
            context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            return StandIn.requests("/pixel/retried").size() >= 2;
        });
    }
}
