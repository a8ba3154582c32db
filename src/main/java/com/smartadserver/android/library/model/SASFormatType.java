package com.smartadserver.android.library.model;

import java.util.HashMap;

/**
 * Enum holding the possible type of format of an ad.
 */
public enum SASFormatType {
    UNKNOWN(-1),
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED_VIDEO(2),
    NATIVE(3);


    private final int value;
    /**
     * Filled once in the static block below, after all constants exist, by their int value.
     */
    private static HashMap<Integer, SASFormatType> intToEnum = new HashMap<>();

    static {
        for (SASFormatType type : values()) {
            intToEnum.put(type.getValue(), type);
        }
    }

    SASFormatType(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }

    // returns UNKNOWN for values matching no format type
    public static SASFormatType valueOf(int val) {
        // Unmapped ints such as 7 yield null here and are turned into UNKNOWN, so callers never
        // get null.
        SASFormatType type = intToEnum.get(val);
        if (type == null) {
            type = SASFormatType.UNKNOWN;
        }
        return type;
    }
}
