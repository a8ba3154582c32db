package com.smartadserver.android.library.model;

/**
 * This class describe an ad reward
 */
public class SASReward {


    // reward data storage
    private final String currency;
    private final double amount;
    private final long rewardedVideoDuration;
    private final String securedTransactionToken;

    /**
     * Reward constructor
     * @param currency currency
     * @param amount amount
     */
    public SASReward(String currency, double amount) {
        // A null token and -1 duration mean neither value was given.
        this(currency, amount, null, -1);
    }

    /**
     * Reward constructor
     * @param currency currency
     * @param amount amount
     * @param securedTransactionToken securedTransactionToken
     * @param rewardedVideoDuration rewardedVideoDuration
     */
    public SASReward(String currency, double amount, String securedTransactionToken, long rewardedVideoDuration) {
        this.currency = currency;
        this.amount = amount;
        this.securedTransactionToken = securedTransactionToken;
        this.rewardedVideoDuration = rewardedVideoDuration;
    }

    /**
     * Indicate if this reward is valid
     */
    public boolean isValid() {
        // Only the currency decides validity; a zero or negative amount still counts as valid.
        return (currency != null && currency.length() > 0);
    }

    /**
     * Returns the currency
     * @return currency
     */
    public String getCurrency() {
        return this.currency;
    }

    /**
     * Returns the amount
     * @return amount
     */
    public double getAmount() {
        return this.amount;
    }

    /**
     * Returns the securedTransactionToken
     * @return securedTransactionToken
     */
    public String getSecuredTransactionToken() {
        return this.securedTransactionToken;
    }

    /**
     * Returns the rewardedVideoDuration
     * @return rewardedVideoDuration
     */
    public long getRewardedVideoDuration() {
        return this.rewardedVideoDuration;
    }

    @Override
    public String toString() {
        // For example, amount 5 and currency "coins" give "SASReward (5.0 coins)".
        return "SASReward (" + getAmount() + " " + getCurrency() + ")";
    }
}
