package com.smartadserver.android.instreamsdk.model.adbreak;

/**
 * Types of ad breaks, with the value that the ad server uses for them (ab parameter, VAST extension) and their name.
 */
public enum SVSAdBreakType {
    PREROLL(1, "preroll"),
    MIDROLL(2, "midroll"),
    POSTROLL(3, "postroll"),
    OVERLAY(4, "overlay"),
    /**
     * UNKNOWN uses 0, which matches none of the ad server values of the other types.
     */
    UNKNOWN(0, "unknown");

    // value used by the ad server
    private final int value;

    // name, as used in logs and ad rules JSON keys ("prerolls"...)
    private final String name;

    SVSAdBreakType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @return the value of this type for the ad server: 1 preroll, 2 midroll, 3 postroll
     */
    public int getValue() {
        // OVERLAY gives 4 and UNKNOWN gives 0.
        return value;
    }

    /**
     * @return the name of this type, such as "preroll"
     */
    public String getName() {
        return name;
    }
}
