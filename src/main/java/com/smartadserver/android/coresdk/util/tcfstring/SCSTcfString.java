package com.smartadserver.android.coresdk.util.tcfstring;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.util.SCSConstants;

import java.util.Locale;

/**
 * An IAB TCF consent string (GDPR): its value, its validity and its version.
 */
public class SCSTcfString {

    /**
     * Versions of the TCF consent strings
     */
    public enum TcfVersion {
        TCF_VERSION_UNKNOWN(-1),
        TCF_VERSION_1(1),
        TCF_VERSION_2(2);

        private final int value;

        TcfVersion(int value) {
            this.value = value;
        }

        /**
         * @return the version number, -1 if unknown
         */
        public int getValue() {
            return value;
        }
    }

    // base64url alphabet, in which the first character of a consent string encodes its version on 6 bits
    private static final String BASE64URL_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    @NonNull
    private final String tcfString;

    @NonNull
    private final TcfVersion version;

    /**
     * @param tcfString the consent string, as the consent management platform stored it
     */
    public SCSTcfString(@NonNull String tcfString) {
        this.tcfString = tcfString;

        // The empty string is invalid from the start, so charAt(0) below is only reached on
        // non-empty strings.
        boolean validCharacters = !tcfString.isEmpty();
        // Each character is lowercased before lookup. A single character outside the valid set
        // makes the whole string invalid.
        for (char c : tcfString.toLowerCase(Locale.US).toCharArray()) {
            validCharacters &= SCSConstants.GDPR.VALID_GDPR_CONSENT_CHARACTERS.indexOf(c) >= 0;
        }

        TcfVersion version = TcfVersion.TCF_VERSION_UNKNOWN;
        if (validCharacters) {
            // Read from the original string, since base64url is case-sensitive. "B" is index 1,
            // giving version 1, and "C" is index 2, giving version 2. Any other first character
            // leaves the version unknown.
            int versionBits = BASE64URL_ALPHABET.indexOf(tcfString.charAt(0));
            if (versionBits == 1) {
                version = TcfVersion.TCF_VERSION_1;
            } else if (versionBits == 2) {
                version = TcfVersion.TCF_VERSION_2;
            }
        }
        this.version = version;
    }

    /**
     * @return the consent string
     */
    @NonNull
    public String getTcfString() {
        return tcfString;
    }

    /**
     * @return true if the string is made of consent string characters and has a known version
     */
    public boolean isValid() {
        return version != TcfVersion.TCF_VERSION_UNKNOWN;
    }

    /**
     * @return the version of the string, unknown if it is invalid
     */
    @NonNull
    public TcfVersion getVersion() {
        return version;
    }
}
