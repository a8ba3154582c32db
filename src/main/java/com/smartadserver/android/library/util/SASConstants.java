package com.smartadserver.android.library.util;

import com.smartadserver.android.coresdk.util.SCSProdUrl;

/**
 * SDK constants.
 */
public class SASConstants {

    /**
     * URL to fetch the VPAID wrapper
     */
    public static final SCSProdUrl VPAID_WRAPPER_URL = new SCSProdUrl(
            "https://apps.cdn.example/sdk/vpaid/vpaid-wrapper.1.5.html",
            "https://apps-dev.cdn.example/sdk/vpaid/vpaid-wrapper.1.5.html",
            false
    );

    /**
     * URL to fetch the default MRAID bridge content
     */
    public static final SCSProdUrl MRAID_BRIDGE_URL = new SCSProdUrl(
            "https://apps.cdn.example/sdk/mraid/android-sdk-mraid-bridge-2.4.min.js",
            "https://apps-dev.cdn.example/sdk/mraid/android-sdk-mraid-bridge-2.4.min.js",
            false
    );

    /**
     * URL to fetch the default MRAID Parallax bridge content
     */
    public static final SCSProdUrl MRAID_PARALLAX_BRIDGE_URL = new SCSProdUrl(
            "https://apps.cdn.example/sdk/mraid/mraid-parallax-bridge-1.0.min.js",
            "https://apps-dev.cdn.example/sdk/mraid/mraid-parallax-bridge-1.0.min.js",
            false
    );

    /**
     * URL to fetch the MRAID Parallax bridge content from a template
     */
    public static final String TEMPLATE_MRAID_PARALLAX_BRIDGE_URL = "https://ns.cdn.example/diff/templates/js/mobile/mraid/bridges/mraid-parallax-bridge-1.0.min.js";

    /**
     * The SDK name used to identify the origin of the ad requests
     */
    public static final String SDK_NAME = "SDKAndroid";

    /**
     * The SDK marketing name
     */
    public static final String SDK_MARKETING_NAME = "Smart-Display-SDK";

    /**
     * The platform name used to identify the origin of the ad requests
     */
    public static final String PLATFORM_NAME = "Android";

    /**
     * Opening half of the page that wraps raw ad HTML. The viewport fixes the scale at 1.0 and
     * disables user zoom, so the creative renders at its own size, centred with no margin.
     */
    public static final String HTML_WRAPPER_START = "" +
            "<!DOCTYPE html>" +
            "<html>" +
            "<head>" +
            "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
            "</head>" +
            "<body style=\"text-align:center;margin:0\">";

    /**
     * Must follow HTML_WRAPPER_START and the ad markup to close the body and html tags it opened.
     */
    public static final String HTML_WRAPPER_END = "" +
            "</body>" +
            "</html>";

    /**
     * SDK version id
     */
    public static final int SDK_VERSION_ID = 3061;

    /**
     * Marker string used for click handling in ad content.
     */
    public static final String SAS_CLICK_URL = "sas:click";

    /**
     * The partner name given to the Open Measurement manager when it is initialized.
     */
    public static class OpenMeasurement {
        public static final String PARTNER_NAME = "Smartadserver";
    }

    /**
     * Constants used in remote configuration
     */
    public static class RemoteConfig {
        //Base URL of the SDK config endpoint
        public static final String URL = "https://mobileconfig.cdn.example/api/config/VERSIONID_PLACEHOLDER/SITEID_PLACEHOLDER";

        //Query parameter specific to the Display SDK, to add to the "commons" query parameters :
        public static final String DISPLAY_SDK_VERSION_PARAMETER = "version";
    }

    /**
     * Constants used in logger of remote configuration
     */
    public static class RemoteLogging {
        //Base remote logging destination URL
        public static final String REMOTE_LOGGER_DEFAULT_URL = "https://http-intake.logs.datadoghq.eu/v1/input/DATADOG_CLIENT_TOKEN?&service=sdk&ddtags=display&ddsource=displaysdk";

        //Specific remote logging JSON keys :
        public static final String JSON_KEY_ROOT_MEDIA = "media";
        /**
         * Keys of the remote logging JSON. They must match the names the log intake expects, so
         * renaming one changes the payload sent.
         */
        public static final String JSON_KEY_ROOT_BIDDING = "bidding";
        public static final String JSON_KEY_BIDDING_AMOUNT = "amount";
        public static final String JSON_KEY_BIDDING_CURRENCY = "currency";
        public static final String JSON_KEY_MEDIA_PASSBACKS = "passbacks";
        public static final String JSON_KEY_MEDIA_FAILING_MEDIAS = "failingMedias";
        public static final String JSON_KEY_MEDIA_TYPE = "type";
        public static final String JSON_KEY_MEDIA_URL = "url";
        public static final String JSON_KEY_MEDIA_WIDTH = "width";
        public static final String JSON_KEY_MEDIA_HEIGHT = "height";
        public static final String JSON_KEY_MEDIA_BITRATE = "bitrate";
        public static final String JSON_KEY_MEDIA_DURATION = "duration";
        public static final String JSON_KEY_MEDIA_CONTAINER_TYPE = "container";

        /**
         * Key under which smart refresh ad calls are reported in remote logs.
         */
        public static final String JSON_KEY_SMART_REFRESH_AD_CALL = "refreshAdCall";

        /**
         * Source name written to remote log entries, the same value as ddsource in
         * REMOTE_LOGGER_DEFAULT_URL.
         */
        public static final String JSON_VALUE_SDK_NAME = "displaysdk";
    }

    /**
     * Constants used to generate a transparency report
     */
    public static class TransparencyReport {
        //Mail address for transparency reports
        public static final String MAIL_RECIPIENT = "inapp-transparency@vendor.example";

        //File names for email attachments
        public static final String MAIL_ATTACHMENT_AD_CAPTURE_IMAGE = "Smart_Ad_Capture.jpg";
        /**
         * The ad response is attached as a .txt file, although its content is JSON.
         */
        public static final String MAIL_ATTACHMENT_AD_RESPONSE_JSON = "Smart_Ad_Response.txt";

        //Minimum press duration (in ms) to trigger a report
        public static final int REPORT_MINIMUM_PRESS_DURATION = 2000;
    }
}
