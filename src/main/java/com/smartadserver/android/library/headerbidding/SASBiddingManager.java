package com.smartadserver.android.library.headerbidding;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.exception.SASInvalidJSONException;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.exception.SASVASTParsingException;
import com.smartadserver.android.library.json.SASAdElementJSONParser;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASAdRequest;
import com.smartadserver.android.library.network.SASAdCallHelper;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.SASUtil;
import com.smartadserver.android.library.util.location.SASLocationManager;
import com.smartadserver.android.library.util.logging.SASLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SASBiddingManager object enables to start a bidding ad request and handles its result
 */
public class SASBiddingManager {

    /**
     * Currency codes that pass the constructor check without a warning. The check is a plain list
     * lookup on the upper-cased currency.
     */
    private static final List<String> SUPPORTED_CURRENCIES = Arrays.asList("EUR", "USD", "GBP", "CHF", "CAD", "PLN", "RUB", "CZK", "HUF", "UAH", "TRY", "COP", "AED", "ARS", "RON", "BGN", "HRK", "BRL", "MXN", "DKK", "SEK", "NOK",
            "CNY", "HKD", "JPY", "KRW", "SGD", "TWD");

    /**
     * Context to make the ad request
     */
    private final Context context;

    /**
     * Placement used for the ad request
     */
    private final SASAdPlacement adPlacement;

    /**
     * Format of the ad, among Banner, Interstitial, Rewarded
     */
    private final SASBiddingFormatType formatType;

    /**
     * The ISO 4217 currency code (3-letter) of the currency to be used in the bid price.
     */
    private final String currency;

    /**
     * Optional listener notifying of bidding ad loading success or failure
     */
    private SASBiddingManagerListener listener;

    /**
     * Lock object used to synchronize loading and failure / success.
     */
    private final Object loadingLock = new Object();

    /**
     * Is the bidding manager in loading state?
     */
    private boolean isLoading;

    private final SASRemoteLoggerManager remoteLoggerManager = new SASRemoteLoggerManager(true);

    /**
     * OkHttpClient used for network calls, only used in unit tests.
     */
    private OkHttpClient testHttpClient;

    /**
     * Creates a {@link SASBiddingManager} object that can be used to perform an ad request using the header bidding method.
     *
     * @param context          Context to make the ad request. This context is kept in the bidding manager instance. For this reason, make sure
     *                         that it is not an activity context that can lead to a memory leak.
     * @param adPlacement      Placement to be used for the ad request.
     * @param formatType       Format of the ad, among banner, interstitial and rewarded.
     * @param currency         The ISO 4217 currency code (3-letter) of the currency to be used in the bid price.
     * @param biddingAdListener Optional (can be null) listener to be notified of the bidding ad load event
     */
    public SASBiddingManager(Context context, SASAdPlacement adPlacement, SASBiddingFormatType formatType, String currency, SASBiddingManagerListener biddingAdListener) {
        this.context = context;
        this.adPlacement = adPlacement;
        this.formatType = formatType;
        // The currency is stored in upper case. A null currency stays null and is passed to the
        // request as is.
        this.currency = currency != null ? currency.toUpperCase() : null;
        this.listener = biddingAdListener;

        // These checks only log warnings; an empty or unlisted currency never stops construction
        // or the ad call.
        if (currency == null || currency.length() == 0) {
            SASLog.getSharedInstance().logWarning("The currency should not be empty! The default currency will be used for this call.");
        } else if (!SUPPORTED_CURRENCIES.contains(this.currency)) {
            SASLog.getSharedInstance().logWarning("The '" + currency + "' currency is probably not a supported currency: you must provide an ISO 4217 currency code that is supported by Smart" +
                    " AdServer!");
        }
    }

    /**
     * Sets the {@link SASBiddingManagerListener}.
     *
     * @param biddingAdListener {@link SASBiddingManagerListener} to be notified of the bidding ad loading event
     */
    public synchronized void setBiddingManagerListener(SASBiddingManagerListener biddingAdListener) {
        this.listener = biddingAdListener;
    }

    /**
     * @return The {@link SASBiddingManagerListener} currently used. Null if none.
     */
    public SASBiddingManagerListener getBiddingManagerListener() {
        return this.listener;
    }

    /**
     * Starts a bidding manager ad request on a background thread, until the ad call returns (successfully or not) or the timeout defined in the Smart SDK config occurs.
     * The ad result (or error) will be asynchronously returned in the {@link SASBiddingManagerListener} object.
     * <p/>
     * Please make sure to configure the Smart Display SDK with the SASConfiguration configure method before doing any ad call.
     */
    public void load() {

        // if SDK is not configured, throw an IllegalStateException
        if (!SASConfiguration.getSharedInstance().isConfigured())
            throw new IllegalStateException("The Smart Display SDK is not yet configured for this application. " +
                    "Please make sure you call 'SASConfiguration.getSharedInstance().configure(CONTEXT, YOUR_SITE_ID, YOUR_BASE_URL)' before making any ad call.");

        // loadImpl runs on a fresh thread per call, so the request building below never blocks the
        // caller. Every result is posted back to the main looper.
        new Thread() {
            @Override
            public void run() {
                loadImpl();
            }
        }.start();
    }

    /**
     * Performs the actual ad loading.
     */
    private void loadImpl() {
        // Check for already loading an ad and notify a failure if it's the case.
        final OkHttpClient httpClient;

        // Checking and setting the flag under loadingLock makes concurrent load() calls on one
        // instance exclusive: the second one reports a failure to the listener instead of starting
        // another request.
        synchronized (loadingLock) {
            if (isLoading) {
                Exception e = new Exception("An ad is already loading. The Bidding Manager can not load several ads at the same time.");
                onBiddingFailure(e);
                return;
            }
            isLoading = true;
        }

        // Only these three bidding formats can produce a SASBiddingAdResponse here. Any other
        // format is reported to the listener as a failure before a request is built.
        if (formatType != SASBiddingFormatType.BANNER &&
                formatType != SASBiddingFormatType.INTERSTITIAL &&
                formatType != SASBiddingFormatType.REWARDED_VIDEO) {
            Exception e = new Exception("Only banner, interstitial and rewarded ads are supported by the bidding manager.");
            synchronized (loadingLock) {
                isLoading = false;
            }
            onBiddingFailure(e);
            return;
        }

        SASAdCallHelper adCallHelper = new SASAdCallHelper(context);

        SASAdRequest adRequest = new SASAdRequest(SASConfiguration.getSharedInstance().getBaseUrl(), this.adPlacement, null, null, false, null, true, currency, null);


        // If we have a location we add it as parameter
        Location currentLocation = SASLocationManager.getSharedInstance().getLocation();
        // Location is optional. When present, longitude and latitude are sent as extra request
        // parameters; if building the JSON fails, the request goes ahead without them.
        if (currentLocation != null) {
            try {
                JSONObject locationParams = new JSONObject();
                locationParams.put("longitude", currentLocation.getLongitude());
                locationParams.put("latitude", currentLocation.getLatitude());
                adRequest.setExtraParameters(locationParams);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }


        // buildRequest returns the OkHttp request and, as its second value, the JSON request body that
        // is passed to the remote logger below.
        Pair<Request, String> requestInfo = adCallHelper.buildRequest(adRequest);
        Request okHttpRequest = requestInfo.first;
        String adCallJson = requestInfo.second;

        SASLog.getSharedInstance().logInfo("Will load bidding ad from URL: " + okHttpRequest.url().url());

        // use the test OkHttpClient if one is set, the shared one otherwise
        httpClient = this.testHttpClient == null ? SCSUtil.getSharedOkHttpClient() : this.testHttpClient;

        // make ad call
        final Call currentCall = httpClient.newCall(okHttpRequest);

        // Create a timeout task that cancels the ongoing ad call when the timeout is reached and no ad has been yet received
        final Timer abortTimer = new Timer();
        final long timeout = SASConfiguration.getSharedInstance().getAdCallTimeout();
        // The timer fires once, after the configured ad call timeout in milliseconds. It acts only
        // while isLoading is still true; onResponse and onFailure clear the flag under the same
        // lock, so exactly one of the timeout and the failure callback notifies the listener, and
        // a timeout after a response does nothing.
        abortTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (loadingLock) {
                    if (isLoading) {
                        isLoading = false;

                        // The call is cancelled inside the lock after the flag is cleared, so the
                        // onFailure that the cancellation causes sees isLoading false and does not
                        // report the failure a second time.
                        currentCall.cancel();

                        SASAdTimeoutException timeoutException = new SASAdTimeoutException("Bidding Ad request timeout (" + timeout + " ms)");
                        remoteLoggerManager.logAdCallTimeout(timeoutException, adPlacement, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType));

                        // No Ad response received in the time delay: give up with the ad call
                        onBiddingFailure(timeoutException);
                    }
                }
            }
        }, timeout);

        remoteLoggerManager.adCallDidStart(adPlacement, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType), okHttpRequest.url().url() + "", adCallJson, false);

        // make actual network ad call is asynchronous mode
        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                SASAdElement jsonBiddingAdElement = null;
                String jsonAdContent = null;
                // The flag is cleared and the abort timer cancelled before the body is read, so a
                // slow body read or parse can no longer trigger the timeout path. Unlike
                // onFailure, this does not check isLoading first, so a response that arrives after
                // the timeout fired still runs the parsing below.
                synchronized (loadingLock) {
                    isLoading = false;
                    abortTimer.cancel();
                }

                try {

                    // get ad content in JSON format
                    ResponseBody body = response.body();
                    // A missing body is treated as an empty string, so both cases end up in the
                    // no-ad branch below.
                    jsonAdContent =  body != null ?  body.string() : "";

                    // An empty response means no ad. It is logged with the NOAD channel and a
                    // zero-byte size, then reported as SASNoAdToDeliverException through the
                    // generic catch.
                    if (jsonAdContent.isEmpty()) {
                        remoteLoggerManager.adCallDidFinish(null, jsonAdContent.getBytes().length, SASRemoteLogger.ChannelType.NOAD);

                        throw new SASNoAdToDeliverException("No ad to deliver or invalid request");
                    }

                    // parse the JSON ad
                    jsonBiddingAdElement = SASAdElementJSONParser.adFromJsonString(jsonAdContent, Integer.MAX_VALUE, true, remoteLoggerManager, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType));

                    int channel = SASRemoteLogger.ChannelType.DIRECT.getValue();
                    // The ad counts as RTB only when its extra parameters contain an "rtb" key;
                    // otherwise it is logged under the DIRECT channel.
                    boolean rtbAd = jsonBiddingAdElement.getExtraParameters() != null && jsonBiddingAdElement.getExtraParameters().get("rtb") != null;
                    if (rtbAd) {
                        channel = SASRemoteLogger.ChannelType.RTB.getValue();
                    }

                    SASRemoteLogger.ChannelType channelType = SASRemoteLogger.ChannelType.channelTypeForValue(channel);

                    remoteLoggerManager.adCallDidFinish(jsonBiddingAdElement, jsonAdContent.getBytes().length, channelType);

                    // Check that the ad has a price, is not a mediation ad and has the expected format
                    if (jsonBiddingAdElement.getBiddingAdPrice() == null) {
                        Exception exception = new Exception("The ad received does not contain any price information, therefore it cannot be used in bidding.");
                        remoteLoggerManager.logInvalidFormatError(exception, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType), jsonBiddingAdElement, channelType, null);
                        throw exception;
                    }
                    if (jsonBiddingAdElement.getCandidateMediationAds() != null) {
                        Exception exception = new Exception("Only banner, interstitial and rewarded ads are supported by the bidding manager. Mediation and native ads are not " +
                                "supported!");
                        remoteLoggerManager.logInvalidFormatError(exception, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType), jsonBiddingAdElement, channelType, null);
                        throw exception;
                    }
                    if (jsonBiddingAdElement.getFormatType() != formatType.toFormatType()) {
                        Exception exception = new Exception("The bidding ad received has a " + jsonBiddingAdElement.getFormatType() + " format whereas " + formatType +
                                " is expected by this bidding ad call. Please check that your placement is correct and that your template is up to date.");
                        remoteLoggerManager.logInvalidFormatError(exception, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType), jsonBiddingAdElement, channelType, null);
                        throw exception;
                    }

                    // build the bidding response from the ad price and the raw JSON content
                    SASBiddingAdResponse biddingAdResponse = new SASBiddingAdResponse(adPlacement, jsonBiddingAdElement.getBiddingAdPrice(), formatType.toFormatType(), jsonAdContent);

                    // Notify listener
                    onBiddingSuccess(biddingAdResponse);

                } catch (JSONException e) {
                    SASInvalidJSONException je = new SASInvalidJSONException("An error occurred when parsing JSON ad content. " + e.getMessage());
                    // Parse failures are logged as a finished call on the UNKNOWN channel,
                    // followed by a JSON parsing failure that includes the raw content.
                    remoteLoggerManager.adCallDidFinish(null, jsonAdContent.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
                    remoteLoggerManager.logJsonParsingFailure(je, adPlacement, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType), jsonBiddingAdElement, jsonAdContent);

                    onBiddingFailure(je);
                } catch (SASVASTParsingException exception) {
                    // Unlike the JSON branch, the size is logged only when content was read.
                    if (jsonAdContent != null) {
                        remoteLoggerManager.adCallDidFinish(null, jsonAdContent.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
                    }
                    onBiddingFailure(exception);
                } catch (Exception e) {
                    onBiddingFailure(e);
                } finally {
                    // The response is always closed, whatever the outcome, and an error from close
                    // is ignored so it cannot replace the result already sent.
                    try {
                        response.close();
                    } catch (Exception ignore) {
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Skipped when the timeout task has already cleared the flag, because that task
                // has already notified the listener.
                synchronized (loadingLock) {
                    if (isLoading) {
                        isLoading = false;
                        abortTimer.cancel();

                        // A socket timeout is logged as an ad call timeout; any other I/O error is
                        // logged as an ad call failure. The listener gets the original exception
                        // in both cases.
                        if (e instanceof SocketTimeoutException) {
                            remoteLoggerManager.logAdCallTimeout(e, adPlacement, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType));
                        } else {
                            remoteLoggerManager.logAdCallFailure(e, adPlacement, SASBiddingFormatType.biddingFormatTypeToFormatType(formatType));
                        }

                        // Unable to get a result from the server: notify listener
                        onBiddingFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Notifies the listener of the successful bidding ad load event
     *
     * @param biddingAdResponse The ad response sent by the ad server.
     */
    private void onBiddingSuccess(final SASBiddingAdResponse biddingAdResponse) {
        SASUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                // Listener access is guarded by the instance monitor, the same one
                // setBiddingManagerListener holds, so a listener swapped at the same moment is
                // either fully replaced or not at all. The listener is read when the runnable runs
                // on the main thread, not when the event occurred.
                synchronized (SASBiddingManager.this) {
                    if (listener != null)
                        listener.onBiddingManagerAdLoaded(biddingAdResponse);
                }
            }
        });
    }

    /**
     * Notifies the listener of the failed bidding ad load event.
     *
     * @param exception Exception with details about the failure
     */
    private void onBiddingFailure(final Exception exception) {
        SASUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                // Same locking as onBiddingSuccess: the callback goes to whichever listener is set
                // when the main thread runs this.
                synchronized (SASBiddingManager.this) {
                    if (listener != null)
                        listener.onBiddingManagerAdFailedToLoad(exception);
                }
            }
        });
    }

    /**
     * Package-private hook that replaces the shared OkHttp client for the next load() calls.
     */
    void setTestHttpClient(OkHttpClient testHttpClient) {
        this.testHttpClient = testHttpClient;
    }

    /**
     * Listener interface for bidding manager events
     */
    public interface SASBiddingManagerListener {

        /**
         * Called when the bidding ad has been loaded.
         *
         * @param biddingAdResponse A {@link SASBiddingAdResponse} object that contains the ad loaded from the header bidding request.
         */
        void onBiddingManagerAdLoaded(SASBiddingAdResponse biddingAdResponse);

        /**
         * Called when an error with the provided exception occurs while loading the bidding ad.
         *
         * @param exception Exception describing the load error
         */
        void onBiddingManagerAdFailedToLoad(Exception exception);
    }

}
