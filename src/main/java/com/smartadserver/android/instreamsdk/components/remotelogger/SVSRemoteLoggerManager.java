/*
 * Turns ad-player events into remote log entries and sends them through the shared SVSRemoteLogger
 * instance, using the base URL from the shared SVSConfiguration. Timed events work in pairs: a
 * start method stores the current wall-clock Date in a field, and the matching finish method
 * computes the elapsed milliseconds, wraps them in a measure node, generates and sends a log, then
 * clears the field. A finish call without a pending start does nothing. Most logs carry player
 * context read from the data source at send time, while the two remote-configuration errors send
 * fixed empty context instead.
 */
package com.smartadserver.android.instreamsdk.components.remotelogger;

import com.smartadserver.android.coresdk.components.remotelogger.SCSOpenMeasurementRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteConfigurationErrorRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLog;
import com.smartadserver.android.coresdk.components.remotelogger.SCSVastErrorRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogErrorNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogMeasureNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogOpenMeasurementNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogVastErrorNode;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code SVSRemoteLoggerManager} is a class responsible for logging specific event to the remote logging system, Dapr.
 * It works in conjunction with {@link SVSRemoteLogger}.
 */
public class SVSRemoteLoggerManager implements
        SCSVastErrorRemoteLogger,
        SCSRemoteConfigurationErrorRemoteLogger,
        SCSOpenMeasurementRemoteLogger
{
    // ===========================================================================
    // region Constants

    /**
     * Minimum stall interval logged when logging stall info.
     */
    static private final long MINIMUM_STALL_INTERVAL_LOGGED = 250;

    // endregion Constants
    // ===========================================================================
    // region Member variables.

    /**
     * Ad call response time is computed as the difference between this date and ad call response end date.
     */
    private Date adCallStartDate;

    /**
     * Ad break loading time is computed as the difference between this date and adBreakDidStart.
     */
    private Date adBreakShouldStartDate;

    /**
     * Stall duration is computed as the difference between this date and stallDidFinish.
     */
    private Date stallStartDate;

    /**
     * Media download time is computed as the difference between this and the time of download completion registration.
     */
    private Date mediaLoadingStartDate;

    /**
     * Player Context data source associated to the {@link SVSRemoteLoggerManager}
     */
    private SVSRemoteLoggerManagerDataSource dataSource = new SVSRemoteLoggerManagerDataSource() {
        // Default context used when the constructor receives null: getters return null, 0 or
        // UNKNOWN, so logs can still be built and sent without player information.
        @Override
        public double getContentDuration() {
            return 0;
        }

        @Override
        public String getPlayerName() {
            return null;
        }

        @Override
        public float getPlayerHeight() {
            return 0;
        }

        @Override
        public float getPlayerWidth() {
            return 0;
        }

        @Override
        public SVSAdPlacement getAdPlacement() {
            return null;
        }

        // Returns -1 rather than 0 for the playhead, the same placeholder the configuration-error
        // logs pass for their numeric context.
        @Override
        public double getPlayheadPosition() {
            return -1;
        }

        @Override
        public SVSAdBreakType getAdBreakType() {
            return null;
        }

        @Override
        public SVSAdRule getAdRule() {
            return null;
        }

        // Returns UNKNOWN instead of null, so the channel argument passed to the logger always has
        // a value.
        @Override
        public SVSRemoteLogger.ChannelType getChannelType() {
            return SVSRemoteLogger.ChannelType.UNKNOWN;
        }

        @Override
        public SVSAdPlayerConfiguration getAdPlayerConfiguration() {
            return null;
        }

        @Override
        public SVSAdObject getAdObject() {
            return null;
        }
    };

    // endregion Member variables
    // ===========================================================================
    // region Public API.

    /**
     * Builds a new {@link SVSRemoteLoggerManager}
     * @param dataSource a {@link SVSRemoteLoggerManagerDataSource} data source containing context information related to player.
     */
    public SVSRemoteLoggerManager(SVSRemoteLoggerManagerDataSource dataSource) {

        // No measurement is pending at construction, so every finish method returns early until
        // its matching start method has run.
        adBreakShouldStartDate = null;
        stallStartDate = null;
        adCallStartDate = null;
        mediaLoadingStartDate = null;

        // A null argument keeps the default data source assigned in the field declaration, so
        // later calls never dereference a null dataSource.
        if (dataSource != null) {
            this.dataSource = dataSource;
        }

    }

    /**
     * Called just before a call toward the SCS Ad Server starts.
     */
    public void adCallDidStart() {
        // Overwrites any pending start, so two starts without a finish measure from the later one.
        adCallStartDate = new Date();
    }

    /**
     * Called just after a call toward the SCS Ad Server finishes.
     *
     * @param responseSize Ad Call response size (in bytes)
     */
    public void adCallDidFinish(long responseSize) {
        // Without a prior adCallDidStart there is no reference time, so nothing is logged and the
        // field stays null.
        if (adCallStartDate == null) {
            return;
        }
        // Elapsed wall-clock milliseconds: a start at 1000 ms and a finish at 1350 ms give a
        // response_time of 350.
        long responseTime = (new Date()).getTime() - adCallStartDate.getTime();

        // Both values are stored as boxed longs under the keys the measure node sends.
        Map<String, Object> measureVars = new HashMap<>();
        measureVars.put("response_time", responseTime);
        measureVars.put("response_size", responseSize);

        SCSLogNode measureNode = new SCSLogMeasureNode(measureVars);

        ArrayList<SCSLogNode> nodeList = new ArrayList<>();
        nodeList.add(measureNode);

        // A null log from generateLog is skipped below, and in that case nothing reaches the
        // remote logger.
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("Ad call response", SCSRemoteLog.LogLevel.INFO, "ad_call_response", SVSConfiguration.getSharedInstance().getBaseUrl(), nodeList);

        if (remoteLog != null) {
            // Context is read from the data source now, at finish time, so it reflects player
            // state when the response arrived, not when the call started; a null ad break type
            // becomes UNKNOWN.
            SVSRemoteLogger.getSharedInstance().log(remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }

        // Cleared even when no log was sent, so a repeated adCallDidFinish without a new start is
        // ignored rather than measured again from the old date.
        adCallStartDate = null;

    }

    /**
     * Called just before an ad break starts.
     */
    public void adBreakShouldStart() {
        // Overwrites any earlier pending date, so only the most recent call before adBreakDidStart
        // counts.
        adBreakShouldStartDate = new Date();
    }

    /**
     * Called just after the ad break has started.
     */
    public void adBreakDidStart() {
        // An adBreakDidStart without a preceding adBreakShouldStart has nothing to measure and
        // sends nothing.
        if (adBreakShouldStartDate == null) {
            return;
        }

        // Time from the request to the actual start: a request at 5000 ms and a start at 5800 ms
        // give an adbreak_loading_time of 800.
        long loadingTime = (new Date()).getTime() - adBreakShouldStartDate.getTime();

        Map<String, Object> measureVars = new HashMap<>();
        measureVars.put("adbreak_loading_time", loadingTime);

        SCSLogNode measureNode = new SCSLogMeasureNode(measureVars);

        ArrayList<SCSLogNode> nodeList = new ArrayList<>();
        nodeList.add(measureNode);

        // Logged at INFO level under the adbreak_info type, with a single measure node.
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("AdBreak info", SCSRemoteLog.LogLevel.INFO, "adbreak_info", SVSConfiguration.getSharedInstance().getBaseUrl(), nodeList);

        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }

        // Reset so the next ad break must call adBreakShouldStart again before its loading time is
        // measured.
        adBreakShouldStartDate = null;

    }

    /**
     * Called when a stall starts.
     */
    public void stallDidStart() {
        // A second call before stallDidFinish moves the start forward and shortens the measured
        // stall.
        stallStartDate = new Date();
    }

    /**
     * Called when a stall ends.
     */
    public void stallDidFinish() {
        // A finish without a recorded start is ignored.
        if (stallStartDate == null) {
            return;
        }

        // Stall length in milliseconds since the recorded start.
        long stallInterval = (new Date()).getTime() - stallStartDate.getTime();

        // Do not send stall info if stall duration is too low
        if (stallInterval < MINIMUM_STALL_INTERVAL_LOGGED) {
            // Stalls under 250 ms are dropped. This return leaves stallStartDate set, so a later
            // stallDidFinish without a new start measures from the same date: a finish at 180 ms
            // is dropped, and another finish at 400 ms then logs 400.
            return;
        }

        Map<String, Object> measureVars = new HashMap<>();
        measureVars.put("stall_duration", stallInterval);

        SCSLogNode measureNode = new SCSLogMeasureNode(measureVars);

        ArrayList<SCSLogNode> nodeList = new ArrayList<>();
        nodeList.add(measureNode);

        // Stalls are logged at DEBUG level, unlike the INFO level used for ad call, ad break and
        // media timings.
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("Stall info", SCSRemoteLog.LogLevel.DEBUG, "stall_info", SVSConfiguration.getSharedInstance().getBaseUrl(), nodeList);

        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }

        // Reached only for stalls that passed the threshold, after the log was generated or
        // skipped.
        stallStartDate = null;

    }

    /**
     * Called when a media starts loading
     */
    public void mediaLoadingDidStart() {
        // Replaces any earlier pending start, so overlapping loads are measured from the latest
        // call.
        mediaLoadingStartDate = new Date();
    }

    /**
     * Called when a media has finished loading
     * @param adObject the instance of ad object representing the media
     */
    public void mediaLoadingDidEnd(SVSAdObject adObject) {
        // Without a prior mediaLoadingDidStart the load time is unknown and nothing is logged.
        if (mediaLoadingStartDate == null) {
            return;
        }
        // Milliseconds from the recorded start to this call: a start at 2000 ms and an end at 2600
        // ms give a media_loading_time of 600.
        long regularLoadingTime = (new Date()).getTime() - mediaLoadingStartDate.getTime();

        Map<String, Object> regularMeasureVars = new HashMap<>();
        regularMeasureVars.put("media_loading_time", regularLoadingTime);

        SCSLogNode regularMeasureNode = new SCSLogMeasureNode(regularMeasureVars);

        ArrayList<SCSLogNode> nodeList = new ArrayList<>();
        nodeList.add(regularMeasureNode);

        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("Media info", SCSRemoteLog.LogLevel.INFO, "media_info", SVSConfiguration.getSharedInstance().getBaseUrl(), nodeList);

        if (remoteLog != null) {
            // The adObject argument takes precedence over the data source's ad object, so the log
            // is tied to the media that just loaded; a null argument falls back to the data
            // source.
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    adObject != null ? adObject : dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }

        // Cleared so a later end call without a new start is ignored.
        mediaLoadingStartDate = null;

    }

    // endregion Public API
    // ===========================================================================
    // region Implements SCSVastErrorRemoteLogger

    /**
     * Log an error message
     * @param message a message describing the error.
     * @param errorType the error type of the event if any. May be null.
     * @param errorCode the error code of the event if any. May be -1.
     * @param errorSubCode the error subcode of the event if any. May be -1.
     * @param associatedUrl the url associated to the event if any. May be null.
     * @param clientsParams the client parameters to send to dapr about the event.
     */
    @Override
    public void logError(String message, String errorType, int errorCode, int errorSubCode, String associatedUrl, Map<String, Object> clientsParams) {

        // Logged at once with no timing state; the error type, URL, codes and client parameters go
        // into a single VAST error node unchanged, including null or -1 values.
        SCSLogVastErrorNode vastErrorNode = new SCSLogVastErrorNode(errorType, associatedUrl, errorCode, errorSubCode, clientsParams);

        ArrayList<SCSLogNode> nodeList = new ArrayList<>();
        nodeList.add(vastErrorNode);

        // The caller's message becomes the log message, at ERROR level under the vast_error type.
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog(message, SCSRemoteLog.LogLevel.ERROR, "vast_error", SVSConfiguration.getSharedInstance().getBaseUrl(), nodeList);

        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }
    }

    // endregion Implements SCSVastErrorRemoteLogger
    // ===========================================================================
    // region Implements SCSRemoteConfigurationErrorRemoteLogger

    @Override
    public void logWrongSiteIDError() {
        // Uses the generateLog variant without a node list and sends fixed empty context instead
        // of reading the data source: null placement, configuration, rule and ad object, UNKNOWN
        // channel and ad break type, and -1 for width, height, content duration and playhead.
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("Wrong / Missing SiteID", SCSRemoteLog.LogLevel.ERROR, "remote_configuration_error", SVSConfiguration.getSharedInstance().getBaseUrl());

        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    null,
                    SVSRemoteLogger.ChannelType.UNKNOWN,
                    SVSAdBreakType.UNKNOWN,
                    null,
                    null,
                    null,
                    -1,
                    -1,
                    null,
                    -1,
                    -1
            );
        }
    }

    /**
     * Builds a message that includes the invalid parameter type, then logs it at ERROR level under
     * remote_configuration_error with the same fixed empty context as the site ID error.
     */
    @Override
    public void logInvalidAdditionalParameters(AdCallAdditionalParametersType invalidParametersType) {
        String message = "Invalid additional parameters";
        // A null type leaves the base message; otherwise the type's string form is appended after
        // a space.
        if (invalidParametersType != null) {
            message = message + " " + invalidParametersType;
        }
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog(message, SCSRemoteLog.LogLevel.ERROR, "remote_configuration_error", SVSConfiguration.getSharedInstance().getBaseUrl());

        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    null,
                    SVSRemoteLogger.ChannelType.UNKNOWN,
                    SVSAdBreakType.UNKNOWN,
                    null,
                    null,
                    null,
                    -1,
                    -1,
                    null,
                    -1,
                    -1
            );
        }
    }

    // endregion Implements SCSRemoteConfigurationErrorRemoteLogger
    // ===========================================================================
    // region Implements SCSOpenMeasurementRemoteLogger

    @Override
    public void logOMInfo(String partnerName, String openMeasurementSDKVersion, SCSLogOpenMeasurementNode.ImplementationType implementationType) {
        // Sends the Open Measurement partner, SDK version and implementation type in one node, at
        // DEBUG level under the omid_info type, with the current player context.
        SCSLogOpenMeasurementNode omidNode = new SCSLogOpenMeasurementNode(partnerName, openMeasurementSDKVersion, implementationType);

        ArrayList<SCSLogNode> nodeList = new ArrayList<>();
        nodeList.add(omidNode);

        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("Open Measurement ID info", SCSRemoteLog.LogLevel.DEBUG, "omid_info", SVSConfiguration.getSharedInstance().getBaseUrl(), nodeList);

        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }
    }

    @Override
    public void logOMAPIError(Exception error, String partnerName, String openMeasurementSDKVersion, SCSLogOpenMeasurementNode.ImplementationType implementationType) {
        // Uses the exception's message, or "Error not defined." when the exception or its message
        // is null, and passes null and -1 for the node's other two arguments.
        SCSLogErrorNode errorNode = new SCSLogErrorNode((error != null && error.getMessage() != null) ? error.getMessage() : "Error not defined.", null, -1);
        SCSLogOpenMeasurementNode omidNode = new SCSLogOpenMeasurementNode(partnerName, openMeasurementSDKVersion, implementationType);

        // The list holds the error node first, then the Open Measurement node.
        ArrayList<SCSLogNode> nodeList = new ArrayList<>();
        nodeList.add(errorNode);
        nodeList.add(omidNode);

        // Logged at ERROR level under the om_api_error type, with the current player context.
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("Open Measurement API Error", SCSRemoteLog.LogLevel.ERROR, "om_api_error", SVSConfiguration.getSharedInstance().getBaseUrl(), nodeList);

        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }

    }

    // endregion Implements SCSOpenMeasurementRemoteLogger
    // ===========================================================================
    // region SVSDeepLink Detection

    public void logUnsupportedDeeplinkDetected() {
        // Sends a log with no node list at INFO level under the
        // quality_unsupported_deeplink_detected type, using the current player context, and keeps
        // no state between calls.
        SCSRemoteLog remoteLog = SVSRemoteLogger.getSharedInstance().generateLog("Unsupported deeplink detected", SCSRemoteLog.LogLevel.INFO, "quality_unsupported_deeplink_detected", SVSConfiguration.getSharedInstance().getBaseUrl());
        if (remoteLog != null) {
            SVSRemoteLogger.getSharedInstance().log(
                    remoteLog,
                    dataSource.getAdPlacement(),
                    dataSource.getChannelType(),
                    dataSource.getAdBreakType() != null ? dataSource.getAdBreakType() : SVSAdBreakType.UNKNOWN,
                    dataSource.getAdPlayerConfiguration(),
                    dataSource.getAdRule(),
                    dataSource.getAdObject(),
                    dataSource.getPlayerWidth(),
                    dataSource.getPlayerHeight(),
                    dataSource.getPlayerName(),
                    dataSource.getContentDuration(),
                    dataSource.getPlayheadPosition()
            );
        }

    }

    // endregion SVSDeepLink Detection

}
