package com.smartadserver.android.library.thirdpartybidding;

/**
 * A bidder adapter must implement this in order to be plugged as Header Bidder in the Smart AdServer Mobile SDK.
 */
public interface SASBidderAdapter {

    /**
     * Type of competition
     */
    enum CompetitionType {
        /**
         * Indicate that the competition is based on price.
         */
        Price,
        /**
         * Indicate that the competition is base on keywords.
         */
        Keyword
    }

    /**
     * Specify the source of the bidder ad display.
     */
    enum RenderingType {
        /**
         * Indicate that the bidder banner is created by the primary sdk (created dynamically with adContent html snippet)
         */
        PrimarySDK,
        /**
         * Indicate that the bidder banner is created by the third party sdk (simple view piloted by 3rd-party sdk)
         */
        ThirdParty,
        /**
         * Indicate that the bidder banner and its display are both handled by mediation tools (for mediation cases)
         */
        Mediation
    }

    /**
     * Must return the price for this request, if the bidder was able to retrieve an ad for this request, and -1 otherwise.
     *
     * @return the price of the bidder.
     */
    double getPrice();

    /**
     * Must return the winning ad creative id, if the bidder is the winner of the competition.
     *
     * @return the wining ad creative id.
     */
    String getWinningCreativeId();

    /**
     * Must return the winning SSP name, if the bidder is the winner of the competition.
     *
     * @return the winning SSP name.
     */
    String getWinningSSPName();

    /**
     * Must return the wining ad markup.
     *
     * @return the winning ad markup.
     */
    String getBidderWinningAdMarkup();

    /**
     * Must return the winning ad currency..
     *
     * @return the winning currency.
     */
    String getCurrency();

    /**
     * Must return the winning ad dealId.
     *
     * @return the winning dealId.
     */
    String getDealId();

    /**
     * Must return the type of competition (PRICE or keyword) of this bidder's ad
     *
     * @return the competition type.
     */
    CompetitionType getCompetitionType();

    /**
     * Must return the winning ad keyword.
     *
     * @return the winning keyword.
     */
    String getKeyword();

    /**
     * Give the source type of the current bidder's ad display, which will directly impact the display behavior of the SDK.
     *
     * @return the source type of the current bidder's ad display's source.
     */
    RenderingType getRenderingType();

    /**
     * Must return a User Friendly name of the bidder's adapter. Should not be null.
     *
     * @return name of the bidder.
     */
    String getAdapterName();

    /**
     * This method will be called when the bidder looses the bid competition (SSP winner does not match the current bidder name).
     * <p>
     * The bidder can then use it to unload it's ad for example.
     * <p>
     * This method won't be called if the bidder wins the competition.
     */
    void primarySDKLostBidCompetition();

    /**
     * This method will be called when the bidder's ad is displayed on the screen.
     */
    void primarySDKDisplayedBidderAd();

    /**
     * This method will be called when the bidder's ad is clicked.
     */
    void primarySDKClickedBidderAd();

    /**
     * This method will be called if the current Adapter has the {@link com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter#getRenderingType()}
     * returning the value {@link RenderingType#ThirdParty}.
     *
     */
    void primarySDKRequestedThirdPartyRendering();
}
