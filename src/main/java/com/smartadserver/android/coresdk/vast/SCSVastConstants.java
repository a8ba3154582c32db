package com.smartadserver.android.coresdk.vast;

/**
 * Constants of the VAST package.
 */
public class SCSVastConstants {

    /**
     * VAST errors. Each has the IAB VAST error code sent in the [ERRORCODE] macro of error pixels, and a technical
     * code for remote logs: -1 for the errors that the VAST standard defines, and, for the ad server's own errors
     * (SMART_*), a code of the 1000 range:
     * <ul>
     * <li>1001: the ad call failed (network error or HTTP error status),</li>
     * <li>1002: the ad call did not answer in time,</li>
     * <li>1003: no ad could be played before the ad break's total timeout,</li>
     * <li>1004: the creative was rejected by the universal ad id policy (already played in the ad break).</li>
     * </ul>
     */
    public enum VastError {
        /**
         * Codes repeat: 101 for both validation errors, and 301 for both the wrapper timeout and
         * the ad call timeout. A VAST code alone does not identify the constant, so compare
         * constants rather than codes.
         */
        VAST_XML_PARSING_ERROR(100, -1),
        VAST_VALIDATION_ERROR_MISSING_IMPRESSION(101, -1),
        VAST_VALIDATION_ERROR_MISSING_CREATIVES(101, -1),
        VAST_WRAPPER_ERROR_GENERAL(300, -1),
        VAST_WRAPPER_ERROR_TIMEOUT(301, -1),
        VAST_WRAPPER_ERROR_LIMIT_REACHED(302, -1),
        VAST_WRAPPER_ERROR_NO_AD(303, -1),
        VAST_LINEAR_ERROR_GENERAL(400, -1),
        VAST_LINEAR_ERROR_MEDIA_FETCH_TIMEOUT(402, -1),
        VAST_LINEAR_ERROR_MEDIA_NO_VALID_FORMAT(403, -1),
        /**
         * The ad server's own errors borrow standard codes. 900 is the standard's undefined error.
         */
        SMART_VAST_ERROR_ADCALL_FETCH(900, 1001),
        SMART_VAST_ERROR_ADCALL_FETCH_TIMEOUT(301, 1002),
        SMART_VAST_ERROR_TOTAL_TIMEOUT(304, 1003),
        SMART_VAST_ERROR_UNIVERSAL_AD_ID_REJECTED(200, 1004);

        private final int vastErrorCode;
        private final int technicalErrorCode;

        VastError(int vastErrorCode, int technicalErrorCode) {
            this.vastErrorCode = vastErrorCode;
            this.technicalErrorCode = technicalErrorCode;
        }

        /**
         * @return the IAB VAST error code
         */
        public int getVastErrorCode() {
            return vastErrorCode;
        }

        /**
         * @return the ad server's technical code, or -1 for an error that the VAST standard defines
         */
        public int getTechnicalErrorCode() {
            return technicalErrorCode;
        }
    }
}
