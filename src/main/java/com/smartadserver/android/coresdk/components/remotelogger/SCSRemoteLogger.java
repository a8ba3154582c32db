package com.smartadserver.android.coresdk.components.remotelogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Remote Logger main class.
 * This class caches the logs received until they can be sent. By default logs are
 * sent when a new log is created from any sdk's module.
 * However you can change this mechanism by overriding/extending this library to create a timer
 * that would call sendLogs() method in order to send logs periodically.
 * <p></p>
 * Remote logger is a feature based on remote configuration.
 * That means Remote logger use some information coming from Remote configuration and
 * the other part must be configured as soon as the Remote logger is called to generate a log.
 * All the necessary data is set to a default value on creation but be sure to call method
 * configureFromRemoteConfig() as soon as you get back data from a remote config request in order
 * to completely configure your remote logger.
 */
public class SCSRemoteLogger implements SCSRemoteLoggerInterface {

    private static final String TAG = SCSRemoteLogger.class.getSimpleName();

    private OkHttpClient okHttpClient;
    private List<JSONObject> pendingLogs = new ArrayList<>();

    // configuration data received via remote config
    // minLogLevel :
    private SCSRemoteLog.LogLevel minimumLogLevel;
    // sendingLogsInterval, used by timer mechanism
    private long logSendingInterval;
    // customHTTPHeaders :
    private List<Map<String, String>> customHeaders;
    // URL :
    private String endPointUrl;
    // samplingRate :
    private int debugSamplingRate;
    private int infoSamplingRate;
    private int warningSamplingRate;
    private int errorSamplingRate;

    private String clientCategory;
    private SimpleDateFormat dateFormat;

    /**
     * Creates a new Remote Logger
     *
     * @param endPointUrl : url where SCSRemoteLog are POSTed. Must not be null or empty
     * @param clientCategory : category string that the SCSRemoteLogger will add to each log it generates. Should be a constant, for example `banner` or `video`. Must not be null or empty
     * @param okHttpClient : OkHttpClient used to send logs
     */
    /* package */ SCSRemoteLogger(@NonNull String endPointUrl, @NonNull String clientCategory, @NonNull OkHttpClient okHttpClient) {
        this.clientCategory = clientCategory;
        this.okHttpClient = okHttpClient;
        // reset() sets the default configuration. configureDateFormat() must still run before any
        // generateLog call, because currentTimestamp uses dateFormat.
        reset(endPointUrl);
        configureDateFormat();
    }

    /**
     * Creates a new Remote Logger which will send logs to a local placeholder address.
     * This constructor is deprecated: many parameters are not configured at all and log POST will fail.
     * Use the other constructor with an end point url parameter instead.
     *
     * @param clientCategory : category string that the SCSRemoteLogger will add to each log it generates. Should be a constant, for example `banner` or `video`. Must not be null or empty
     */
    @Deprecated
    public SCSRemoteLogger(@NonNull String clientCategory) {
        // The loopback placeholder means these logs are never delivered until reset() or
        // configureFromRemoteConfig supplies a real URL.
        this("https://127.0.0.1/", clientCategory, SCSUtil.getSharedOkHttpClientWithoutCookies());
    }

    /**
     * Creates a new Remote Logger.
     *
     * @param endPointUrl : url where SCSRemoteLog are POSTed. Must not be null or empty
     * @param clientCategory : category string that the SCSRemoteLogger will add to each log it generates. Should be a constant, for example `banner` or `video`. Must not be null or empty
     */
    public SCSRemoteLogger(@NonNull String endPointUrl, @NonNull String clientCategory) {
        this(endPointUrl, clientCategory, SCSUtil.getSharedOkHttpClientWithoutCookies());
    }

    /**
     * @return : the number of pending logs
     */
    public int getNumberOfPendingLogs() {
        return pendingLogs.size();
    }

    /**
     * @return : the category of this Remote Logger
     */
    public String getClientCategory() {
        return clientCategory;
    }

    /**
     * @return : the URL where logs are POSTed
     */
    public String getEndPointUrl() {
        return endPointUrl;
    }

    /**
     * @return : the list of custom http headers set for POST method
     */
    public List<Map<String, String>> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * @return : log sending interval, set in milliseconds if you apply your own timer mechanism
     */
    public long getLogSendingInterval() {
        return logSendingInterval;
    }

    /**
     * @return : sampling rate for debug log level.
     */
    public int getDebugSamplingRate() {
        return debugSamplingRate;
    }

    /**
     * Set sampling rate value
     *
     * @param debugSamplingRate
     */
    /* package */ void setDebugSamplingRate(int debugSamplingRate) {
        this.debugSamplingRate = debugSamplingRate;
    }

    /**
     * @return : sampling rate for info log level.
     */
    public int getInfoSamplingRate() {
        return infoSamplingRate;
    }

    /* package */ void setInfoSamplingRate(int infoSamplingRate) {
        this.infoSamplingRate = infoSamplingRate;
    }

    /**
     * @return : sampling rate for warning log level.
     */
    public int getWarningSamplingRate() {
        return warningSamplingRate;
    }

    /* package */ void setWarningSamplingRate(int warningSamplingRate) {
        this.warningSamplingRate = warningSamplingRate;
    }

    /**
     * @return : sampling rate for error log level.
     */
    public int getErrorSamplingRate() {
        return errorSamplingRate;
    }

    /* package */ void setErrorSamplingRate(int errorSamplingRate) {
        this.errorSamplingRate = errorSamplingRate;
    }

    /**
     * Applied minimum log level
     * Logs generated must have a log level equal or superior to the minimum log level in order to
     * be really sent.
     *
     * @return the minimum log level
     */
    public SCSRemoteLog.LogLevel getMinimumLogLevel() {
        return minimumLogLevel;
    }

    /* package */ void setMinimumLogLevel(SCSRemoteLog.LogLevel minimumLogLevel) {
        this.minimumLogLevel = minimumLogLevel;
    }

    /**
     * Configure the remote logger with data coming from a remote config request
     * /!\ Must be called as soon as the Remote Configuration data has been fetched, else you may lose some data
     *
     * @param remoteLoggingConfig : HashMap containing values returned by the server.
     */
    public synchronized void configureFromRemoteConfig(Map<String, Object> remoteLoggingConfig) {
        // all the logic for setting up the correct values based on remote config data is done in this part
        // we only modify values of the remote logger of its getting values other than null

        // reading and setting up URL change
        String url = (String) remoteLoggingConfig.get("URL");
        // An empty URL is ignored so the current endpoint stays valid.
        if ((url != null) && (!url.isEmpty())) {
            endPointUrl = url;
        }

        // reading and setting up custom http headers change
        // /!\ sent as a List of Map of String/String (key/value), need to check the content type :
        //     the value could contain Object that do not fit the expected type !
        Object customHTTPHeadersObject = remoteLoggingConfig.get("customHTTPHeaders");
        if ((customHTTPHeadersObject != null) && (customHTTPHeadersObject instanceof List)) {
            // Any List under this key replaces the old headers, including the defaults from reset.
            // If the list holds no valid entry, customHeaders ends up null and only the built-in
            // JSON headers are sent.
            customHeaders = null;
            for (Object headerObject : (List) customHTTPHeadersObject) {
                if (headerObject instanceof Map) {
                    Map customHTTPHeader = (Map) headerObject;

                    Object headerName = customHTTPHeader.get("name");
                    Object headerValue = customHTTPHeader.get("value");

                    // check if both informations are not null and not empty
                    if ((headerName != null && headerName instanceof String && !((String) headerName).isEmpty()) &&
                            (headerValue != null && headerValue instanceof String && !((String) headerValue).isEmpty())) {

                        if (customHeaders == null) {
                            customHeaders = new ArrayList<>();
                        }

                        Map<String, String> validatedHTTPHeaderMap = new HashMap<>();
                        validatedHTTPHeaderMap.put("name",
                                (String) headerName);
                        validatedHTTPHeaderMap.put("value",
                                (String) headerValue);

                        customHeaders.add(validatedHTTPHeaderMap);

                    }
                }
            }
        }

        // reading and setting up minimum log level (filter)
        Object minLogLevel = remoteLoggingConfig.get("minLogLevel");
        if ((minLogLevel != null) && (minLogLevel instanceof String)) {
            minimumLogLevel = logLevelByName((String) minLogLevel);
        }

        // reading and setting up sending log interval (timer)
        // data given is in seconds, must be converted to milliseconds
        Object sendingLogsInterval = remoteLoggingConfig.get("sendingLogsInterval");
        if ((sendingLogsInterval != null) && (sendingLogsInterval instanceof Number)) {
            // The server gives seconds and the stored value is in milliseconds: 60 becomes 60000.
            // The long multiply avoids int overflow for large values.
            logSendingInterval = ((Number) sendingLogsInterval).longValue() * 1000L;
        }

        // reading and setting up sampling rate (one log kept out of N)
        Object samplingRateObject = remoteLoggingConfig.get("samplingRate");
        if ((samplingRateObject != null) && (samplingRateObject instanceof Map)) {

            Object debugSamplingRate = ((Map) samplingRateObject).get("debug");
            Object infoSamplingRate = ((Map) samplingRateObject).get("info");
            Object warningSamplingRate = ((Map) samplingRateObject).get("warning");
            Object errorSamplingRate = ((Map) samplingRateObject).get("error");

            if ((debugSamplingRate != null) && (debugSamplingRate instanceof Number)) {
                // Non-integer Numbers are truncated by intValue(), so 2.9 becomes 2.
                this.debugSamplingRate = ((Number) debugSamplingRate).intValue();
            }
            if ((infoSamplingRate != null) && (infoSamplingRate instanceof Number)) {
                this.infoSamplingRate = ((Number) infoSamplingRate).intValue();
            }
            if ((warningSamplingRate != null) && (warningSamplingRate instanceof Number)) {
                this.warningSamplingRate = ((Number) warningSamplingRate).intValue();
            }
            if ((errorSamplingRate != null) && (errorSamplingRate instanceof Number)) {
                this.errorSamplingRate = ((Number) errorSamplingRate).intValue();
            }

        }

    }

    /**
     * Logs data contained in the log and the given list of log nodes.
     * The log sending is synchronized by pendingLogs object
     *
     * @param remoteLog : The log content
     * @param extraLogInfo : list of nodes containing extra data to add to the log
     */
    public void log(SCSRemoteLog remoteLog, @NonNull List<SCSLogNode> extraLogInfo) {
        // log generation and pending logs add is synchronized in PendingLogs,
        // avoid any threading problem (and missing logs)
        synchronized (pendingLogs) {
            // generating the JSONObject of this SCSRemoteLog
            JSONObject logJSONObject = SCSRemoteLogUtils.generateJSONObject(remoteLog, extraLogInfo);

            // adding it to our pending logs only if the json is not null/empty
            if (logJSONObject != null) {
                pendingLogs.add(logJSONObject);

                // send pending logs if needed
                this.sendLogs();
            } else {
                // display the content of the log which has not been added
                SCSLog.getSharedInstance().logDebug(TAG, "Unable to create JSON for log " + remoteLog);
            }
        }
    }

    /**
     * Same flow as the list variant, except that the extra data is passed as a raw JSONObject.
     */
    @Deprecated
    public void log(SCSRemoteLog remoteLog, @NonNull JSONObject moreInfos) {
        // log generation and pending logs add is synchronized in PendingLogs,
        // avoid any threading problem (and missing logs)
        synchronized (pendingLogs) {
            // generating the JSONObject of this SCSRemoteLog
            JSONObject logJSONObject = SCSRemoteLogUtils.generateJSONObject(remoteLog, moreInfos);

            // adding it to our pending logs only if the json is not null/empty
            if (logJSONObject != null) {
                pendingLogs.add(logJSONObject);

                // send pending logs if needed
                this.sendLogs();
            } else {
                // display the content of the log which has not been added
                SCSLog.getSharedInstance().logDebug(TAG, "Unable to create JSON for log " + remoteLog);
            }
        }
    }

    /**
     * Reset this remote logger as if just created
     *
     * @param endPointUrl new url of endPoint url that will be remote logging configuration
     */
    public void reset(@NonNull String endPointUrl) {
        // These are the default values that configureFromRemoteConfig overrides. The debug rate of
        // 10000 keeps about one debug log in 10000, while the error rate of 100 keeps about one in
        // 100.
        this.endPointUrl = endPointUrl;
        // The default header list is assigned by reference, not copied.
        customHeaders = SCSConstants.RemoteLogging.CONFIG_DEFAULT_CUSTOM_HEADER;
        logSendingInterval = SCSConstants.RemoteLogging.CONFIG_DEFAULT_LOG_SENDING_INTERVAL;
        debugSamplingRate = SCSConstants.RemoteLogging.CONFIG_DEFAULT_DEBUG_SAMPLING_RATE;
        infoSamplingRate = SCSConstants.RemoteLogging.CONFIG_DEFAULT_INFO_SAMPLING_RATE;
        warningSamplingRate = SCSConstants.RemoteLogging.CONFIG_DEFAULT_WARNING_SAMPLING_RATE;
        errorSamplingRate = SCSConstants.RemoteLogging.CONFIG_DEFAULT_ERROR_SAMPLING_RATE;
        minimumLogLevel = SCSConstants.RemoteLogging.CONFIG_DEFAULT_MINIMUM_LOG_LEVEL;
    }

    private void configureDateFormat() {
        // Timestamps are always written in UTC in the US locale, for example
        // 2000-01-31T12:00:00.000+0000. The SimpleDateFormat instance is shared and is not
        // synchronized.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    @Override
    public SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level) {
        return generateLog(eventName, level, null, null);
    }

    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType (optional) free event type to describe the log context and differentiate logs within a log service
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    @Override
    public SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType) {
        return generateLog(eventName, level, eventType, null, (List<SCSLogNode>) null);
    }

    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType (optional) free event type to describe the log context and differentiate logs within a log service
     * @param description (optional) string description of the log content
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    @Override
    public SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType, @Nullable String description) {
        return generateLog(eventName, level, eventType, description, (List<SCSLogNode>) null);
    }

    /**
     * Generate a SCSLRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType  (optional) free event type to describe the log context and differentiate logs within a log service
     * @param description (optional) string description of the log content
     * @param errorNodes (optional) List of custom SCSLogErrorNode nodes describing errors
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    @Override
    public SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType, @Nullable String description, @Nullable List<SCSLogNode> errorNodes) {
        // A log that is filtered out by level or by sampling is never created, so callers must
        // handle a null result.
        if (canSendLogForLevel(level)) {
            return new SCSRemoteLog(currentTimestamp(),
                    eventName,
                    clientCategory,
                    level,
                    samplingRateForLevel(level),
                    eventType,
                    description,
                    errorNodes);

        } else {
            // the log must not be generated following the corresponding sampling rate
            // just return null !
            return null;
        }
    }

    /**
     * Generate a SCSRemoteLog instance with default values initialized by this remote logger instance
     *
     * @param eventName
     * @param level
     * @param eventType  (optional) free event type to describe the log context and differentiate logs within a log service
     * @param description (optional) string description of the log content
     * @param errorType (optional) custom error node type of the main error node
     * @return the newly created log or null if the generated log is not allowed
     * to be generated (sampling rate)
     */
    @Nullable
    @Override
    @Deprecated
    public SCSRemoteLog generateLog(@NonNull String eventName, SCSRemoteLog.LogLevel level, @Nullable String eventType, @Nullable String description, @Nullable String errorType) {
        if (canSendLogForLevel(level)) {
            return new SCSRemoteLog(currentTimestamp(),
                    eventName,
                    clientCategory,
                    level,
                    samplingRateForLevel(level),
                    eventType,
                    description,
                    errorType);

        } else {
            // the log must not be generated following the corresponding sampling rate
            // just return null !
            return null;
        }
    }

    /**
     * Send pending logs to the remote logging service
     */
    /* package */ void sendLogs() {
        // logs sending is synchronized by pendingLogs object, avoid any concurrency problem
        synchronized (pendingLogs) {
            if (pendingLogs.size() > 0) {

                // The batch is copied and the queue is cleared before the asynchronous call
                // starts. Logs added while the request is in flight then go into a new batch and
                // are not sent twice.
                final List<JSONObject> currentLogs = new ArrayList<JSONObject>(pendingLogs);
                pendingLogs.clear();

                Request request = requestFromPendingLogs(currentLogs);

                // The call is only enqueued, so sendLogs returns without waiting for the network
                // result.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A non-2xx answer drops the batch for good, while only an IOException in
                        // onFailure puts it back in the queue. A maintainer changing this must
                        // keep the two paths apart.
                        if (response.isSuccessful()) {
                            SCSLog.getSharedInstance().logDebug(TAG, "logs sent successfully");
                            logSendingCallback(true);
                        } else {
                            // rejected logs are discarded, not put back in pending logs
                            SCSLog.getSharedInstance().logDebug(TAG, "logs not sent, discarding...");
                            logSendingCallback(false);
                        }
                        try {
                            // The response is closed on both branches so the OkHttp connection is
                            // released. Any exception from close is ignored.
                            response.close();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        SCSLog.getSharedInstance().logDebug(TAG, "logs not sent, retrying...");
                        // Failed logs are put back under the same lock that log() and sendLogs()
                        // hold. They will then go out with the next batch, after any logs added in
                        // the meantime.
                        synchronized (pendingLogs) {
                            // There is no limit on retries or on the size of the queue, so logs
                            // keep building up while the network is unreachable.
                            pendingLogs.addAll(currentLogs);
                            logSendingCallback(false);
                        }
                    }
                });
            }
        }
    }


    /**
     * Generate the request used to send pending logs
     *
     * @param currentLogs : pending logs checked but not still sent
     * @return : the request object
     */
    private Request requestFromPendingLogs(List<JSONObject> currentLogs) {
        Request.Builder builder = new Request.Builder().url(endPointUrl);
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("Accept", "application/json");
        // The field is read once into a local. A concurrent configureFromRemoteConfig that swaps
        // the list in or sets it to null then cannot change it halfway through this loop.
        List<Map<String, String>> customHeaders = this.customHeaders;
        if (customHeaders != null) {
            for (Map<String, String> headerMap : customHeaders) {
                String customHeaderName = headerMap.get("name");
                String customHeaderValue = headerMap.get("value");
                // The entries are checked again here, because the default list from reset never
                // passed through the validation in configureFromRemoteConfig.
                if (customHeaderName != null && !customHeaderName.isEmpty() && customHeaderValue != null && ! customHeaderValue.isEmpty()) {
                    builder.addHeader(customHeaderName, customHeaderValue);
                }
            }
        }

        // A List's toString() joins each JSONObject's toString() inside brackets, so the body is a
        // JSON array of the logs in queue order.
        builder.method("POST", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), currentLogs.toString()));

        return builder.build();
    }

    /**
     * Can be overridden to know precisely when sending logs is over
     *
     * @param successful indicates if network calls have all been successfully performed or failed
     */
    protected void logSendingCallback(boolean successful) {

    }

    boolean canSendLogForLevel(SCSRemoteLog.LogLevel logLevel) {
        // Levels are compared by getLevel(), so a lower number is a less severe level here. When
        // minimumLogLevel is NONE, only levels numbered at least as high as NONE get past this
        // check.
        if (logLevel.getLevel() < minimumLogLevel.getLevel()) {
            // the log must not be generated given the fact that the log level is too low
            // just return false !
            return false;
        }

        // get sampling rate for given level
        int samplingRate = samplingRateForLevel(logLevel);

        // if the sampling rate is 0 then what ever happens the log must NOT be generated
        if (samplingRate == 0) {
            return false;
        }
        // else check against given probability

        return (new Random().nextInt(Integer.MAX_VALUE) % samplingRate == 0);
    }

    /**
     * Maps each level to its sampling rate. The value is also stored in every SCSRemoteLog that
     * generateLog creates.
     */
    private int samplingRateForLevel(SCSRemoteLog.LogLevel level) {
        switch (level) {
            case DEBUG:
                return debugSamplingRate;
            case INFO:
                return infoSamplingRate;
            case WARNING:
                return warningSamplingRate;
            case ERROR:
                return errorSamplingRate;
            case NONE:
            default:
                return 0;

        }
    }

    /**
     * The names are matched exactly and are case-sensitive. Any other string, such as "Info",
     * turns minimumLogLevel into NONE instead of leaving the old value in place.
     */
    private SCSRemoteLog.LogLevel logLevelByName(String logLevelName) {
        switch (logLevelName) {
            case "info":
                return SCSRemoteLog.LogLevel.INFO;
            case "debug":
                return SCSRemoteLog.LogLevel.DEBUG;
            case "error":
                return SCSRemoteLog.LogLevel.ERROR;
            case "warning":
                return SCSRemoteLog.LogLevel.WARNING;
            default:
                // unknown log level name
                return SCSRemoteLog.LogLevel.NONE;
        }
    }

    private String currentTimestamp() {
        return dateFormat.format(new Date());
    }
}
