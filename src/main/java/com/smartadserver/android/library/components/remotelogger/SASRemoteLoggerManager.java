package com.smartadserver.android.library.components.remotelogger;

import com.smartadserver.android.coresdk.components.remotelogger.SCSOpenMeasurementRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteConfigurationErrorRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLog;
import com.smartadserver.android.coresdk.components.remotelogger.SCSVastErrorRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogErrorNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogMeasureNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogOpenMeasurementNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogVastErrorNode;
import com.smartadserver.android.library.components.remotelogger.node.SASLogBiddingNode;
import com.smartadserver.android.library.components.remotelogger.node.SASLogMediaNode;
import com.smartadserver.android.library.headerbidding.SASBiddingAdPrice;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdElementInfo;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASMediationAdElement;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.util.SASConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SASRemoteLoggerManager
 * <p>
 * Centralizes SDK remote logging, turning logging schemes into easy-to-read public methods.
 */

public class SASRemoteLoggerManager implements SCSRemoteConfigurationErrorRemoteLogger, SCSOpenMeasurementRemoteLogger, SCSVastErrorRemoteLogger {

    // Ad Call & response
    private String adCallUrl = "";
    /**
     * The URL and JSON are set only by adCallDidStart and are never reset, so a parsing error log
     * carries those of the most recent ad call.
     */
    private String adCallJsonMessage = "";
    /**
     * A null value means no ad call is being timed; adCallDidFinish relies on this to skip
     * logging.
     */
    private Date adCallStartDate;

    /**
     * A null value means no media load is being timed; mediaDidLoad relies on this to skip
     * logging.
     */
    private Date mediaLoadingStartDate;

    /**
     * This is also never reset by adCallDidFinish, so every later log keeps the refresh flag of
     * the last ad call.
     */
    private boolean isRefreshCase = false;

    // ad placement and format type are set in adCall, but could be needed for other log calls; they thus need to be stored for later use.
    private SASAdPlacement adPlacement;
    /**
     * This holds the fallback format for logs whose expectedType argument is null. It is null
     * until adCallDidStart.
     */
    private SASFormatType formatType;

    // indicates if an RTB mediation call
    private boolean isInAppBiddingCase;

    /**
     * Constructor
     *
     * @param inAppBiddingCase first parameter to tell the {@link com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager} whether we are
     *                         mediating an RTB case or not. Please provide a {@code true} boolean when mediating an RTB mediation response.
     * @param adPlacement      optional {@link com.smartadserver.android.library.model.SASAdPlacement} to be set, if it is known (and eventually if {@code adCallDidStart} will not be
     *                         called in the future).
     */
    public SASRemoteLoggerManager(boolean inAppBiddingCase, SASAdPlacement adPlacement) {
        // This flag is fixed for the life of the manager. It decides RTB classification in
        // defineChannelType and whether bidding price nodes are added.
        isInAppBiddingCase = inAppBiddingCase;
        this.adPlacement = adPlacement;
    }

    /**
     * Constructor
     */
    public SASRemoteLoggerManager() {
        // This creates a manager that is not in a bidding case and has no placement until
        // adCallDidStart.
        this(false, null);
    }

    /**
     * Constructor
     *
     * @param inAppBiddingCase first parameter to tell the {@link com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager} whether we are
     *                         mediating an RTB case or not. Please provide a {@code true} boolean when mediating an RTB mediation response.
     */
    public SASRemoteLoggerManager(boolean inAppBiddingCase) {
        // This creates a manager with no placement until adCallDidStart sets one.
        this(inAppBiddingCase, null);
    }

    /**
     * Logs the start of ad call
     *
     * @param adPlacement      the ad placement used for the ad request.
     * @param formatType       the format type expected.
     * @param adCallUrl        the ad call URL.
     * @param adCallJsonString an Ad Call JSON message (POST) instead of an ad call URL (GET).
     * @param isRefreshCase    indicating whether ad request is a refresh case.
     */
    public void adCallDidStart(SASAdPlacement adPlacement, SASFormatType formatType, String adCallUrl,
                               String adCallJsonString, boolean isRefreshCase) {

        // set start date
        adCallStartDate = new Date();

        // Save context of the ad call.
        this.adPlacement = adPlacement;
        this.formatType = formatType;
        this.adCallUrl = adCallUrl;
        this.adCallJsonMessage = adCallJsonString;
        this.isRefreshCase = isRefreshCase;

    }

    /**
     * Logs the end of ad call
     *
     * @param adElementInfo the {@link com.smartadserver.android.library.model.SASAdElementInfo} return by the server (details about the ad served).
     * @param responseSize  the size of the ad call response, in bytes.
     * @param channelType   The AdCall's {@link com.smartadserver.android.library.components.remotelogger.SASRemoteLogger.ChannelType} (Direct / RTB / Mediation).
     */
    public void adCallDidFinish(SASAdElementInfo adElementInfo, long responseSize, SASRemoteLogger.ChannelType channelType) {

        // A finish with no matching adCallDidStart logs nothing. A second finish for the same call
        // also logs nothing, because the start date is cleared once the first one has been logged.
        if (adCallStartDate == null) {
            return;
        }

        // get response time
        long responseTime = new Date().getTime() - adCallStartDate.getTime();

        Map<String, Object> metricsMap = new HashMap<>();

        // The response time is wall-clock milliseconds between start and finish, e.g. a start at
        // 1000 and a finish at 1350 give 350.
        metricsMap.put("response_time", responseTime);

        // -1 marks an unknown size and leaves the key out. Any other value, including other
        // negatives, is logged as is.
        if (responseSize != -1) {
            metricsMap.put("response_size", responseSize);
        }

        SCSLogMeasureNode measureNode = new SCSLogMeasureNode((metricsMap));

        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(measureNode);

        // if selected bidding ad is an RTB mediation, specificize it
        if (isInAppBiddingCase && adElementInfo != null) {
            // The price is optional, so a bidding response without one adds no bidding node.
            SASBiddingAdPrice localPrice = adElementInfo.getBiddingAdPrice();
            if (localPrice != null) {
                nodes.add(new SASLogBiddingNode(localPrice.getCpm(), localPrice.getCurrency()));
            }

        }

        // A null log from generateLog means nothing is sent, and every logger here checks for it.
        SCSRemoteLog adCallResponseLog = SASRemoteLogger.getSharedInstance().generateLog("Ad call response",
                SCSRemoteLog.LogLevel.INFO, "ad_call_response", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        if (adCallResponseLog != null) {
            SASRemoteLogger.getSharedInstance().log(adCallResponseLog, adPlacement, formatType, adElementInfo, channelType, isInAppBiddingCase, isRefreshCase);
        }

        // reset start date
        adCallStartDate = null;

    }

    /**
     * Logs an Ad call failure
     *
     * @param exception     Exception that occured.
     * @param adPlacement   the ad placement used for the ad request.
     * @param expectedType  the format type expected.
     */
    public void logAdCallFailure(Exception exception, SASAdPlacement adPlacement, SASFormatType expectedType) {

        // The exception must not be null. toString gives the class name followed by the message.
        SCSLogErrorNode errorNode = new SCSLogErrorNode(exception.toString(),
                null, null, null, null);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad call error",
                SCSRemoteLog.LogLevel.ERROR, "ad_call_error", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        if (remoteLog != null) {
            // An explicit argument takes precedence over the placement and format stored from the
            // ad call.
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement != null ? adPlacement : this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, null, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    /**
     * Logs an Ad call timeout
     *
     * @param exception     Exception that occurred.
     * @param adPlacement   the ad placement used for the ad request.
     * @param expectedType  the format type expected.
     */
    public void logAdCallTimeout(Exception exception, SASAdPlacement adPlacement, SASFormatType expectedType) {

        // This is the same payload as logAdCallFailure, but the log is sent at WARNING level.
        SCSLogErrorNode errorNode = new SCSLogErrorNode(exception.toString(),
                null, null, null, null);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad call timeout",
                SCSRemoteLog.LogLevel.WARNING, "ad_call_timeout", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement != null ? adPlacement : this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, null, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    /**
     * Logs parsing failure
     *
     * @param exception     Exception that occurred.
     * @param adPlacement   the ad placement used for the ad request.
     * @param expectedType  the format type expected.
     * @param adElementInfo the ad element info.
     * @param adResponseString the original ad response string if any
     */
    public void logJsonParsingFailure(Exception exception, SASAdPlacement adPlacement, SASFormatType expectedType, SASAdElementInfo adElementInfo, String adResponseString) {

        // When element info is present its response string replaces the argument, even when that
        // string is null.
        if (adElementInfo != null) {
            adResponseString = adElementInfo.getAdResponseString();
        }

        // Only this error node carries the ad call URL and JSON, taken from the last
        // adCallDidStart.
        SCSLogErrorNode errorNode = new SCSLogErrorNode(exception.toString(),
                adResponseString, null, adCallUrl, adCallJsonMessage);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        if (isInAppBiddingCase && adElementInfo != null) {
            SASBiddingAdPrice localPrice = adElementInfo.getBiddingAdPrice();
            if (localPrice != null) {
                nodes.add(new SASLogBiddingNode(localPrice.getCpm(), localPrice.getCurrency()));
            }
        }

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad response JSON parsing error",
                SCSRemoteLog.LogLevel.ERROR, "ad_response_json_parsing_error", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);
        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement != null ? adPlacement : this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, adElementInfo, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    /**
     * Logs invalid format error
     *
     * @param exception     Exception that occurred.
     * @param expectedType  the format type expected.
     * @param adElementInfo the ad element info.
     * @param channelType   The AdCall's {@link com.smartadserver.android.library.components.remotelogger.SASRemoteLogger.ChannelType} (Direct / RTB / Mediation).
     * @param adResponseString the original ad response string if any
     */
    public void logInvalidFormatError(Exception exception, SASFormatType expectedType, SASAdElementInfo adElementInfo, SASRemoteLogger.ChannelType channelType, String adResponseString) {

        // sets required log nodes
        if (adElementInfo != null) {
            // The same override applies here: the info's response string wins over the argument,
            // even when it is null.
            adResponseString = adElementInfo.getAdResponseString();
        }

        SCSLogErrorNode errorNode = new SCSLogErrorNode(exception.toString(),
                adResponseString, null, null, null);

        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        if (isInAppBiddingCase && adElementInfo != null) {
            // Bidding info overrides whatever channel type the caller passed, so the log is always
            // tagged RTB here.
            channelType = SASRemoteLogger.ChannelType.RTB;
            SASBiddingAdPrice localPrice = adElementInfo.getBiddingAdPrice();
            if (localPrice != null) {
                nodes.add(new SASLogBiddingNode(localPrice.getCpm(), localPrice.getCurrency()));
            }
        }

        // create log based on nodes
        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad response invalid format error",
                SCSRemoteLog.LogLevel.ERROR, "ad_response_invalid_format_error", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        if (remoteLog != null) {
            // This method has no placement argument, so it always logs the stored placement, which
            // may be null.
            SASRemoteLogger.getSharedInstance().log(remoteLog, this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, adElementInfo, channelType, isInAppBiddingCase, isRefreshCase);
        }
    }


    /**
     * Logs loading success
     *
     * @param expectedType the format type expected.
     * @param adElement    the SASAdElement returned in AdLoading process, can be null.
     */
    public void logAdLoadingSuccess(SASFormatType expectedType, SASAdElement adElement) {

        List<SCSLogNode> nodes = new ArrayList<>();

        SASMediationAdElement selectedAd = null;

        // sets information depending on channel type
        SASRemoteLogger.ChannelType channelType = defineChannelType(adElement);

        if (adElement != null) {
            // Selected ads sets
            switch (channelType) {
                case RTB:
                    // The RTB channel can also come from the direct "rtb" extra parameter without
                    // in-app bidding. In that case no bidding price node is added.
                    if (isInAppBiddingCase) {
                        SASBiddingAdPrice localPrice = adElement.getBiddingAdPrice();
                        if (localPrice != null) {
                            nodes.add(new SASLogBiddingNode(localPrice.getCpm(), localPrice.getCurrency()));
                        }
                    }
                    break;

                case MEDIATION:
                    // For mediation, the selected mediation ad is logged in place of the element
                    // it came from.
                    selectedAd = adElement.getSelectedMediationAd();
                    break;

                case DIRECT:
                default:
                    break;

            }
        }

        // For DIRECT, UNKNOWN or a null element this log is sent with an empty node list.
        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad loading success",
                SCSRemoteLog.LogLevel.INFO, "ad_loading_success", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        // Send standard log for all cases
        if (remoteLog != null) {
            // send log with selected mediation ad if exists, otherwise global adElement
            // always consider header bidding ad as origin
            SASRemoteLogger.getSharedInstance().log(remoteLog, this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, selectedAd != null ? selectedAd : adElement, channelType, isInAppBiddingCase, isRefreshCase);

        }


    }

    /**
     * Logs loading success for native ads
     *
     * @param expectedType the format type expected.
     * @param adElement    the SASNativeAdElement returned in AdLoading process, can be null.
     */
    public void logNativeAdLoadingSuccess(SASFormatType expectedType, SASNativeAdElement adElement) {

        // The native path never adds a bidding price node, even when the channel is RTB.
        List<SCSLogNode> nodes = new ArrayList<>();

        SASMediationAdElement selectedAd = null;

        // sets information depending on channel type
        SASRemoteLogger.ChannelType channelType = defineChannelType(adElement);

        if (adElement != null) {
            // Selected ads sets
            if (channelType == SASRemoteLogger.ChannelType.MEDIATION) {
                selectedAd = adElement.getSelectedMediationAd();
            }
        }

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad loading success",
                SCSRemoteLog.LogLevel.INFO, "ad_loading_success", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        // Send standard log for all cases
        if (remoteLog != null) {
            // send log with selected mediation ad if exists, otherwise global adElement
            // always consider header bidding ad as origin
            SASRemoteLogger.getSharedInstance().log(remoteLog, this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, selectedAd != null ? selectedAd : adElement, channelType, isInAppBiddingCase, isRefreshCase);

        }
    }

    /**
     * Logs loading error
     *
     * @param exception        Exception that occurred.
     * @param expectedType     the format type expected.
     * @param adElement        the SASAdElement corresponding to the failure, could be SASMediationAdElement or SASHeaderBiddingAdElement.
     * @param logMediaNode an optional parameter specifically containing media log.
     */
    public void logAdLoadingError(Exception exception, SASFormatType expectedType, SASAdElement adElement, SASLogMediaNode logMediaNode) {

        // nodes definition
        SASMediationAdElement selectedAd = null;

        // The response string stays null when no element is given.
        String adResponse = null;
        if (adElement != null) {
            adResponse = adElement.getAdResponseString();
        }

        SCSLogErrorNode errorNode = new SCSLogErrorNode(exception.toString(), adResponse,
                null, null, null);

        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        // add logMediaNode if exists
        if (logMediaNode != null) {
            // The media node follows the error node and comes before any bidding node.
            nodes.add(logMediaNode);
        }

        // sets information depending on channel type
        SASRemoteLogger.ChannelType channelType = defineChannelType(adElement);

        if (adElement != null) {
            // Selected ads sets
            switch (channelType) {
                case RTB:
                    if (isInAppBiddingCase) {
                        SASBiddingAdPrice localPrice = adElement.getBiddingAdPrice();
                        if (localPrice != null) {
                            nodes.add(new SASLogBiddingNode(localPrice.getCpm(), localPrice.getCurrency()));
                        }
                    }
                    break;

                case MEDIATION:
                    selectedAd = adElement.getSelectedMediationAd();
                    break;

                case DIRECT:
                default:
                    break;

            }
        }

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad loading error",
                SCSRemoteLog.LogLevel.ERROR, "ad_loading_error", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        // Send standard log for all cases
        if (remoteLog != null) {
            // send log with selected mediation ad if exists, otherwise global adElement
            // always consider header bidding ad as origin
            SASRemoteLogger.getSharedInstance().log(remoteLog, this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, selectedAd != null ? selectedAd : adElement, channelType, isInAppBiddingCase, isRefreshCase);
        }
    }

    /**
     * Logs a loading timeout
     *
     * @param exception        Exception that occurred.
     * @param adPlacement      the ad placement used for the ad request.
     * @param expectedType     the format type expected.
     * @param adElementInfo        the ad element info, if any
     * @param logMediaNode an optional parameter specifically containing media log.
     * @param channelType      The AdCall's {@link com.smartadserver.android.library.components.remotelogger.SASRemoteLogger.ChannelType} (Direct / RTB / Mediation).
     */
    public void logAdLoadingTimeout(Exception exception, SASAdPlacement adPlacement, SASFormatType expectedType, SASAdElementInfo adElementInfo, SASLogMediaNode logMediaNode,
                                    SASRemoteLogger.ChannelType channelType) {

        String adResponse = null;
        // The response string stays null when no element info is given.
        if (adElementInfo != null) {
            adResponse = adElementInfo.getAdResponseString();
        }

        // specific timeout value log is needed
        Integer timeoutValue = SASConfiguration.getSharedInstance().getAdCallTimeout();

        // Only timeout logs fill the third field, with the configured ad call timeout; the other
        // loading errors pass null there.
        SCSLogErrorNode errorNode = new SCSLogErrorNode(exception.toString(),
                adResponse, timeoutValue, null, null);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        if (logMediaNode != null) {
            nodes.add(logMediaNode);
        }

        if (isInAppBiddingCase && adElementInfo != null) {
            // As in logInvalidFormatError, bidding info forces the RTB channel regardless of the
            // channelType argument.
            channelType = SASRemoteLogger.ChannelType.RTB;
            SASBiddingAdPrice localPrice = adElementInfo.getBiddingAdPrice();
            if (localPrice != null) {
                nodes.add(new SASLogBiddingNode(localPrice.getCpm(), localPrice.getCurrency()));
            }
        }

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad loading timeout",
                SCSRemoteLog.LogLevel.WARNING, "ad_loading_timeout", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);
        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement != null ? adPlacement : this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, adElementInfo, channelType, isInAppBiddingCase, isRefreshCase);
        }
    }

    /**
     * Logs a mediation error
     *
     * @param exception     Exception that occurred.
     * @param adPlacement   the ad placement used for the ad request.
     * @param expectedType  the format type expected.
     * @param adElementInfo the ad element info, if any
     */
    public void logMediationError(Exception exception, SASAdPlacement adPlacement, SASFormatType expectedType, SASAdElementInfo adElementInfo) {

        String adResponse = null;
        if (adElementInfo != null) {
            adResponse = adElementInfo.getAdResponseString();
        }

        // specific exception message needs intervention
        String errorMessage = exception.getMessage() != null ? exception.getMessage() : "";

        // This uses getMessage rather than toString, so the exception class name is not logged. A
        // null message becomes an empty string.
        SCSLogErrorNode errorNode = new SCSLogErrorNode(errorMessage, adResponse,
                null, null, null);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad mediation error",
                SCSRemoteLog.LogLevel.ERROR, "ad_mediation_error", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        // Send standard log for all cases
        if (remoteLog != null) {
            // The channel is always MEDIATION here, whatever the element info contains.
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement != null ? adPlacement : this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, adElementInfo, SASRemoteLogger.ChannelType.MEDIATION, isInAppBiddingCase, isRefreshCase);

        }
    }

    /**
     * Should be called when media starts to load
     */
    public void mediaStartLoading() {
        // A new call overwrites any earlier start, so timing always counts from the latest call.
        mediaLoadingStartDate = new Date();
    }

    /**
     * Logs the media info, including loading time, if available and vast loading time if available
     *
     * @param adElement        the SASAdElement returned in AdLoading process, can be null.
     * @param mediaType        the media type, MOVIE or IMAGE.
     * @param containerType    the container type, INLINE or INTERSTITIAL.
     * @param mediaUrl         the media url.
     * @param fileSize         the media file size in bytes.
     * @param durationInMs     the media file size duration in milliseconds.
     * @param replayLength     the total length the media has been played, including replays.
     * @param numberOfReplays  the number of times the media has been replayed.
     * @param vastLoadingTime  the vast loading time.
     * @param urlListEvents    the media urls where media events were sent.
     * @param urlListErrors    the media urls where media errors were sent.
     */
    public void mediaDidLoad(SASAdElement adElement, SASLogMediaNode.MediaType mediaType, SASLogMediaNode.ContainerType containerType,
                             String mediaUrl, long fileSize, long durationInMs, long replayLength, long numberOfReplays, long vastLoadingTime,
                             List<String> urlListEvents, List<String> urlListErrors) {

        // Nothing is logged unless mediaStartLoading ran first and no mediaFailedToLoad or earlier
        // mediaDidLoad has cleared the start date since.
        if (mediaLoadingStartDate == null) {
            return;
        }

        // get loading time
        long loadingTime = new Date().getTime() - mediaLoadingStartDate.getTime();
        // The start date is cleared before anything is logged, so a repeated mediaDidLoad for the
        // same load is ignored.
        mediaLoadingStartDate = null;

        SASAdElementInfo adElementInfo = null;

        // create measurement node
        Map<String, Object> metricsMap = new HashMap<>();
        // The media loading time is measured in milliseconds since mediaStartLoading, e.g. a start
        // at 2000 and a load at 2450 give 450.
        metricsMap.put("media_loading_time", loadingTime);

        // A VAST loading time of zero or below is treated as absent and left out of the metrics.
        if (vastLoadingTime > 0) {
            metricsMap.put("vast_loading_time", vastLoadingTime);
        }

        SCSLogMeasureNode measureNode = new SCSLogMeasureNode((metricsMap));

        // the media's width and height are not known here
        SASLogMediaNode mediaNode = new SASLogMediaNode(mediaType, containerType, mediaUrl, fileSize, -1, -1,
                durationInMs, urlListEvents, urlListErrors);

        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(measureNode);
        nodes.add(mediaNode);

        // sets information depending on channel type
        SASRemoteLogger.ChannelType channelType = defineChannelType(adElement);

        if (adElement != null) {
            // Selected ads sets
            switch (channelType) {
                case RTB:
                    if (isInAppBiddingCase) {
                        SASBiddingAdPrice localPrice = adElement.getBiddingAdPrice();
                        if (localPrice != null) {
                            nodes.add(new SASLogBiddingNode(localPrice.getCpm(), localPrice.getCurrency()));
                        }
                    }
                    break;

                case MEDIATION:
                    // The selected mediation ad is held as element info so that it replaces
                    // adElement in the log below.
                    adElementInfo = adElement.getSelectedMediationAd();
                    break;

                case DIRECT:
                default:
                    break;

            }
        }

        // Media logs take no format argument, so they always use the stored format, which may be
        // null.
        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Media info",
                SCSRemoteLog.LogLevel.INFO, "media_info", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        // Send standard log for all cases
        if (remoteLog != null) {
            // send log with selected mediation ad if exists, otherwise global adElement
            // always consider header bidding ad as origin
            SASRemoteLogger.getSharedInstance().log(remoteLog, this.adPlacement,
                    this.formatType, adElementInfo != null ? adElementInfo : adElement, channelType, isInAppBiddingCase, isRefreshCase);

        }
    }

    /**
     * Should be called when media failed to load
     */
    public void mediaFailedToLoad() {
        // Clearing the start makes a later mediaDidLoad a no-op until mediaStartLoading runs
        // again.
        mediaLoadingStartDate = null;
    }

    //region SCS SDK Callbacks

    //region Open Measurement

    /**
     * Log information about the Open Measurement SDK implementation
     *
     * @param partnerName    the Open Measurement partner name, according to OMID procedure.
     * @param partnerVersion the Open Measurement partner version (if your app is versioned), according to OMID procedure.
     * @param implementationType Receives the following values: ImplementationType.FLUTTER, ImplementationType.NORMAL (native default) or ImplementationType.REACT_NATIVE.
     */
    @Override
    public void logOMInfo(String partnerName, String partnerVersion, SCSLogOpenMeasurementNode.ImplementationType implementationType) {

        // Create new log and send it
        SCSLogOpenMeasurementNode openMeasurementNode = new SCSLogOpenMeasurementNode(partnerName, partnerVersion, implementationType);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(openMeasurementNode);

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Open Measurement ID info",
                SCSRemoteLog.LogLevel.DEBUG, "omid_info", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);
        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement, formatType, null, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    /**
     * Logs an error in the Open Measurement API
     *
     * @param exception      Exception that occurred.
     * @param partnerName    the Open Measurement partner name, according to OMID procedure.
     * @param partnerVersion the Open Measurement partner version (if your app is versioned), according to OMID procedure.
     * @param implementationType Receives the following values: ImplementationType.FLUTTER, ImplementationType.NORMAL (native default) or ImplementationType.REACT_NATIVE.
     */
    @Override
    public void logOMAPIError(Exception exception, String partnerName, String partnerVersion, SCSLogOpenMeasurementNode.ImplementationType implementationType) {

        // Create new log and send it

        // Error node
        String errorMessage = "Error not defined.";
        // Unlike the other error loggers, this one accepts a null exception or a null message and
        // falls back to a fixed text.
        if (exception != null && exception.getMessage() != null) {
            errorMessage = exception.getMessage();
        }
        SCSLogErrorNode errorNode = new SCSLogErrorNode(errorMessage,
                null, -1, null, null);

        // OMID node
        SCSLogOpenMeasurementNode openMeasurementNode = new SCSLogOpenMeasurementNode(partnerName, partnerVersion, implementationType);

        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);
        nodes.add(openMeasurementNode);

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Open Measurement API Error",
                SCSRemoteLog.LogLevel.ERROR, "om_api_error", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);
        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement, formatType, null, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    //endregion

    //region Feature usage

    /**
     * Logs MRAID feature used by ad content
     *
     * @param feature the feature name.
     * @param placement the ad placement used for the ad request.
     * @param expectedType the format type expected.
     * @param adElement the SASAdElement returned in AdLoading process, can be null.
     */
    public void logMRAIDFeatureUsed(String feature, SASAdPlacement placement, SASFormatType expectedType, SASAdElement adElement) {

        // The placeholder is kept only when there is no element. An element's HTML replaces it
        // even when that HTML is null.
        String adMarkup = "no data";
        if (adElement != null) {
            adMarkup = adElement.getHtmlContents();
        }

        // create measurement node
        Map<String, Object> metricsMap = new HashMap<>();
        metricsMap.put("ad_markup", adMarkup);

        SCSLogMeasureNode measureNode = new SCSLogMeasureNode((metricsMap));
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(measureNode);

        // A null feature appears as "null" in the title, through string concatenation.
        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("MRAID feature used : " + feature,
                SCSRemoteLog.LogLevel.DEBUG, "mraid_feature_used", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        // Send standard log for all cases
        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, placement != null ? placement : this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, adElement, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    //endregion

    //region Auto-redirect

    /**
     * Logs a case of undesired redirect
     *
     * @param placement the ad placement used for the ad request.
     * @param expectedType the format type expected.
     * @param adElement the SASAdElement returned in AdLoading process, can be null.
     */
    public void logAutoredirectDetected(SASAdPlacement placement, SASFormatType expectedType, SASAdElement adElement) {

        SASAdElementInfo adElementInfo = null;

        String adResponse = null;
        if (adElement != null) {
            // Link to resource not needed when loading html snippet
            if (adElement.getHtmlContents() != null) {
                adResponse = adElement.getHtmlContents();
            } else {
                adResponse = adElement.getScriptUrl();
            }
        }

        SCSLogErrorNode errorNode = new SCSLogErrorNode("Autoredirect detected.", adResponse,
                null, null, null);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        // sets information depending on channel type
        SASRemoteLogger.ChannelType channelType = SASRemoteLogger.ChannelType.UNKNOWN;

        // A selected mediation ad, when present, is logged in place of the element it came from.
        if (adElement != null) {
            // Selected ads sets
            adElementInfo = adElement.getSelectedMediationAd();
        }

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Autoredirect detected",
                SCSRemoteLog.LogLevel.WARNING, "quality_autoredirect_detected", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        if (remoteLog != null) {
            // Unlike the other loggers, the placement and format arguments are passed as given,
            // with no fallback to stored context. The channel is always UNKNOWN.
            SASRemoteLogger.getSharedInstance().log(remoteLog, placement, expectedType,
                    adElementInfo != null ? adElementInfo : adElement, channelType, isInAppBiddingCase, isRefreshCase);
        }
    }

    //endregion

    //region Deeplinks

    /**
     * Logs a case of unsupported deeplink
     *
     * @param placement the ad placement used for the ad request.
     * @param expectedType the format type expected.
     * @param adElementInfo the associated SASAdElementInfo, can be null.
     */
    public void logUnsupportedDeeplinkDetected(SASAdPlacement placement, SASFormatType expectedType, SASAdElementInfo adElementInfo) {

        SASMediationAdElement adMediationElement = null;

        if (adElementInfo != null) {
            // Selected ad is needed when mediation
            adMediationElement = adElementInfo.getSelectedMediationAd();
        }

        // This log has no nodes. The cast only selects the List overload of generateLog for the
        // null argument.
        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Unsupported deeplink detected",
                SCSRemoteLog.LogLevel.INFO, "quality_unsupported_deeplink_detected", SASConfiguration.getSharedInstance().getBaseUrl(), (List<SCSLogNode>) null);

        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, placement != null ? placement : this.adPlacement,
                    expectedType != null ? expectedType : this.formatType, adMediationElement != null ? adMediationElement : adElementInfo, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    //endregion

    //region Ad shown

    /**
     * Should be called when an ad is shown
     *
     * @param adPlacement   an optional ad placement in case it has changed
     * @param formatType    an optional format type in case it has changed
     * @param adElementInfo the ad element info, if any
     */
    public void logAdShow(SASAdPlacement adPlacement, SASFormatType formatType, SASAdElementInfo adElementInfo) {

        // check if shown ad is a mediation
        SASMediationAdElement selectedADInfo = null;

        if (adElementInfo != null) {
            selectedADInfo = adElementInfo.getSelectedMediationAd();
        }

        // sets information depending on channel type
        SASRemoteLogger.ChannelType channelType = defineChannelType(adElementInfo);

        // The ad shown log carries no nodes, only the context passed to log.
        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Ad shown",
                SCSRemoteLog.LogLevel.INFO, "ad_shown", SASConfiguration.getSharedInstance().getBaseUrl(), (List<SCSLogNode>) null);

        // Send standard log for all cases
        if (remoteLog != null) {
            // Each argument takes precedence over the stored context, and a selected mediation ad
            // replaces the element info it came from.
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement != null ? adPlacement : this.adPlacement,
                    formatType != null ? formatType : this.formatType,
                    selectedADInfo != null ? selectedADInfo : adElementInfo, channelType, isInAppBiddingCase, isRefreshCase);

        }
    }

    //endregion

    //region Remote Configuration Errors

    /**
     * Should be called when a wrong siteID is provided
     */
    @Override
    public void logWrongSiteIDError() {

        // This log has no nodes; the title alone identifies the remote configuration error.
        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog("Wrong / Missing SiteID",
                SCSRemoteLog.LogLevel.ERROR, "remote_configuration_error", SASConfiguration.getSharedInstance().getBaseUrl(), (List<SCSLogNode>) null);

        // Send standard log for all cases
        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement, formatType, null, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    /**
     * Should be called when invalid additional parameters are detected
     */
    @Override
    public void logInvalidAdditionalParameters(AdCallAdditionalParametersType adCallAdditionalParametersType) {

        String logTitle = "Invalid additional parameters";

        if (adCallAdditionalParametersType != null) {
            // A non-null parameter type is appended through its toString to make the title more
            // specific.
            logTitle += " " + adCallAdditionalParametersType;
        }

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog(logTitle,
                SCSRemoteLog.LogLevel.ERROR, "remote_configuration_error", SASConfiguration.getSharedInstance().getBaseUrl(), (List<SCSLogNode>) null);

        // Send standard log for all cases
        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement, formatType, null, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    //endregion

    //endregion

    //region Private methods

    /**
     * Used to define the correct channel type
     *
     * @param adElementInfo Selected ad for which RTB info is needed
     * @return a channelType value
     */
    private SASRemoteLogger.ChannelType defineChannelType(SASAdElementInfo adElementInfo) {

        // Default value
        SASRemoteLogger.ChannelType channelType = SASRemoteLogger.ChannelType.UNKNOWN;

        // Order matters here: in the in-app bidding case any non-null info is RTB, even when it
        // also carries a selected mediation ad. Otherwise a selected mediation ad means MEDIATION,
        // and any other non-null info is DIRECT. A null info is always UNKNOWN.
        if (isInAppBiddingCase && adElementInfo != null) {
            channelType = SASRemoteLogger.ChannelType.RTB;
        } else if (adElementInfo != null && adElementInfo.getSelectedMediationAd() != null) {
            channelType = SASRemoteLogger.ChannelType.MEDIATION;
        } else if (adElementInfo != null) {
            channelType = SASRemoteLogger.ChannelType.DIRECT;
            // Specific case to check if Direct RTB or normal Direct
            if (adElementInfo.getExtraParameters() != null && adElementInfo.getExtraParameters().get("rtb") != null) {
                // A direct response becomes RTB when its extra parameters hold a non-null "rtb"
                // entry. Only the presence of the entry is checked, not its value.
                channelType = SASRemoteLogger.ChannelType.RTB;
            }
        }
        return channelType;
    }

    /**
     * The VAST message becomes the log title, and the log is sent with the stored placement and
     * format and no element.
     */
    @Override
    public void logError(String message, String vastURL, int errorCode, int errorSubCode, String vastResult, Map<String, Object> userInfo) {

        SCSLogVastErrorNode errorNode = new SCSLogVastErrorNode(vastURL, vastResult, errorCode, errorSubCode, userInfo);
        List<SCSLogNode> nodes = new ArrayList<>();

        nodes.add(errorNode);

        SCSRemoteLog remoteLog = SASRemoteLogger.getSharedInstance().generateLog(message,
                SCSRemoteLog.LogLevel.ERROR, "vast_error", SASConfiguration.getSharedInstance().getBaseUrl(), nodes);

        if (remoteLog != null) {
            SASRemoteLogger.getSharedInstance().log(remoteLog, adPlacement, formatType, null, SASRemoteLogger.ChannelType.UNKNOWN, isInAppBiddingCase, isRefreshCase);
        }
    }

    //endregion
}
