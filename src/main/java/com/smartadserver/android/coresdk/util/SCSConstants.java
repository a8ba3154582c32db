/*
 * Holds the fixed strings, numbers and small enums that the library uses as JSON keys, URL
 * parameters, storage keys, defaults and event names. Nested static classes group the constants by
 * concern (remote config, remote logging, identity, consent, event tracking, ad requests), so
 * callers write paths such as SCSConstants.RemoteLogging.KEY_MESSAGE. The four enums pair each
 * constant with a wire name: toString returns that name, and a static lookup maps a name back to
 * its constant. Each lookup ignores case and returns null when no name matches. Nothing here is
 * computed at run time beyond class initialisation, and there is no call order to follow.
 */
package com.smartadserver.android.coresdk.util;

import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Class listing all the constants used in this library
 * 
 */
public class SCSConstants {

    /**
     * Key names and timing for the remote configuration. MAX_TTL is evaluated left to right:
     * 7*24*60*60 gives the int 604800, and multiplying by 1000L turns the product into the long
     * 604,800,000 ms. AUTO_RETRY_DELAY is 5,000 ms.
     */
    public static class RemoteConfig {
        /**
         * Holds the same text as RemoteLogging.JSON_KEY_ROOT_SMART, but the two are separate
         * constants, so editing one leaves the other unchanged.
         */
        public static final String KEY_SMART = "smart";
        public static final String KEY_TTL = "TTL";

        //time window a cached config remains valid (in milliseconds)
        public static final long MAX_TTL = 7 * 24 * 60 * 60 * 1000L; // 1 week

        //delay before an automatic retry happens (in milliseconds)
        public static final long AUTO_RETRY_DELAY = 5*1000L; // 5 seconds

        /**
         * Key names read from the "smart" part of the configuration, reached as
         * RemoteConfig.Smart.NETWORK_ID and so on.
         */
        public static class Smart {
            //keys within the config json
            public static final String AC_BASE_URL = "adCallBaseURL";
            public static final String AC_ADDITIONAL_PARAMETERS = "adCallAdditionalParameters";

            public static final String NETWORK_ID = "networkId";

            public static final String LATEST_SDK_VERSION_ID = "latestSDKVersionId";
            public static final String LATEST_SDK_MESSAGE = "latestSDKMessage";

            /**
             * Unlike the other nested classes, this one has a lowercase name, so references read
             * RemoteConfig.Smart.adCallAdditionalParameters.GET. Renaming it breaks every such
             * reference.
             */
            public static class adCallAdditionalParameters {
                public static final String GET = "get";
                public static final String POST = "post";
            }
        }

        //the config url parameters
        public static final String SDK_VERSION_ID_PLACEHOLDER = "sdkVersionIdPlaceholder";
        /**
         * API_URL concatenates both placeholder tokens as its last two path segments. Until a
         * string replacement swaps in real values, the URL contains the literal text
         * sdkVersionIdPlaceholder/siteIdPlaceholder. Because all of these are compile-time
         * constants, renaming a placeholder changes the URL text as well.
         */
        public static final String SITE_ID_PLACEHOLDER = "siteIdPlaceholder";

        //deprecated config endpoint URL
        @Deprecated
        public static final String API_URL = "https://sdk.sascdn.com/api/config/" + SDK_VERSION_ID_PLACEHOLDER + "/" + SITE_ID_PLACEHOLDER;

        /**
         * Query parameter names. A query built from them reads siteid=<id>&v=<version>.
         */
        public static final String SITE_ID_PARAMETER = "siteid";
        public static final String VERSION_PARAMETER = "v";
    }

    /**
     * Remote logging constants: SDK-side defaults first, then the key names used in the
     * configuration JSON and in the log payloads. With the default minimum level NONE, no level
     * qualifies for sending until a configuration raises it.
     */
    public static class RemoteLogging {

        // MARK: SDK-side configuration

        /**
         * default remote logging configuration; no logging
         */
        public static final SCSRemoteLog.LogLevel CONFIG_DEFAULT_MINIMUM_LOG_LEVEL = SCSRemoteLog.LogLevel.NONE;

        //the level under which logs are sent, by class of sampling rate
        public static final int CONFIG_DEFAULT_DEBUG_SAMPLING_RATE = 10000;
        /**
         * The default sampling values fall as severity rises: debug 10000, info 1000, warning and
         * error 100 each. The four VALUE_SAMPLING_RATE_* strings below name these same classes.
         */
        public static final int CONFIG_DEFAULT_INFO_SAMPLING_RATE = 1000;
        public static final int CONFIG_DEFAULT_WARNING_SAMPLING_RATE = 100;
        public static final int CONFIG_DEFAULT_ERROR_SAMPLING_RATE = 100;

        //the default time between two log sending
        public static final long CONFIG_DEFAULT_LOG_SENDING_INTERVAL = 60_000L;

        //default custom headers: none
        public static final List<Map<String, String>> CONFIG_DEFAULT_CUSTOM_HEADER = null;

        // SDK-side keys in the JSON config
        public static final String CONFIG_KEY_MINIMUM_LOG_LEVEL = "minLogLevel";
        /**
         * The value read under this key replaces CONFIG_DEFAULT_LOG_SENDING_INTERVAL, which is
         * 60,000 ms, that is, 60 seconds.
         */
        public static final String CONFIG_KEY_LOG_SENDING_INTERVAL = "sendingLogsInterval";
        public static final String CONFIG_KEY_URL = "URL";
        /**
         * The default for this key, CONFIG_DEFAULT_CUSTOM_HEADER, is a List of Maps set to null
         * rather than an empty list. Code that iterates the default must check for null first.
         * Each header entry uses the "name" and "value" keys declared just below.
         */
        public static final String CONFIG_KEY_HEADERS = "customHTTPHeaders";
        /**
         * Holds the same text, "samplingRate", as KEY_LOG_SAMPLING_RATE. One is used inside the
         * configuration and the other inside a log entry.
         */
        public static final String CONFIG_KEY_SAMPLING_RATE = "samplingRate";
        public static final String CONFIG_KEY_HEADERS_NAME = "name";
        public static final String CONFIG_KEY_HEADERS_VALUE = "value";

        /**
         * In this SimpleDateFormat-style pattern, the quoted 'T' is a literal, SSS gives
         * milliseconds and Z gives an RFC 822 offset, so a date formatted in UTC ends in
         * .SSS+0000.
         */
        public static final String CONFIG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        /**
         * Timezone id meant to pair with CONFIG_DATE_FORMAT. A formatter set to this zone prints
         * the offset as +0000.
         */
        public static final String CONFIG_DATE_TIMEZONE = "UTC";

        //the default logging URL. Only used by the deprecated remote logging call
        public static final String DEPRECATED_DEFAULT_URL = "https://127.0.0.1/";

        //Keys used for remote logging configuration
        public static final String KEY_LOG = "log";
        /**
         * The text "error" is also the value of JSON_KEY_ROOT_ERROR, VALUE_SAMPLING_RATE_ERROR and
         * JSON_KEY_ROOT_VAST_ERROR. Only the surrounding object tells these uses apart.
         */
        public static final String KEY_ERROR = "error";

        /**
         * Levels
         */
        public static final String VALUE_SAMPLING_RATE_DEBUG = "debug";
        /**
         * Lowercase level names, matching the four CONFIG_DEFAULT_*_SAMPLING_RATE classes one to
         * one.
         */
        public static final String VALUE_SAMPLING_RATE_INFO = "info";
        public static final String VALUE_SAMPLING_RATE_WARNING = "warning";
        public static final String VALUE_SAMPLING_RATE_ERROR = "error";

        // KEYS DECLARATION

        //MARK: date
        public static final String KEY_TIMESTAMP = "timestamp"; //always UTC time, as ISO 8601, with millis included

        /**
         * Keys for the open measurement object. JSON_KEY_OM_IMPLEMENTATION_TYPE shares its text
         * with JSON_KEY_SDK_IMPLEMENTATION_TYPE.
         */
        public static final String JSON_KEY_ROOT_OM = "openMeasurement";
        public static final String JSON_KEY_OM_VENDOR_NAME = "vendorName";
        public static final String JSON_KEY_OM_IMPLEMENTATION_TYPE = "implementationType";
        public static final String JSON_KEY_OM_JS_LIBRARY_URL = "JSLibraryURL";

        // MARK: measure
        public static final String KEY_LOG_MEASURE = "measure";
        /**
         * Field names of a single log entry.
         */
        public static final String KEY_MESSAGE = "message";
        public static final String KEY_LOG_LEVEL = "level";
        public static final String KEY_LOG_SAMPLING_RATE = "samplingRate";
        public static final String KEY_LOG_TYPE = "type";
        public static final String KEY_LOG_SEVERITY = "severity";
        public static final String KEY_LOG_CATEGORY = "category";
        public static final String KEY_LOG_METRIC_TYPE = "metricType";
        public static final String KEY_LOG_METRIC_VALUE = "metricValue";
        public static final String KEY_LOG_HOST = "host";
        public static final String KEY_LOG_SECURED = "secured";

        //root structure
        public static final String JSON_KEY_ROOT_MEASURE = "measure";
        /**
         * JSON_KEY_ROOT_MEASURE holds the same text, "measure", as KEY_LOG_MEASURE.
         */
        public static final String JSON_KEY_ROOT_ERROR = "error";

        //MARK: sdk
        public static final String JSON_KEY_ROOT_SDK = "sdk";

        /**
         * Generic names such as "name" and "version" are unique only inside the "sdk" object.
         */
        public static final String JSON_KEY_SDK_NAME = "name";
        public static final String JSON_KEY_SDK_VERSION = "version";
        public static final String JSON_KEY_SDK_CORE_VERSION = "coreVersion";
        public static final String JSON_KEY_SDK_IMPLEMENTATION_TYPE = "implementationType";
        public static final String JSON_KEY_SDK_PLATFORM_NAME = "platformName";
        public static final String JSON_KEY_SDK_PLATFORM_VERSION = "platformVersion";
        public static final String JSON_KEY_SDK_DEVICE_CONNECTION_TYPE = "deviceConnectionType";
        public static final String JSON_KEY_SDK_DEVICE_MARKETING_NAME = "deviceMarketingName";
        public static final String JSON_KEY_SDK_DEVICE_LOCATION = "deviceLocation";
        public static final String JSON_KEY_SDK_DEVICE_NAME = "deviceName";
        public static final String JSON_KEY_SDK_APP_VERSION = "appVersion";
        public static final String JSON_KEY_SDK_APP_NAME = "appName";
        public static final String JSON_KEY_SDK_BUNDLE_ID = "bundleId";
        /**
         * "uidType" takes one of the JSON_VALUE_SDK_USER_ID_TYPE_* values declared further down.
         */
        public static final String JSON_KEY_SDK_USER_ID = "uid";
        public static final String JSON_KEY_SDK_USER_ID_TYPE = "uidType";
        public static final String JSON_KEY_SDK_USER_ID_LIMITED_TRACKING = "uidLimitedTracking";
        /**
         * "gdpr_consent" uses an underscore, unlike its camelCase neighbours, and equals
         * Request.GDPR_CONSENT. The exact text must be kept.
         */
        public static final String JSON_KEY_SDK_GDPR_CONSENT_STRING = "gdpr_consent";
        public static final String JSON_KEY_SDK_GDPR_TCF_VERSION = "TCFVersion";
        public static final String JSON_KEY_SDK_GDPR_TCF_STRING_VALID = "TCFStringValid";
        public static final String JSON_KEY_SDK_USPRIVACY_CCPA_STRING = "CCPAString";
        public static final String JSON_KEY_SDK_USPRIVACY_CCPA_VERSION = "CCPAVersion";
        public static final String JSON_KEY_SDK_USPRIVACY_CCPA_STRING_VALID = "CCPAStringValid";
        public static final String JSON_KEY_SDK_USE_MANUAL_BASE_URL = "useManualBaseUrl";
        public static final String JSON_KEY_SDK_VERSION_ID = "versionId";

        /**
         * The lowercase "android" differs from the top-level PLATFORM_NAME, "Android".
         * Case-sensitive comparisons treat them as different strings.
         */
        public static final String JSON_VALUE_SDK_PLATFORM_NAME = "android";
        /**
         * Same texts as the top-level CONNECTION_TYPE_CELL and CONNECTION_TYPE_WIFI, kept as
         * separate constants.
         */
        public static final String JSON_VALUE_SDK_DEVICE_CONNECTION_TYPE_CELL = "cell";
        public static final String JSON_VALUE_SDK_DEVICE_CONNECTION_TYPE_WIFI = "wifi";
        /**
         * The four user id type values. "unknown" covers an id whose kind matches none of the
         * other three.
         */
        public static final String JSON_VALUE_SDK_USER_ID_TYPE_TRANSIENT_ID = "transientId";
        public static final String JSON_VALUE_SDK_USER_ID_TYPE_CUSTOM_ID = "customId";
        public static final String JSON_VALUE_SDK_USER_ID_TYPE_ADVERTISING_ID = "advertisingId";
        public static final String JSON_VALUE_SDK_USER_ID_TYPE_UNKNOWN = "unknown";

        //MARK: ad stuff
        //root smart
        public static final String JSON_KEY_ROOT_SMART = "smart";

        /**
         * Keys for the ad-related "smart" object.
         */
        public static final String JSON_KEY_SMART_NETWORK_ID = "networkId";
        public static final String JSON_KEY_SMART_FORMAT_ID = "formatId";
        public static final String JSON_KEY_SMART_PAGE_NAME = "pageName";
        public static final String JSON_KEY_SMART_BASE_URL = "baseUrl";
        public static final String JSON_KEY_SMART_TARGET = "target";
        public static final String JSON_KEY_SMART_SITE_ID = "siteId";
        public static final String JSON_KEY_SMART_PAGE_ID = "pageId";
        public static final String JSON_KEY_SMART_TIMEOUT_SETTINGS = "timeoutSettings";
        public static final String JSON_KEY_SMART_INSERTION_ID = "insertionId";
        public static final String JSON_KEY_SMART_CREATIVE_ID = "creativeId";
        public static final String JSON_KEY_SMART_ADVERTISER_ID = "advertiserId";
        public static final String JSON_KEY_SMART_CHANNEL_TYPE = "channelType";
        public static final String JSON_KEY_SMART_TEMPLATE_ID = "templateId";
        /**
         * JSON_KEY_SMART_RTB and JSON_KEY_SMART_TEMPLATE_RTB_INFO both hold "rtb", so writing both
         * into one object leaves a single key, and the later write wins.
         */
        public static final String JSON_KEY_SMART_RTB = "rtb";
        public static final String JSON_KEY_SMART_TEMPLATE_RTB_INFO = "rtb";
        public static final String JSON_KEY_SMART_TEMPLATE_FORMAT_TYPE = "templateFormatType";
        public static final String JSON_KEY_SMART_EXPECTED_FORMAT_TYPE = "expectedFormatType";
        public static final String JSON_KEY_SMART_INAPP_BIDDING = "inappBidding";

        // RTB related parameters
        public static final String JSON_KEY_SMART_RTB_DEAL_ID = "dealId";
        /**
         * "advertiserId" also equals JSON_KEY_SMART_ADVERTISER_ID. The two are told apart only by
         * the object that holds them.
         */
        public static final String JSON_KEY_SMART_RTB_ADVERTISER_ID = "advertiserId";
        public static final String JSON_KEY_SMART_RTB_DSP_ID = "dspId";
        public static final String JSON_KEY_SMART_RTB_PUBLISHER_ID = "publisherId";
        public static final String JSON_KEY_SMART_RTB_BUYER_ID = "buyerId";

        //error
        //MARK: root error field content
        // fields content according to error type
        public static final String JSON_KEY_ERROR_MESSAGE = "message";

        // EMAT type errors
        public static final String JSON_KEY_ERROR_TIMEOUT_SETTING = "timeout_setting_time";

        // Ad call errors
        public static final String JSON_KEY_ERROR_AD_CALL_URL = "adCallUrl";
        /**
         * Key names for the details added to an ad call error.
         */
        public static final String JSON_KEY_ERROR_AD_CALL_JSON_MESSAGE = "adCallJsonMessage";

        // Rendering errors
        public static final String JSON_KEY_ERROR_AD_RESPONSE = "ad_response";

        //for VAST parsing errors
        public static final String JSON_KEY_ROOT_VIDEO_SDK = "videosdk";
        /**
         * Keys for a VAST error, which sits under the "videosdk" root rather than "smart".
         */
        public static final String JSON_KEY_ROOT_VAST_ERROR = "error";
        public static final String JSON_KEY_VAST_ERROR_VAST_CODE = "VASTCode";
        public static final String JSON_KEY_VAST_ERROR_MESSAGE = "message";


        /**
         * "VASTCode" and "smartCode" are kept as separate keys, so an error entry can carry both
         * codes side by side.
         */
        public static final String JSON_KEY_VAST_ERROR_VAST_RESPONSE = "VASTResponse";
        public static final String JSON_KEY_VAST_ERROR_SMART_CODE = "smartCode";

    }

    /**
     * Key strings for the transient id and for the date it was generated.
     */
    public static class Identity {
        public static final String TRANSIENT_ID = "smart_transientId";
        public static final String TRANSIENT_ID_GENERATION_DATE = "smart_transientId_generation_Date";
    }

    /**
     * TCF_V1_KEY and the deprecated IABCONSENT_CONSENT_STRING_KEY hold identical text, so a lookup
     * with either gives the same result. VALID_GDPR_CONSENT_CHARACTERS lists 39 characters:
     * lowercase letters, digits, '-', '_' and '.'. Uppercase letters are not in the set as
     * written.
     */
    public static class GDPR {
        // Consent string keys
        public static final String TCF_V2_KEY = "IABTCF_TCString";
        public static final String TCF_V1_KEY = "IABConsent_ConsentString";
        @Deprecated
        public static final String IABCONSENT_CONSENT_STRING_KEY = "IABConsent_ConsentString"; // legacy key name for IAB Consent string

        // String for IABTCF_gdprApplies
        public static final String GDPR_APPLIES_V2 = "IABTCF_gdprApplies";

        // The characters that may appear in a gdpr consent string
        public static final String VALID_GDPR_CONSENT_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789-_.";

        //keys to find specific consent versions from the SDK-side SharedPreferences
        public static final String VENDOR_CONSENTS = "IABTCF_VendorConsents";
        /**
         * Keys under which per-vendor and per-purpose consent data are read, as the existing
         * comment above notes.
         */
        public static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    }

    /**
     * Key for the US privacy string. Its value travels under Request.USPRIVACY_CONSENT
     * ("us_privacy") in ad requests.
     */
    public static class USPrivacy {
        public static final String USPRIVACY_STRING_KEY = "IABUSPrivacy_String";
    }

    /**
     * Viewability defaults: a view counts as viewable when 0.5 of its area is on screen, and the
     * exposure time is 2,000 ms.
     */
    public static class EventTracking {
        //the exposition time for a viewability metric issue, in ms
        public static final long VIEWABILITY_METRICS_EXPOSITION_TIME = 2000;
        //the ratio of a view that needs to be visible on screen to consider it viewable by default
        public static final double VIEWABILITY_METRICS_DEFAULT_AREA = 0.5;

        /**
         * The {0} slot follows MessageFormat placeholder syntax. Formatting the value 3 into it
         * gives "num1=3&", and the trailing '&' lets further parameters follow.
         */
        public static final String VARIABLE_NUM1 = "num1={0}&";
    }

    /**
     * Viewability event names. Each constant keeps its wire name, for example NOT_VIEWABLE maps to
     * "NotViewable".
     */
    public enum ViewabilityEvent {
        VIEWABLE ("Viewable"),
        NOT_VIEWABLE ("NotViewable"),
        VIEW_UNDETERMINED ("ViewUndetermined");

        /**
         * SUPPORTED_EVENTS and CONSUMABLE_EVENTS hold the same three constants. These lists come
         * from Arrays.asList, so they are fixed-size: add and remove throw
         * UnsupportedOperationException.
         */
        public static final List<ViewabilityEvent> SUPPORTED_EVENTS = Arrays.asList(VIEWABLE, NOT_VIEWABLE, VIEW_UNDETERMINED);
        /**
         * Arrays.asList over a zero-length array gives an empty fixed-size list, so no viewability
         * event is non-consumable.
         */
        public static final List<ViewabilityEvent> NON_CONSUMABLE_EVENTS = Arrays.asList(new ViewabilityEvent[0]);
        public static final List<ViewabilityEvent> CONSUMABLE_EVENTS = Arrays.asList(VIEWABLE, NOT_VIEWABLE, VIEW_UNDETERMINED);

        /**
         * The wire name returned by toString. name() still returns the Java identifier, so
         * valueOf("NOT_VIEWABLE") and enumValueFromEventName("NotViewable") reach the same
         * constant.
         */
        private final String eventName;

        ViewabilityEvent(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public String toString() {
            return eventName;
        }

        /**
         * Scans values() in declaration order and compares wire names with equalsIgnoreCase, so
         * "notviewable" returns NOT_VIEWABLE.
         */
        public static ViewabilityEvent enumValueFromEventName(String eventName) {
            for (ViewabilityEvent viewabilityEvent : values()) {
                if (viewabilityEvent.toString().equalsIgnoreCase(eventName)) {
                    return viewabilityEvent;
                }
            }
            // Reached for unknown names and for null, because equalsIgnoreCase(null) returns
            // false. Callers must handle a null result.
            return null;
        }
    }

    /**
     * Metric names. VIEWCOUNT maps to "viewcount".
     */
    public enum SmartMetric {
        VIEWCOUNT ("viewcount");

        public static final List<SmartMetric> SUPPORTED_EVENTS = Arrays.asList(VIEWCOUNT);
        public static final List<SmartMetric> NON_CONSUMABLE_EVENTS = Arrays.asList(new SmartMetric[0]);
        public static final List<SmartMetric> CONSUMABLE_EVENTS = Arrays.asList(VIEWCOUNT);
        /**
         * Unlike VideoEvent, whose VIEWABILITY_METRICS list is empty, this list contains
         * VIEWCOUNT.
         */
        public static final List<SmartMetric> VIEWABILITY_METRICS = Arrays.asList(VIEWCOUNT);

        private final String metricName;

        SmartMetric(String metricName) {
            this.metricName = metricName;
        }

        @Override
        public String toString() {
            return metricName;
        }

        /**
         * A case-insensitive linear scan like the other lookups: "ViewCount" returns VIEWCOUNT,
         * and an unknown name or null returns null.
         */
        public static SmartMetric enumValueFromMetricName(String metricName) {
            for (SmartMetric smartMetric : values()) {
                if (smartMetric.toString().equalsIgnoreCase(metricName)) {
                    return smartMetric;
                }
            }
            return null;
        }
    }

    /**
     * Ad verification event names. The single constant appears in SUPPORTED_EVENTS and
     * CONSUMABLE_EVENTS, and NON_CONSUMABLE_EVENTS is empty.
     */
    public enum AdVerificationEvent {
        VERIFICATION_NOT_EXECUTED ("verificationNotExecuted");

        public static final List<AdVerificationEvent> SUPPORTED_EVENTS = Arrays.asList(VERIFICATION_NOT_EXECUTED);
        public static final List<AdVerificationEvent> NON_CONSUMABLE_EVENTS = Arrays.asList(new AdVerificationEvent[0]);
        public static final List<AdVerificationEvent> CONSUMABLE_EVENTS = Arrays.asList(VERIFICATION_NOT_EXECUTED);

        private final String eventName;

        AdVerificationEvent(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public String toString() {
            return eventName;
        }

        /**
         * Matches against "verificationNotExecuted" while ignoring case, and returns null when
         * nothing matches.
         */
        public static AdVerificationEvent enumValueFromEventName(String eventName) {
            for (AdVerificationEvent adVerificationEvent : values()) {
                if (adVerificationEvent.toString().equalsIgnoreCase(eventName)) {
                    return adVerificationEvent;
                }
            }
            return null;
        }
    }

    /**
     * Video tracking event names, each paired with its wire string.
     */
    public enum VideoEvent {
        //Event Tracking Events
        CLICK ("click"),
        CREATIVE_VIEW ("creativeView"),
        LOADED ("loaded"),
        START ("start"),
        FIRST_QUARTILE ("firstQuartile"),
        MIDPOINT ("midpoint"),
        THIRD_QUARTILE ("thirdQuartile"),
        COMPLETE ("complete"),
        MUTE ("mute"),
        UNMUTE ("unmute"),
        PAUSE ("pause"),
        REWIND ("rewind"),
        RESUME ("resume"),
        FULLSCREEN ("fullscreen"),
        EXIT_FULLSCREEN ("exitFullscreen"),
        PLAYER_EXPAND ("playerExpand"),
        PLAYER_COLLAPSE ("playerCollapse"),
        PROGRESS ("progress"),
        TIME_TO_CLICK ("timeToClick"),
        SKIP ("skip"),
        /**
         * The wire name is "vpaidAdInteraction", so a lookup by "adInteraction" returns null.
         */
        AD_INTERACTION ("vpaidAdInteraction"), // VPAID event
        FIRST_SECOND ("firstSecond");

        /**
         * The 13 non-consumable and 9 consumable constants split all 22 constants without overlap.
         * A new constant has to be added to exactly one of the two lists to keep that split.
         */
        public static final List<VideoEvent> NON_CONSUMABLE_EVENTS = Arrays.asList(CLICK, MUTE, UNMUTE, PAUSE, REWIND, RESUME,
                FULLSCREEN, EXIT_FULLSCREEN, TIME_TO_CLICK, SKIP, AD_INTERACTION, PLAYER_EXPAND, PLAYER_COLLAPSE);
        public static final List<VideoEvent> CONSUMABLE_EVENTS = Arrays.asList(CREATIVE_VIEW, LOADED, START, FIRST_SECOND,
                FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE, PROGRESS);
        /**
         * Empty list, so no video event counts as a viewability metric.
         */
        public static final List<VideoEvent> VIEWABILITY_METRICS = Arrays.asList(new VideoEvent[0]);

        private String eventName;

        VideoEvent(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public String toString() {
            return eventName;
        }

        /**
         * Ignores case, so "FIRSTQUARTILE" matches FIRST_QUARTILE. An unmatched name or null gives
         * null.
         */
        public static VideoEvent enumValueFromEventName(String eventName) {
            for (VideoEvent videoEvent : values()) {
                if (videoEvent.toString().equalsIgnoreCase(eventName)) {
                    return videoEvent;
                }
            }
            return null;
        }
    }

    /**
     * Ad request settings: the default host, the request path "ac" and the query parameter names.
     */
    public static class Request {
        //Ad request related (Core SDK)
        public static final String DEFAULT_BASE_URL = "https://mobile.smartadserver.com";
        public static final String AD_REQUEST_PATH = "ac";

        public static final String ENABLE_TRACKING_PARAMETER = "tracking";
        public static final String DO_NOT_TRACK_ID_PARAMETER = "dntid";
        public static final String IFA_PARAMETER = "ifa";
        public static final String TIMESTAMP_PARAMETER = "tmstp";
        public static final String PLATFORM_PARAMETER = "platform";
        public static final String CORE_SDK_VERSION_PARAMETER = "csdkversion";
        public static final String CORE_SDK_REVISION_PARAMETER = "csdkrev";
        public static final String APP_NAME_PARAMETER = "appname";
        public static final String BUNDLE_ID_PARAMETER = "bundleid";
        public static final String CONNECTION_PARAMETER = "connection";
        public static final String UID_PARAMETER = "uid";
        /**
         * These two use a _PARAM_NAME suffix, unlike the _PARAMETER suffix elsewhere in this
         * class.
         */
        public static final String LATITUDE_PARAM_NAME = "latitude";
        public static final String LONGITUDE_PARAM_NAME = "longitude";
        public static final String LANGUAGE_PARAMETER = "lang";
        /**
         * Takes one of the top-level RADIO_ACCESS_TECHNOLOGY_* values.
         */
        public static final String RADIO_ACCESS_TECHNOLOGY_PARAMETER = "natech";
        public static final String SDK_VERSION_ID = "sdkversionid";
        /**
         * "us_privacy" and "gdpr_consent" are the query names for the two consent strings read
         * under the USPrivacy and GDPR keys.
         */
        public static final String USPRIVACY_CONSENT = "us_privacy";
        public static final String GDPR_CONSENT = "gdpr_consent";
    }

    /**
     * The library name. CORE_SDK_MARKETING_NAME below is a separate display form.
     */
    public static final String CORE_SDK_NAME = "SCSLibrary";

    public static final String CORE_SDK_MARKETING_NAME = "Smart-Core-SDK";
    /**
     * Capitalised "Android", distinct from RemoteLogging.JSON_VALUE_SDK_PLATFORM_NAME, "android".
     */
    public static final String PLATFORM_NAME = "Android";

    /**
     * A fixed placeholder revision string, kept only as a deprecated constant.
     */
    @Deprecated
    public static final String CORE_SDK_REV_KEY = "unknownrevision";

    /**
     * Name of the folder that holds the library's cache.
     */
    public static final String SCS_CACHE_BASE_FOLDER = "SCSLibraryCache";

    /**
     * Same texts as RemoteLogging.JSON_VALUE_SDK_DEVICE_CONNECTION_TYPE_CELL and _WIFI.
     */
    public static final String CONNECTION_TYPE_CELL = "cell";
    public static final String CONNECTION_TYPE_WIFI = "wifi";

    /**
     * Values for Request.RADIO_ACCESS_TECHNOLOGY_PARAMETER. RADIO_ACCESS_TECHNOLOGY_WIFI shares
     * the text "wifi" with CONNECTION_TYPE_WIFI.
     */
    public static final String RADIO_ACCESS_TECHNOLOGY_WIFI = "wifi";
    public static final String RADIO_ACCESS_TECHNOLOGY_4G = "4g";
    public static final String RADIO_ACCESS_TECHNOLOGY_3G_PLUS = "3gplus";
    public static final String RADIO_ACCESS_TECHNOLOGY_H_PLUS = "hplus";
    public static final String RADIO_ACCESS_TECHNOLOGY_3G = "3g";
    public static final String RADIO_ACCESS_TECHNOLOGY_EDGE = "edge";
}
