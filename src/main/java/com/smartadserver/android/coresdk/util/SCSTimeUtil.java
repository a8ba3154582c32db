package com.smartadserver.android.coresdk.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing of the time offsets found in VAST documents and ad rules ("HH:MM:SS", "HH:MM:SS.mmm" or "n%"), and
 * display of durations.
 */
public class SCSTimeUtil {

    /**
     * Kinds of time offsets.
     */
    public enum TimeOffsetType {
        /** An absolute offset, "HH:MM:SS" or "HH:MM:SS.mmm" */
        DURATION,
        /** A share of the media duration, "n%" with n from 0 to 100 */
        PERCENTAGE,
        /** Anything else */
        INVALID
    }

    /**
     * Hours have any number of digits, minutes and seconds one or two digits up to 59, and the
     * fraction 1 to 3 digits. matches() needs the whole trimmed string to fit.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d{1,3}))?");
    /**
     * No sign is allowed, so a negative percentage never matches. Values above 100 match here and
     * are rejected when parsed.
     */
    private static final Pattern PERCENTAGE_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)%");

    /**
     * @param offset a time offset
     * @return the kind of the time offset, {@link TimeOffsetType#INVALID} for null or a malformed offset
     */
    @NonNull
    public static TimeOffsetType timeOffsetType(@Nullable String offset) {
        // The two formats cannot both match, since only a percentage ends with "%", so the order
        // only saves work.
        if (parseDurationTimeOffset(offset) >= 0) {
            return TimeOffsetType.DURATION;
        } else if (parsePercentageTimeOffset(offset, 0) >= 0) {
            return TimeOffsetType.PERCENTAGE;
        }
        return TimeOffsetType.INVALID;
    }

    /**
     * Parses a time offset of either kind.
     *
     * @param offset   the offset, "HH:MM:SS[.mmm]" or "n%"
     * @param duration the duration a percentage applies to, in milliseconds
     * @return the offset in milliseconds, or -1 if it is invalid
     */
    public static int parseTimeOffset(@Nullable String offset, long duration) {
        int result = parseDurationTimeOffset(offset);
        return result >= 0 ? result : parsePercentageTimeOffset(offset, duration);
    }

    /**
     * Parses an absolute time offset, such as a VAST duration or skip offset.
     *
     * @param offset the offset, "HH:MM:SS" or "HH:MM:SS.mmm"
     * @return the offset in milliseconds, or -1 if it is not an absolute offset
     */
    public static int parseDurationTimeOffset(@Nullable String offset) {
        Matcher matcher = offset == null ? null : DURATION_PATTERN.matcher(offset.trim());
        if (matcher == null || !matcher.matches()) {
            return -1;
        }
        // Hours are read as a long so that large hour counts reach the int range check below.
        long seconds = Long.parseLong(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60 + Integer.parseInt(matcher.group(3));
        // the fraction is read as a decimal fraction of a second: ".5" is 500 ms
        String fraction = matcher.group(4) != null ? (matcher.group(4) + "00").substring(0, 3) : "0";
        // Example: "01:02:03.5" gives 3723 s and fraction "500", so 3723500 ms.
        long millis = seconds * 1000 + Integer.parseInt(fraction);
        // An offset beyond the int range is reported as -1, like a malformed one.
        return millis > Integer.MAX_VALUE ? -1 : (int) millis;
    }

    /**
     * Parses a percentage time offset.
     *
     * @param offset   the offset, "n%" with n from 0 to 100
     * @param duration the duration the percentage applies to, in milliseconds
     * @return the offset in milliseconds, or -1 if it is not a percentage offset
     */
    public static int parsePercentageTimeOffset(@Nullable String offset, long duration) {
        Matcher matcher = offset == null ? null : PERCENTAGE_PATTERN.matcher(offset.trim());
        if (matcher == null || !matcher.matches()) {
            return -1;
        }
        double percentage = Double.parseDouble(matcher.group(1));
        // Example: "25%" of 60000 ms gives 15000. The int cast truncates, and "0%" gives 0, which
        // is still valid.
        return percentage > 100 ? -1 : (int) (duration * percentage / 100);
    }

    /**
     * Formats a duration for display, rounded up to the second: "0:05", "1:30", "1:02:03".
     *
     * @param duration the duration in milliseconds
     * @return the duration as [h:]m:ss
     */
    @NonNull
    public static String timeRepresentationFromDuration(long duration) {
        // Adding 999 before dividing rounds up: 1 ms and 1000 ms show "0:01", 1001 ms shows
        // "0:02". A negative duration shows "0:00".
        long seconds = (Math.max(duration, 0) + 999) / 1000;
        // The hour field appears only from one hour on: 3723 s gives "1:02:03". Below that,
        // minutes run up to 59: 90 s gives "1:30".
        if (seconds >= 3600) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
