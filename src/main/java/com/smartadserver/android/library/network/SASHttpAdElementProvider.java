package com.smartadserver.android.library.network;

import android.content.Context;
import android.util.Pair;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.model.SASAdRequest;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASNativeAdManager;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.logging.SASLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Provides ad elements through HTTP requests.
 */
public class SASHttpAdElementProvider {

    private static final String TAG = SASHttpAdElementProvider.class.getSimpleName();

    /**
     * Context
     */
    private Context context;

    /**
     * Ad call helper
     */
    private SASAdCallHelper adCallHelper;

    /**
     * The {@link Call} representing the currently running request. Null if none.
     */
    private Call currentCall;

    /**
     * OKHTTP client to be specifically used in unit tests.
     */
    private OkHttpClient testHttpClient;

    /**
     * Timer used to monitor call timeouts. A new timer task is scheduled for every new call.
     */
    private Timer requestMonitoringTimer = new Timer();

    private SASRemoteLoggerManager remoteLoggerManager = new SASRemoteLoggerManager();

    /**
     * Constructor.
     *
     * @param context context
     */
    public SASHttpAdElementProvider(Context context) {
        this.context = context;
        adCallHelper = new SASAdCallHelper(context);
    }

    /**
     * @return The timestamp of the last ad call
     */
    public long getLastCalltimestamp() {
        return adCallHelper.getLastCallTimestamp();
    }

    /**
     * Cancel the currently running request (if any).
     */
    public synchronized void cancelRequest() {
        // Only the reference is dropped; a timer already scheduled for this call then finds no
        // match and does nothing.
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
    }

    /**
     * Set the {@link OkHttpClient} instance to use for network requests.
     * This is meant to be used in unit test code only, to inject a mock OKHttp client.
     *
     * @param testHttpClient {@link OkHttpClient} to use for the next calls.
     */
    public void setTestHttpClient(OkHttpClient testHttpClient) {
        this.testHttpClient = testHttpClient;
    }

    /**
     * Loads an ad
     *
     * @param adRequest      ad request
     * @param handler        ad response handler
     * @param expectedAdType type of expected Ad element.
     */
    public synchronized void loadAd(final SASAdRequest adRequest, final SASAdView.AdResponseHandler handler, final SASFormatType expectedAdType) {

        // The first element is the HTTP request; the second is passed to the remote logger
        // alongside the URL.
        Pair<Request, String> requestAndBody = adCallHelper.buildRequest(adRequest);

        Request request = requestAndBody.first;
        SASLog.getSharedInstance().logInfo("Will load ad from URL: " + request.url().url());

        // use test HTTP client if one has been defined
        OkHttpClient httpClientToUse = testHttpClient == null ? SCSUtil.getSharedOkHttpClient() : testHttpClient;

        // notify remote logger of request start
        remoteLoggerManager.adCallDidStart(adRequest.getAdPlacement(),
                adRequest.getExpectedFormatType(),
                request.url().url() + "",
                requestAndBody.second,
                adRequest.isRefreshRequest());

        // request ad
        currentCall = httpClientToUse.newCall(request);

        // define call back
        final SASAdElementCallback callback = new SASAdElementCallback(context,
                handler,
                (System.currentTimeMillis() + SASConfiguration.getSharedInstance().getAdCallTimeout()),
                remoteLoggerManager,
                expectedAdType) {
            @Override
            public void onFailure(Call call, IOException e) {
                // Locking on the provider keeps the handler notification and the clearing of
                // currentCall atomic against the timeout task, so a request that fails just as the
                // timer fires is not reported twice.
                synchronized (SASHttpAdElementProvider.this) {
                    super.onFailure(call, e);
                    if (currentCall == call) {
                        currentCall = null;
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared under the same lock as the timeout task; once currentCall is null, a
                // late timer finds no match and only logs that it was dropped.
                synchronized (SASHttpAdElementProvider.this) {
                    super.onResponse(call, response);
                    if (currentCall == call) {
                        currentCall = null;
                    }
                }
            }
        };

        // Enqueued while this method holds the lock, so the callback cannot clear currentCall
        // before the timer reference is taken below.
        currentCall.enqueue(callback);

        // monitor for timeout
        final long timeout = SASConfiguration.getSharedInstance().getAdCallTimeout();
        // Captured so the timer task can tell whether the call it guards is still the current one
        // when it fires.
        final Call callReference = currentCall;
        requestMonitoringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SASHttpAdElementProvider.this) {
                    // compare current call reference with reference stored when the timer was created:
                    // if the reference are different then the timer being executed is a leftover from a previous ad call  (and should be ignored)
                    if (callReference == currentCall && !currentCall.isCanceled()) {
                        SASLog.getSharedInstance().logDebug(TAG, "Cancelling ad call");
                        // Cancelling makes OkHttp deliver onFailure to the callback; the timeout
                        // failure is still reported here directly, as the callback's own handling
                        // of a cancelled call depends on its deadline and its superclass.
                        currentCall.cancel();

                        // The message carries the timeout value read when the call started, e.g. a
                        // timeout of 4000 gives "Ad request timeout (4000 ms)".
                        SASAdTimeoutException timeoutException = new SASAdTimeoutException("Ad request timeout (" + timeout + " ms)");
                        handler.adLoadingFailed(timeoutException);

                        // log timeout
                        remoteLoggerManager.logAdCallTimeout(timeoutException, adRequest.getAdPlacement(), adRequest.getExpectedFormatType());

                    } else {
                        SASLog.getSharedInstance().logDebug(TAG, "Cancel timer dropped");
                    }
                }
            }
        }, timeout);

    }

    /**
     * Loads a native ad
     *
     * @param adRequest ad request
     * @param handler   native ad callback
     */
    public synchronized void loadNativeAd(final SASAdRequest adRequest, final SASNativeAdManager.NativeAdListener handler) {

        Pair<Request, String> requestAndBody = adCallHelper.buildRequest(adRequest);

        Request request = requestAndBody.first;
        SASLog.getSharedInstance().logInfo("Will load native ad from URL: " + request.url().url());

        // notify remote logger of request start
        remoteLoggerManager.adCallDidStart(adRequest.getAdPlacement(),
                adRequest.getExpectedFormatType(),
                request.url().url() + "",
                requestAndBody.second,
                false /* isRefreshRequest will always be false for native ads */);

        // use test HTTP client if one has been defined
        OkHttpClient httpClientToUse = testHttpClient == null ? SCSUtil.getSharedOkHttpClient() : testHttpClient;

        // request ad
        currentCall = httpClientToUse.newCall(request);

        // define call back
        final SASNativeAdElementCallback callback = new SASNativeAdElementCallback(context,
                handler,
                (System.currentTimeMillis() + SASConfiguration.getSharedInstance().getAdCallTimeout()),
                remoteLoggerManager) {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (SASHttpAdElementProvider.this) {
                    super.onFailure(call, e);
                    if (currentCall == call) {
                        currentCall = null;
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                synchronized (SASHttpAdElementProvider.this) {
                    super.onResponse(call, response);
                    if (currentCall == call) {
                        currentCall = null;
                    }
                }
            }
        };

        currentCall.enqueue(callback);

        // monitor for timeout
        final long timeout = SASConfiguration.getSharedInstance().getAdCallTimeout();
        // Captured so the timer task can tell whether the call it guards is still the current one
        // when it fires.
        final Call callReference = currentCall;
        requestMonitoringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SASHttpAdElementProvider.this) {
                    // compare current call reference with reference stored when the timer was created:
                    // if the reference are different then the timer being executed is a leftover from a previous ad call  (and should be ignored)
                    if (callReference == currentCall && !currentCall.isCanceled()) {
                        SASLog.getSharedInstance().logDebug(TAG, "Cancelling ad call");
                        currentCall.cancel();

                        SASAdTimeoutException timeoutException = new SASAdTimeoutException("Ad request timeout (" + timeout + " ms)");
                        handler.onNativeAdFailedToLoad(timeoutException);

                        // log timeout
                        remoteLoggerManager.logAdCallTimeout(timeoutException, adRequest.getAdPlacement(), adRequest.getExpectedFormatType());
                    } else {
                        SASLog.getSharedInstance().logDebug(TAG, "Cancel timer dropped");
                    }
                }
            }
        }, timeout);

    }

}
