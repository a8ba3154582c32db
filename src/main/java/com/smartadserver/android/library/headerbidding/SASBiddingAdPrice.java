package com.smartadserver.android.library.headerbidding;

/**
 * SASBiddingAdPrice represents the price of a bidding ad: a CPM in a currency.
 */
public class SASBiddingAdPrice {

    /**
     * The CPM of the ad.
     */
    private final double cpm;

    /**
     * The ISO 4217 currency code of the CPM.
     */
    private final String currency;

    /**
     * Constructor.
     *
     * @param cpm      the CPM of the ad.
     * @param currency the ISO 4217 currency code of the CPM.
     */
    public SASBiddingAdPrice(double cpm, String currency) {
        // Both values are kept as given, unchecked; the parser sets them from the "price" object
        // of a header bidding answer.
        this.cpm = cpm;
        this.currency = currency;
    }

    /**
     * @return the CPM of the ad.
     */
    public double getCpm() {
        return cpm;
    }

    /**
     * @return the ISO 4217 currency code of the CPM.
     */
    public String getCurrency() {
        return currency;
    }
}
