/*
 * Checks the full life of an Open Measurement video session against one ad view. The test
 * initializes the shared manager, starts a session with a JavaScript verification and an
 * executable one, and feeds it load, start, impression and quartile events before stopping it. It
 * then checks three things: the remote logger's messages, a tracking request that StandIn's server
 * logged, and the exact list of calls recorded on the last created AdSession.
 */
package com.smartadserver.android.coresdk.components.openmeasurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.iab.omid.library.smartadserver1.adsession.AdSession;
import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.remotelogger.SCSOpenMeasurementRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogOpenMeasurementNode;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerification;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerificationEvent;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerificationResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SCSOpenMeasurementManagerImplTest {

    @Test
    public void videoSessionStartsIsFedAndStops() {
        Context context = RuntimeEnvironment.getApplication();
        // Empties the request log, so awaitRequest below only sees requests made during this test.
        StandIn.clear();
        SCSOpenMeasurementManager manager = SCSOpenMeasurementManager.getInstance();
        manager.initialize(context, "7.19.1", "Partner");
        // Runs the work that initialize posted to the main looper before a session is started.
        shadowOf(Looper.getMainLooper()).idle();

        // Records the remote logger's calls in order, for the assertion that expects exactly one
        // "info NATIVE" entry.
        List<String> logs = new ArrayList<>();
        SCSOpenMeasurementRemoteLogger remoteLogger = new SCSOpenMeasurementRemoteLogger() {
            @Override
            public void logOMInfo(String vendorName, String jsLibraryUrl, SCSLogOpenMeasurementNode.ImplementationType implementationType) {
                logs.add("info " + implementationType);
            }

            @Override
            public void logOMAPIError(Exception exception, String vendorName, String jsLibraryUrl, SCSLogOpenMeasurementNode.ImplementationType implementationType) {
                logs.add("error " + exception);
            }
        };
        SCSVastAdVerification javascript = new SCSVastAdVerification("vendor.example-om", "params", Collections.singletonList(
                new SCSVastAdVerificationResource("https://ads.example/verification.js", SCSVastAdVerificationResource.Type.JAVASCRIPT)), Collections.emptyList());
        // This is the only verification with a verificationNotExecuted event, so the pixel awaited
        // below can only come from it.
        SCSVastAdVerification executable = new SCSVastAdVerification("other", null, Collections.singletonList(
                new SCSVastAdVerificationResource("https://ads.example/verification.exe", SCSVastAdVerificationResource.Type.EXECUTABLE)),
                Collections.singletonList(new SCSVastAdVerificationEvent("verificationNotExecuted", "https://ads.example/pixel/notexecuted?reason=%5BREASON%5D")));
        FrameLayout adView = new FrameLayout(context);

        SCSOpenMeasurementManager.AdViewSession session = manager.startSession(adView, Arrays.asList(javascript, executable), true, false, remoteLogger);
        assertNotNull(session);
        assertSame(session, manager.getSession(adView));
        assertEquals(Collections.singletonList("info NATIVE"), logs);
        // awaitRequest polls the log for up to 10 seconds while running the main looper, and
        // accepts only a request whose reason query parameter equals "2".
        StandIn.awaitRequest("/pixel/notexecuted", r -> r.optJSONObject("query").optString("reason").equals("2"));

        session.onVideoAdLoaded(5, true);
        session.onVideoStart(10, 1);
        session.onImpression();
        session.onVideoFirstQuartile();
        session.stopSession();
        // Lets the stop work posted to the main looper finish, so getSession no longer returns the
        // session.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getSession(adView));
        // The last created session belongs to this test; onVideoAdLoaded(5, true) appears in its
        // calls as "loaded skipOffset=5.0 autoPlay=true STANDALONE".
        List<AdSession> omSessions = AdSession.getCreatedSessions();
        assertEquals(Arrays.asList("createAdSession VIDEO", "registerAdView", "start", "loaded skipOffset=5.0 autoPlay=true STANDALONE",
                "start 10.0 1.0", "impressionOccurred", "firstQuartile", "finish"), omSessions.get(omSessions.size() - 1).getCalls());
    }
}
