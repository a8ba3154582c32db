package com.smartadserver.android.library.network;

import android.content.Context;

import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.exception.SASException;
import com.smartadserver.android.library.exception.SASInvalidFormatTypeException;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.exception.SASVASTParsingException;
import com.smartadserver.android.library.json.SASAdElementJSONParser;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeAdManager;
import com.smartadserver.android.library.util.logging.SASLog;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * Execution context of the Ad call.
 * It holds all the required information to correctly process the Ad response.
 */
class SASNativeAdElementCallback implements Callback {

    private static final String TAG = SASNativeAdElementCallback.class.getSimpleName();

    /**
     * The expiration time after which the Ad response should not be used
     */
    private final long expirationTime;

    /**
     * The Android context
     */
    private final Context context;

    /**
     * The callback to call on success or failure to load the Ad
     */
    private final SASNativeAdManager.NativeAdListener nativeAdListener;

    /**
     * The Remote Logger Manager
     */
    private final SASRemoteLoggerManager remoteLoggerManager;

    /**
     * Creates a new SASNativeAdElementCallback that will be used to send and receive the Ad call.
     *
     * @param context         The Android context.
     * @param nativeAdListener The callback to call on success or failure to load the Native Ad.
     * @param expirationTime The expiration time after which the Ad response should not be used
     * @param remoteLoggerManager  an instance of {@link SASRemoteLoggerManager};
     */
    public SASNativeAdElementCallback(Context context, SASNativeAdManager.NativeAdListener nativeAdListener, long expirationTime,
                                      SASRemoteLoggerManager remoteLoggerManager) {
        super();
        this.context = context;
        this.nativeAdListener = nativeAdListener;
        // Absolute deadline in epoch milliseconds, compared against System.currentTimeMillis()
        // when the response arrives.
        this.expirationTime = expirationTime;
        this.remoteLoggerManager = remoteLoggerManager;
    }

    /**
     * Try to send an Ad call failed log with existing information and notify that the Ad call has failed.
     *
     * @param call      The {@link Call} linked to the failure.
     * @param exception the exception that triggered the failure.
     */
    @Override
    public void onFailure(Call call, IOException exception) {
        // A cancelled call is not treated as a failure: nothing is logged and the listener is
        // never notified.
        if (!call.isCanceled()) {
            // Timeouts and other I/O errors go to different remote logs, but both end in
            // onFailureManagement, so the listener is notified exactly once.
            if (exception instanceof SocketTimeoutException) {
                remoteLoggerManager.logAdCallTimeout(exception, null, null);
            } else {
                remoteLoggerManager.logAdCallFailure(exception, null, null);
            }
            onFailureManagement(exception);
        }
    }

    /**
     * Parses the server response as a native ad.
     *
     * @param call     The {@link Call}.
     * @param response the server {@link Response}.
     * @throws IOException If the body cannot be acquired from the response.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Declared outside the try so the catch blocks can log it. The catch blocks that log it
        // only handle exceptions raised after it has been assigned, so they never see null.
        String responseString = null;
        try {

            // Returning here still runs the finally block, so the response is closed even for a
            // cancelled call.
            if (call.isCanceled()) {
                return;
            }

            // Measured before the body is read. It is zero or negative once the deadline has
            // passed, and is handed to the parser as is.
            long remainingTime = expirationTime - System.currentTimeMillis();
            ResponseBody body = response.body();
            // A missing body is handled like an empty one and ends in the no-ad branch.
            responseString = (null != body) ? body.string() : "";

            SASNativeAdElement nativeAd = null;

            // An empty response skips parsing entirely, leaving nativeAd null.
            if (responseString.length() > 0) {

                // Log the full response string
                SASLog.getSharedInstance().logDebug(TAG, "onSuccess:\n" + responseString);
                SASLog.getSharedInstance().logDebug(TAG, "remainingTime:" + remainingTime);

                nativeAd = SASAdElementJSONParser.nativeAdFromJsonString(context, responseString, remainingTime,
                        remoteLoggerManager);

                // A negative insertion id means the JSON carried none, so the X-SMRT-I header is
                // used instead. A missing or non-numeric header makes parseInt throw
                // NumberFormatException, which is swallowed and leaves the id unchanged.
                if (nativeAd.getInsertionId() < 0) {
                    String insertionIdStr = response.headers().get("X-SMRT-I");
                    try {
                        nativeAd.setInsertionId(Integer.parseInt(insertionIdStr));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            if (null != nativeAd) {
                SASLog.getSharedInstance().logInfo("Ad call succeeded with response: " + responseString);

                // Later checks win: RTB overrides mediation, which overrides direct, so reordering
                // these ifs changes the reported channel.
                SASRemoteLogger.ChannelType channelType = SASRemoteLogger.ChannelType.DIRECT;
                if ((null != nativeAd.getCandidateMediationAds()) && (nativeAd.getCandidateMediationAds().length > 0)) {
                    channelType = SASRemoteLogger.ChannelType.MEDIATION;
                }

                if ((nativeAd.getExtraParameters() != null) && (nativeAd.getExtraParameters().get("rtb") != null)) {
                    channelType = SASRemoteLogger.ChannelType.RTB;
                }

                // Size is counted in encoded bytes, not characters; with UTF-8 a single "é" counts
                // as 2.
                remoteLoggerManager.adCallDidFinish(nativeAd, responseString.getBytes().length, channelType);
                // return the SASNativeAdElement to the listener
                nativeAdListener.onNativeAdLoaded(nativeAd);

                remoteLoggerManager.logNativeAdLoadingSuccess(SASFormatType.NATIVE, nativeAd);
            } else {
                // couldn't retrieve a valid native on this call, return an Exception
                SASLog.getSharedInstance().logWarning("There is no native ad to deliver on this placement. " +
                        "Please check the ad request parameters (in the loadAd method) and the ad programming on the manage interface.");
                remoteLoggerManager.adCallDidFinish(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.NOAD);
                nativeAdListener.onNativeAdFailedToLoad(new SASNoAdToDeliverException("No ad to deliver or invalid ad request parameters"));
            }
        } catch (SASAdTimeoutException e) {
            remoteLoggerManager.logAdCallTimeout(e, null, SASFormatType.NATIVE);
            onFailureManagement(e);
        } catch (JSONException e) {
            // JSON errors are rewrapped so the listener gets a hint about the placement and
            // template. The raw response is sent along with the parsing failure log.
            SASException exception = new SASException(
                    "The ad received is not a native ad. Check that your placement is correct and that your" +
                            " template is up to date. Error message: " + e.getMessage());
            remoteLoggerManager.adCallDidFinish(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
            remoteLoggerManager.logJsonParsingFailure(exception, null, SASFormatType.NATIVE, null, responseString);
            onFailureManagement(exception);
        } catch (SASVASTParsingException e) {
            remoteLoggerManager.adCallDidFinish(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
            onFailureManagement(e);
        } catch (SASInvalidFormatTypeException e) {
            remoteLoggerManager.adCallDidFinish(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
            remoteLoggerManager.logInvalidFormatError(e, SASFormatType.NATIVE, null, SASRemoteLogger.ChannelType.UNKNOWN, responseString);
            onFailureManagement(e);
        } catch (IOException e) {
            onFailure(call, e);
        } finally {
            // Closing is wrapped so a close error cannot replace the outcome already delivered to
            // the listener.
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shared failure path: logs locally and notifies the listener. Remote logging is left to each
     * caller.
     */
    private void onFailureManagement(Exception e) {
        SASLog.getSharedInstance().logError("Ad call failed with exception:" + e.toString());
        nativeAdListener.onNativeAdFailedToLoad(e);
    }
}
