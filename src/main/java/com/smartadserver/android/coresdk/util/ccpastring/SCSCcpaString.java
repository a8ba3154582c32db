package com.smartadserver.android.coresdk.util.ccpastring;

import androidx.annotation.NonNull;

/**
 * An IAB US privacy string (CCPA): its value, its validity and its version.
 * A version 1 string has 4 characters: the version, then whether notice was given, whether the user opted out of the
 * sale and whether the LSPA applies, each one Y, N or - (not applicable).
 */
public class SCSCcpaString {

    /**
     * Versions of the US privacy strings
     */
    public enum CcpaVersion {
        /**
         * -1 marks every string that failed the version 1 check, and isValid compares against it.
         */
        CCPA_VERSION_UNKNOWN(-1),
        CCPA_VERSION_1(1);

        private final int value;

        CcpaVersion(int value) {
            this.value = value;
        }

        /**
         * @return the version number, -1 if unknown
         */
        public int getValue() {
            return value;
        }
    }

    @NonNull
    private final String ccpaString;

    @NonNull
    private final CcpaVersion version;

    /**
     * @param ccpaString the US privacy string, as the consent management platform stored it
     */
    public SCSCcpaString(@NonNull String ccpaString) {
        this.ccpaString = ccpaString;
        // Version 1 needs exactly 4 characters: "1", then three of Y, N or -, in either case.
        // Anything else, the empty string included, is unknown. The string is kept as given either
        // way.
        this.version = ccpaString.matches("1[YNyn-]{3}") ? CcpaVersion.CCPA_VERSION_1 : CcpaVersion.CCPA_VERSION_UNKNOWN;
    }

    /**
     * @return the US privacy string
     */
    @NonNull
    public String getCcpaString() {
        return ccpaString;
    }

    /**
     * @return true if the string follows a known version
     */
    public boolean isValid() {
        return version != CcpaVersion.CCPA_VERSION_UNKNOWN;
    }

    /**
     * @return the version of the string, unknown if it is invalid
     */
    @NonNull
    public CcpaVersion getVersion() {
        return version;
    }
}
