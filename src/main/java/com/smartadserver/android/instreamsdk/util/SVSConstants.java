/*
 * Collects the fixed names, keys, addresses and numbers shared across the instream SDK, grouped
 * into nested classes by concern: remote configuration, remote logging payload keys, Open
 * Measurement, event tracking, VPAID, viewability and ad request query parameters. Every member is
 * a static final field, so there is no state to share and no call order to keep. Several values
 * feed the configuration code: VIDEO_SDK_NAME tags the version line logged when that class loads,
 * SDK_VERSION_ID and the site ID fill the remote configuration address, and PARTNER_NAME is passed
 * when Open Measurement is initialized.
 */
package com.smartadserver.android.instreamsdk.util;

import com.smartadserver.android.coresdk.util.SCSProdUrl;

/**
 * Library constants.
 */

public class SVSConstants {

    /**
     * Used as the Android log tag for the version line printed when the configuration class loads,
     * and returned by the library info name getter.
     */
    public static final String VIDEO_SDK_NAME = "SVSLibrary";
    /**
     * Returned as the human-readable name by the library info marketing name getter.
     */
    public static final String VIDEO_SDK_MARKETING_NAME = "Smart-Instream-SDK";

    /**
     * The two defaults keep the per-request timeout below the total timeout, 3000 against 8000.
     */
    public static final int REQUEST_TIMEOUT_DEFAULT_VALUE = 3000;
    public static final int TOTAL_TIMEOUT_DEFAULT_VALUE = 8000;

    /**
     * Remote configuration param values
     */
    public static class RemoteConfig {
        /**
         * The configuration code replaces VERSIONID_PLACEHOLDER with SDK_VERSION_ID and
         * SITEID_PLACEHOLDER with the site ID; for site 1234 the last two path segments become
         * 3059 and 1234. Both markers must keep the exact spelling the replace calls look for, or
         * they stay in the address unchanged.
         */
        public static final String URL = "https://config.videoads.example/api/config/VERSIONID_PLACEHOLDER/SITEID_PLACEHOLDER";
    }

    /**
     * Remote logging param values
     */
    public static class RemoteLogging {

        /**
         * The address carries a CLIENT_TOKEN_PLACEHOLDER marker, so it is a template that cannot
         * be used as is until that marker is replaced.
         */
        public static final String REMOTE_LOGGER_DEFAULT_URL = "https://browser-http-intake.logs.datadoghq.eu/v1/input/CLIENT_TOKEN_PLACEHOLDER?&service=sdk&ddtags=instream&ddsource=instreamsdk";

        public static final String JSON_VALUE_SDK_NAME = "instreamsdk";

        /***** Media params *****/
        public static final String JSON_KEY_ROOT_MEDIA = "media";

        /**
         * Read under the media root object; sharing the names width and height with the player
         * keys does not clash as long as each set stays under its own root.
         */
        public static final String JSON_KEY_MEDIA_TYPE = "type";
        public static final String JSON_KEY_MEDIA_URL = "url";
        public static final String JSON_KEY_MEDIA_WIDTH = "width";
        public static final String JSON_KEY_MEDIA_HEIGHT = "height";
        public static final String JSON_KEY_MEDIA_MIN_BITRATE = "minBitrate";
        public static final String JSON_KEY_MEDIA_MAX_BITRATE = "maxBitrate";
        public static final String JSON_KEY_MEDIA_MEDIA_DURATION = "duration";

        /***** Player params *****/
        public static final String JSON_KEY_ROOT_PLAYER = "player";

        public static final String JSON_KEY_PLAYER_NAME = "name";
        public static final String JSON_KEY_PLAYER_WIDTH = "width";
        public static final String JSON_KEY_PLAYER_HEIGHT = "height";
        public static final String JSON_KEY_PLAYER_CONTENT_DURATION = "contentDuration";
        public static final String JSON_KEY_PLAYER_PLAYHEAD_POSITION = "playheadPosition";

        /***** Publisher Options params *****/
        public static final String JSON_KEY_ROOT_PUBLISHER = "publisherOptions";

        /**
         * Keys under the publisherOptions root object, naming publisher-side settings such as skip
         * delay, timeouts and feature switches.
         */
        public static final String JSON_KEY_SMART_AD_BREAK_TYPE = "adBreakType";
        public static final String JSON_KEY_PUBLISHER_SKIP_DELAY = "skipDelay";
        public static final String JSON_KEY_PUBLISHER_FORCE_SKIP_DELAY = "forceSkipDelay";
        public static final String JSON_KEY_PUBLISHER_REQUEST_TIMEOUT = "requestTimeout";
        public static final String JSON_KEY_PUBLISHER_TOTAL_TIMEOUT = "totalTimeout";
        public static final String JSON_KEY_PUBLISHER_ENABLE_SSAR = "enableSSAR";
        public static final String JSON_KEY_PUBLISHER_ENABLE_AD_BREAK_AUTOPLAY = "enableAdBreakAutoplay";
        public static final String JSON_KEY_PUBLISHER_ENABLE_UNIVERSAL_AD_ID_CONTROL_POLICY = "enableUniversalAdIdControlPolicy";
        public static final String JSON_KEY_PUBLISHER_ENABLE_CLICK_THROUGH_BUTTON_KEY = "enableMobileClickThroughButton";
    }

    /**
     * Open Measurement SDK configuration
     */
    public static class OpenMeasurement {
        /**
         * Passed together with the SDK version when configure() initializes the Open Measurement
         * manager, which it does only on the first, not yet configured call.
         */
        public static final String PARTNER_NAME = "Smartadserver1";
    }

    /**
     * Event tracking configuration
     */
    public static class EventTracking {

        /**
         * Macro to update with the ABPOS value in the event URL
         */
        public static final String AB_POS_MACRO = "ABPOS";
    }

    /**
     * VPAID definitions
     */
    public static class VPAID {
        public static final String URL_SCHEME = "sasvpaid";
        /**
         * Holds a production and a development wrapper address; both name the same wrapper file
         * version, so a wrapper change means updating both strings together.
         */
        public static final SCSProdUrl WRAPPER_URL = new SCSProdUrl(
                "https://vpaid.videoads.example/sdk/vpaid/vpaid-wrapper.1.5.html",
                "https://vpaid-dev.videoads.example/sdk/vpaid/vpaid-wrapper.1.5.html", false);

        //VPAID events
        public static final String AD_LOADED_EVENT = "AdLoaded";
        /**
         * These values are the event names defined by the VPAID standard, so their spelling and
         * case must stay as written.
         */
        public static final String AD_STARTED_EVENT = "AdStarted";
        public static final String AD_VIDEO_START_EVENT = "AdVideoStart";
        public static final String AD_FIRST_QUARTILE_EVENT = "AdVideoFirstQuartile";
        public static final String AD_MIDPOINT_EVENT = "AdVideoMidpoint";
        public static final String AD_THIRD_QUARTILE_EVENT = "AdVideoThirdQuartile";
        public static final String AD_VIDEO_COMPLETE_EVENT = "AdVideoComplete";
        public static final String AD_CLICK_THRU_EVENT = "AdClickThru";
        public static final String AD_USER_CLOSED_EVENT = "AdUserClose";
        public static final String AD_SKIPPED_EVENT = "AdSkipped";
        public static final String AD_DURATION_CHANGE_EVENT = "AdDurationChange";
        public static final String AD_VOLUME_CHANGE_EVENT = "AdVolumeChange";
        public static final String AD_PLAYING_EVENT = "AdPlaying";
        public static final String AD_PAUSED_EVENT = "AdPaused";
        public static final String AD_ERROR_EVENT = "AdError";

        /**
         * Unlike the names above, this is an error message text and not a standard VPAID event
         * name.
         */
        public static final String AD_TIMEOUT_ERROR_MESSAGE_EVENT = "Timeout when loading VPAID creative";
    }

    /**
     * Definitions for the Viewability
     */
    public static class Viewability {
        /**
         * Expressed as a fraction, so 0.5 stands for half.
         */
        public static final double MINIMUM_VIEWABILITY_TO_PLAY = 0.5;
    }

    /* delay before a service worker considers that the main thread is KO and fires a timeout error. */
    public static final int KO_DELAY = 30 * 1000; // 30s

    /* delay before a service worker "pings" the main thread to check if it responds correctly */
    public static final int STALL_DELAY = 3 * 1000; // 3s

    /**
     * The version ID for video SDK. must be an integer.
     */
    public static final int SDK_VERSION_ID = 3059;


    /**
     * Requests params values
     */
    public static class Request {
        //Ads request endpoints
        public static final String PIXA_REQUEST_PATH = "diffx/track/action";
        public static final String NOAD_REQUEST_PATH = "noad";

        //Common request parameters
        public static final String BUNDLE_ID_PARAMETER = "buid";
        /**
         * Each name here is a query parameter key; where a parameter has a fixed value, that value
         * is declared right after it, as VPAID_TYPE_VALUE follows VPAID_TYPE_PARAMETER.
         */
        public static final String VISIT_PARAMETER = "visit";
        public static final String VIDEO_SDK_VERSION_PARAMETER = "version";
        public static final String VIDEO_SDK_REVISION_PARAMETER = "rev";
        public static final String VPAID_TYPE_PARAMETER = "vpaidt";
        public static final String VPAID_TYPE_VALUE = "js";
        public static final String VPAID_VERSION_PARAMETER = "vpaidv";
        public static final String VPAID_VERSION_VALUE = "2";
        public static final String INSTANCES_PARAMETER = "ps";
        public static final String AD_BREAK_PARAMETER = "ab";
        public static final String PASSBACK_PARAMETER = "pb";
        /**
         * NOAD_CLIENT_SIDE_VALUE and NOAD_HYBRID_VALUE are the two alternative values for this one
         * parameter.
         */
        public static final String NOAD_CLIENT_SIDE_PARAMETER = "vcn";
        public static final String NOAD_CLIENT_SIDE_VALUE = "c";
        public static final String NOAD_HYBRID_VALUE = "h";
        public static final String CONTENT_PLAYER_HEIGHT = "vph";
        public static final String CONTENT_PLAYER_WIDTH = "vpw";
        public static final String CONTENT_DURATION = "ctd";

        public static final String ENABLE_SSAR = "ssar";

        //ad request parameters
        public static final String VAF_PARAMETER = "vaf";
        /**
         * Paired with VAF_PARAMETER, as OUTPUT_VALUE is with OUTPUT_PARAMETER.
         */
        public static final String VAF_VALUE = "0";
        public static final String OUTPUT_PARAMETER = "out";
        /**
         * Asks for responses in the VAST 4 format through the out parameter.
         */
        public static final String OUTPUT_VALUE = "vast4";
        public static final String ONE_CALL_PARAMETER = "oc";

        //RTB performance targeting parameters
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_PARAMETER = "vcp";
        /**
         * Each player ID here has a class-name counterpart below with the same player suffix, five
         * players in all, so adding a player means adding both constants.
         */
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_ID_VIDEOVIEW = "13";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_ID_EXOPLAYER = "14";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_ID_OOYALA = "10";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_ID_BRIGHTCOVE = "11";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_ID_JWPLAYER = "9";
        public static final String RTB_PERF_VIDEO_VIDEO_CLIENT_TECHNOLOGY_PARAMETER = "vct";
        /**
         * The three technology values are alternatives for the single vct parameter.
         */
        public static final String RTB_PERF_VIDEO_VIDEO_CLIENT_TECHNOLOGY_ANDROID = "4";
        public static final String RTB_PERF_VIDEO_VIDEO_CLIENT_TECHNOLOGY_ANDROID_TV = "6";
        public static final String RTB_PERF_VIDEO_VIDEO_CLIENT_TECHNOLOGY_AMAZON_FIRE_TV = "7";
        public static final String RTB_PERF_VIDEO_REVISION_NUMBER_PARAMETER = "vrn";
        public static final String RTB_PERF_VIDEO_INTEGRATION_TYPE_PARAMETER = "vit";
        /**
         * The only value declared for the vit parameter.
         */
        public static final String RTB_PERF_VIDEO_INTEGRATION_TYPE_INSTREAM = "1";

        //Content player names to be used as query string params directly in the ad request as it is used for perf targeting
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_CLASS_NAME_EXOPLAYER = "SVSExoPlayerPlugin";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_CLASS_NAME_BRIGHTCOVE = "SVSBrightcovePlayerPlugin";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_CLASS_NAME_JWPLAYER = "SVSJWPlayerPlugin";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_CLASS_NAME_OOYALA = "SVSOoyalaPlayerPlugin";
        public static final String RTB_PERF_VIDEO_CONTENT_PLAYER_CLASS_NAME_VIDEOVIEW = "SVSVideoViewPlugin";
    }
}
