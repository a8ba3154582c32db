/*
 * Loads a header-bidding banner and a native ad through the configured SDK, then reads back the
 * log batches that StandIn records on the log intake path and checks their level, placement,
 * bidding amount and error text. Configuration comes first: the test waits until the shared
 * logger's endpoint ends with the intake path for site 1 before any ad call. It then checks level
 * filtering and sampling directly through generateLog. At the end it puts the error sampling rate
 * back to 1, because the logger is a shared instance.
 */
package com.smartadserver.android.library.components.remotelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLog;
import com.smartadserver.android.library.headerbidding.SASBiddingFormatType;
import com.smartadserver.android.library.headerbidding.SASBiddingManager;
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASNativeAdManager;
import com.smartadserver.android.library.util.SASConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The display library's remote logger sends the outcome of its ad calls to the log intake that the remote
 * configuration names, at the minimum level and sampling that it gives.
 */
@RunWith(RobolectricTestRunner.class)
public class SASRemoteLoggerManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener callbacks and read by the polling in StandIn.await; volatile makes
     * the write visible to that poll.
     */
    private volatile boolean done;

    /**
     * Runs one bidding load for placement 1/1001/101 and blocks for up to 10 s until either
     * callback fires. Success and failure both only set done, so callers judge the outcome from
     * the logs and not here.
     */
    private void bid() {
        // Reset before each load, so that a flag left true by an earlier bid does not end the wait
        // at once.
        done = false;
        new SASBiddingManager(context, new SASAdPlacement(1, 1001, 101, ""), SASBiddingFormatType.BANNER, "EUR",
                new SASBiddingManager.SASBiddingManagerListener() {
                    @Override
                    public void onBiddingManagerAdLoaded(SASBiddingAdResponse biddingAdResponse) {
                        done = true;
                    }

                    @Override
                    public void onBiddingManagerAdFailedToLoad(Exception exception) {
                        done = true;
                    }
                }).load();
        StandIn.await("the ad call", 10000, () -> done);
    }

    /**
     * Waits for an intake request whose body holds the message as a quoted JSON string, parses
     * that body as an array of logs and returns the first entry that holds it. The quotes stop a
     * shorter message from matching a longer one, so "Ad call" would not match "Ad call error". If
     * no entry matches, the AssertionError carries the message.
     */
    private static JSONObject awaitLog(String message) throws Exception {
        JSONObject request = StandIn.awaitRequest("/log/intake", r -> r.optString("body").contains("\"" + message + "\""));
        JSONArray logs = new JSONArray(request.getString("body"));
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).toString().contains("\"" + message + "\"")) {
                return logs.getJSONObject(i);
            }
        }
        throw new AssertionError(message);
    }

    @Test
    public void adCallSuccessesAndErrorsAreLogged() throws Exception {
        StandIn.clear();
        SASConfiguration.getSharedInstance().configure(context, 1);
        StandIn.await("the remote logger configured", 10000,
                () -> SASRemoteLogger.getSharedInstance().getEndPointUrl().endsWith("/log/intake?site=1"));

        bid();
        JSONObject success = awaitLog("Ad call response");
        assertEquals("info", success.getString("level"));
        assertEquals(1001, success.getJSONObject("smart").getInt("pageId"));
        // The bidding section carries the bid amount, and the delta of 0 demands an exact double
        // match.
        assertEquals(SASRemoteLogger.ChannelType.DIRECT.getValue(), success.getJSONObject("smart").getInt("channelType"));
        assertEquals(1.2, success.getJSONObject("bidding").getDouble("amount"), 0);

        // After StandIn.fail on the ad call path, the next bid yields a parsing error log whose
        // error text contains "failure asked for".
        StandIn.fail("/display/adcall", 1);
        bid();
        JSONObject error = awaitLog("Ad response JSON parsing error");
        assertEquals("error", error.getString("level"));
        // The failure message is the whole error object, so a mismatch shows what was logged
        // instead.
        assertTrue(error.getJSONObject("error").toString(), error.getJSONObject("error").toString().contains("failure asked for"));

        // a log that follows the ad call keeps its placement
        new SASNativeAdManager(context, new SASAdPlacement(1, 1004, 104, "")).loadNativeAd();
        assertEquals(1004, awaitLog("Ad loading success").getJSONObject("smart").getInt("pageId"));

        // no log below the minimum level of the remote configuration (info), none of a level sampled at 0
        SASRemoteLogger logger = SASRemoteLogger.getSharedInstance();
        assertNull(logger.generateLog("Stall info", SCSRemoteLog.LogLevel.DEBUG));
        logger.configureFromRemoteConfig(Collections.singletonMap("samplingRate", Collections.singletonMap("error", 0)));
        assertNull(logger.generateLog("Ad call error", SCSRemoteLog.LogLevel.ERROR));
        // Restores error sampling so that the shared logger keeps logging errors after this test.
        logger.configureFromRemoteConfig(Collections.singletonMap("samplingRate", Collections.singletonMap("error", 1)));
    }
}
