/*
 * Runs the bidding manager through a shared listener that stores either the loaded response or the
 * failure, and checks each ending: a priced ad, no ad, an ad of another format, a mediation
 * answer, a slow answer and an unsupported format. The placement's page id chooses the answer:
 * 1001 a banner, 1999 none and 1002 an interstitial. Each test configures first, then loads and
 * waits until one of the two fields is set.
 */
package com.smartadserver.android.library.headerbidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.util.SASConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Header bidding: the bidding manager's ad call to the stand-in ad server and each way it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SASBiddingManagerTest {

    /**
     * JUnit builds a new instance for each test, so response and failure start null in every test
     * and are set only by this test's callbacks.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SASBiddingAdResponse response;
    private Exception failure;

    private final SASBiddingManager.SASBiddingManagerListener listener = new SASBiddingManager.SASBiddingManagerListener() {
        @Override
        public void onBiddingManagerAdLoaded(SASBiddingAdResponse biddingAdResponse) {
            response = biddingAdResponse;
        }

        @Override
        public void onBiddingManagerAdFailedToLoad(Exception exception) {
            failure = exception;
        }
    };

    @Before
    public void configure() {
        StandIn.clear();
        // StandIn is cleared before loading, so the ad call that a test waits for is its own.
        SASConfiguration.getSharedInstance().configure(context, 1);
    }

    @After
    public void restoreSettings() {
        // SASConfiguration is a shared instance that outlives the test, so the 300 ms timeout and
        // the logging set by some tests are reset here and do not carry into later tests.
        SASConfiguration.getSharedInstance().setAdCallTimeout(10000);
        SASConfiguration.getSharedInstance().setLoggingEnabled(false);
    }

    /**
     * Returns the manager so that a test can call load again on it.
     */
    private SASBiddingManager load(long pageId, long formatId, SASBiddingFormatType format, String currency) {
        SASBiddingManager manager = new SASBiddingManager(context, new SASAdPlacement(1, pageId, formatId, ""), format, currency, listener);
        manager.load();
        return manager;
    }

    private void awaitResult() {
        // Waits up to 10 s for either callback; the test then checks which one it got.
        StandIn.await("the bidding result", 10000, () -> response != null || failure != null);
    }

    @Test
    public void loadsAnAdWithItsPriceInTheCurrencyAskedFor() throws Exception {
        // Logging is turned on so that the library's warnings reach ShadowLog, which the loop at
        // the end scans.
        SASConfiguration.getSharedInstance().setLoggingEnabled(true);
        load(1001, 101, SASBiddingFormatType.BANNER, "usd");
        awaitResult();

        assertNull(failure);
        // The lower-case "usd" that was asked for comes back upper case, and the request body
        // checked below carries it upper case too.
        assertEquals("USD", response.getBiddingAdPrice().getCurrency());
        assertEquals(1.2, response.getBiddingAdPrice().getCpm(), 0);
        assertEquals(SASFormatType.BANNER, response.getFormatType());
        assertEquals(5001, new JSONObject(response.consumeAdJSONString()).getJSONObject("ad").getInt("insertionId"));
        JSONObject call = StandIn.awaitRequest("/display/adcall", r -> true);
        assertEquals("USD", new JSONObject(call.getString("body")).getJSONObject("headerBidding").getString("currency"));
        // a lower case ISO code is a supported currency
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A log item fails the test only if it is a warning and its message mentions currency.
            assertTrue(item.msg, item.type != Log.WARN || !item.msg.contains("currency"));
        }
    }

    @Test
    public void noAdEndsInNoAdToDeliver() {
        load(1999, 101, SASBiddingFormatType.BANNER, "EUR");
        awaitResult();
        assertTrue(String.valueOf(failure), failure instanceof SASNoAdToDeliverException);
    }

    @Test
    public void anAdOfAnotherFormatIsRefused() {
        // Format 102 on page 1002 answers with an interstitial while a banner was asked for.
        load(1002, 102, SASBiddingFormatType.BANNER, "EUR");
        awaitResult();
        assertTrue(failure.getMessage(), failure.getMessage().contains("INTERSTITIAL format whereas BANNER is expected"));
    }

    @Test
    public void aMediationAnswerIsRefused() {
        SASBiddingManager manager = new SASBiddingManager(context, new SASAdPlacement(1, 1001, 101, ""), SASBiddingFormatType.BANNER, "EUR", listener);
        // The answer holds a mediation array, which the manager refuses even though it has a
        // price.
        String mediationAnswer = "{\"ad\":{\"formatType\":0,\"price\":{\"cpm\":1,\"currency\":\"EUR\"},"
                + "\"mediation\":[{\"adapterClass\":\"some.Adapter\",\"formatType\":0}]}}";
        // The interceptor builds a 200 response itself and never calls chain.proceed, so this
        // answer comes without any server.
        manager.setTestHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), mediationAnswer)).build()).build());
        manager.load();
        awaitResult();
        assertTrue(failure.getMessage(), failure.getMessage().contains("Mediation and native ads are not supported"));
    }

    @Test
    public void aSlowAnswerTimesOut() {
        // A 300 ms timeout against a 2000 ms sleep in the interceptor makes the timeout fire
        // first.
        SASConfiguration.getSharedInstance().setAdCallTimeout(300);
        SASBiddingManager manager = new SASBiddingManager(context, new SASAdPlacement(1, 1001, 101, ""), SASBiddingFormatType.BANNER, "EUR", listener);
        manager.setTestHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the interruption is not lost before the
                // request goes on.
                Thread.currentThread().interrupt();
            }
            return chain.proceed(chain.request());
        }).build());
        manager.load();
        awaitResult();
        assertTrue(String.valueOf(failure), failure instanceof SASAdTimeoutException);
    }

    @Test
    public void anUnsupportedFormatDoesNotBlockTheNextLoad() {
        SASBiddingManager manager = load(1001, 101, SASBiddingFormatType.UNKNOWN, "EUR");
        awaitResult();
        // Clearing failure makes the second awaitResult wait for the second load's callback, not
        // return at once on the first.
        failure = null;
        manager.load();
        awaitResult();
        // The second load reports the same format error, which shows that the first failure left
        // the manager able to load again.
        assertTrue(failure.getMessage(), failure.getMessage().startsWith("Only banner, interstitial and rewarded"));
    }
}
