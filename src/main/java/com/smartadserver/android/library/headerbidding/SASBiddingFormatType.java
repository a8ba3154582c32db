package com.smartadserver.android.library.headerbidding;

import com.smartadserver.android.library.model.SASFormatType;

import java.util.HashMap;

/**
 * SASBiddingFormatType is the format type of a bidding request, with an int value for each constant.
 */
public enum  SASBiddingFormatType {

    /**
     * Unknown format type.
     */
    UNKNOWN(-1),

    /**
     * Banner format type.
     */
    BANNER(0),

    /**
     * Interstitial format type.
     */
    INTERSTITIAL(1),

    /**
     * Rewarded video format type.
     */
    REWARDED_VIDEO(2);

    private int value;
    /**
     * Filled once by the static block. The int values are distinct, so each int maps to exactly
     * one constant, -1 included.
     */
    private static HashMap<Integer, SASBiddingFormatType> intToEnum = new HashMap<>();
    static {
        // The static block runs after all constants are created, so values() is complete here.
        for(SASBiddingFormatType type : SASBiddingFormatType.values()){
            intToEnum.put(type.getValue(), type);
        }
    }

    SASBiddingFormatType(int value) {
        this.value = value;
    }

    /**
     * Gets the value (as an int) associated with the enum constant.
     *
     * @return the enum value associated with the enum constant.
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the enumerated constant associated with the specified int, or UNKNOWN if there is none.
     *
     * @return the enum constant corresponding to the specified int.
     */
    public static SASBiddingFormatType valueOf(int intValue) {
        // This overloads the implicit valueOf(String). This version never throws on an unknown
        // input.
        SASBiddingFormatType result = intToEnum.get(intValue);
        // Unmapped ints such as 3 or -2 fall back to UNKNOWN rather than null. valueOf(-1) also
        // gives UNKNOWN, through the map.
        return result == null ? UNKNOWN : result;
    }

    /**
     * Converts an SASBiddingFormatType instance to an SASFormatType instance.
     *
     * @return a SASFormatType instance.
     */
    public SASFormatType toFormatType() {
        return biddingFormatTypeToFormatType(this);
    }

    /**
     * Converts an SASBiddingFormatType instance to an SASFormatType instance.
     *
     * @return a SASFormatType instance.
     */
    public static SASFormatType biddingFormatTypeToFormatType(SASBiddingFormatType biddingFormatType) {
        // A null argument makes the enum switch throw NullPointerException.
        switch (biddingFormatType) {
            case BANNER:
                return SASFormatType.BANNER;
            case INTERSTITIAL:
                return SASFormatType.INTERSTITIAL;
            case REWARDED_VIDEO:
                return SASFormatType.REWARDED_VIDEO;
            // UNKNOWN lands here, as would any constant added later without its own case.
            default:
                return SASFormatType.UNKNOWN;

        }
    }

}
