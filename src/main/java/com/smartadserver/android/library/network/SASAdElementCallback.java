package com.smartadserver.android.library.network;

import android.content.Context;

import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.exception.SASInvalidJSONException;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.exception.SASVASTParsingException;
import com.smartadserver.android.library.json.SASAdElementJSONParser;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.util.logging.SASLog;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * Execution context of a banner, interstitial or rewarded video ad call: reads the ad server answer into a
 * {@link SASAdElement} and hands it, or the failure, to the {@link SASAdView.AdResponseHandler}.
 * A cancelled call is ignored: whoever cancelled it reports the outcome.
 */
class SASAdElementCallback implements Callback {

    private static final String TAG = SASAdElementCallback.class.getSimpleName();

    // The handler to notify of the ad or the failure
    private final SASAdView.AdResponseHandler handler;

    // The time (ms since epoch) after which the answer must not be used
    private final long expirationTime;

    // The remote logger of the ad call
    private final SASRemoteLoggerManager remoteLoggerManager;

    // The format of the ad call
    private final SASFormatType expectedFormatType;

    /**
     * @param context             the Android context
     * @param handler             the handler to notify of the ad or the failure
     * @param expirationTime      the time (ms since epoch) after which the answer must not be used
     * @param remoteLoggerManager the remote logger of the ad call
     * @param expectedFormatType  the format of the ad call
     */
    SASAdElementCallback(Context context, SASAdView.AdResponseHandler handler, long expirationTime,
                         SASRemoteLoggerManager remoteLoggerManager, SASFormatType expectedFormatType) {
        this.handler = handler;
        this.expirationTime = expirationTime;
        this.remoteLoggerManager = remoteLoggerManager;
        this.expectedFormatType = expectedFormatType;
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        if (!call.isCanceled()) {
            // Timeouts are logged apart from other network failures, but both reach the handler as
            // failures.
            if (exception instanceof SocketTimeoutException) {
                remoteLoggerManager.logAdCallTimeout(exception, null, null);
            } else {
                remoteLoggerManager.logAdCallFailure(exception, null, null);
            }
            onFailureManagement(exception);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Starts empty so the catch blocks can measure the response even when reading the body
        // failed.
        String responseString = "";
        try {
            if (call.isCanceled()) {
                return;
            }
            // Measured before the body is read, and zero or negative when the answer came after
            // the expiration time.
            long remainingTime = expirationTime - System.currentTimeMillis();
            ResponseBody body = response.body();
            // string() reads the whole body and can throw IOException, which ends in onFailure.
            responseString = body != null ? body.string() : "";

            // An empty body (HTTP 204, say) means no ad. It is logged under the NOAD channel, not
            // as a failure.
            if (responseString.isEmpty()) {
                SASLog.getSharedInstance().logWarning("There is no ad to deliver on this placement. " +
                        "Please check the ad request parameters (in the loadAd method) and the ad programming on the manage interface.");
                remoteLoggerManager.adCallDidFinish(null, 0, SASRemoteLogger.ChannelType.NOAD);
                handler.adLoadingFailed(new SASNoAdToDeliverException("No ad to deliver or invalid ad request parameters"));
                return;
            }

            SASLog.getSharedInstance().logDebug(TAG, "onSuccess:\n" + responseString);
            SASAdElement adElement = SASAdElementJSONParser.adFromJsonString(responseString, remainingTime, false, remoteLoggerManager, expectedFormatType);
            SASLog.getSharedInstance().logInfo("Ad call succeeded with response: " + responseString);

            SASRemoteLogger.ChannelType channelType = SASRemoteLogger.ChannelType.DIRECT;
            // RTB takes precedence over MEDIATION, which takes precedence over DIRECT.
            if (adElement.getCandidateMediationAds() != null && adElement.getCandidateMediationAds().length > 0) {
                channelType = SASRemoteLogger.ChannelType.MEDIATION;
            }
            if (adElement.getExtraParameters().get("rtb") != null) {
                channelType = SASRemoteLogger.ChannelType.RTB;
            }
            // The size is the byte count of the response text in the platform's default charset.
            remoteLoggerManager.adCallDidFinish(adElement, responseString.getBytes().length, channelType);
            handler.adLoadingCompleted(adElement);
        } catch (SASAdTimeoutException e) {
            remoteLoggerManager.logAdCallTimeout(e, null, expectedFormatType);
            onFailureManagement(e);
        } catch (JSONException e) {
            SASInvalidJSONException exception = new SASInvalidJSONException("An error occurred when parsing JSON ad content. " + e.getMessage());
            remoteLoggerManager.adCallDidFinish(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
            remoteLoggerManager.logJsonParsingFailure(exception, null, expectedFormatType, null, responseString);
            onFailureManagement(exception);
        } catch (SASVASTParsingException e) {
            remoteLoggerManager.adCallDidFinish(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
            onFailureManagement(e);
        } catch (IOException e) {
            // onFailure checks cancellation again, logs the error as a failure and notifies the
            // handler.
            onFailure(call, e);
        } finally {
            // The response is closed on every path, the cancelled return included. An error while
            // closing is swallowed so it cannot replace the outcome already reported.
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void onFailureManagement(Exception e) {
        SASLog.getSharedInstance().logError("Ad call failed with exception:" + e.toString());
        handler.adLoadingFailed(e);
    }
}
