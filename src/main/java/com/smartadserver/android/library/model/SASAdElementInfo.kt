package com.smartadserver.android.library.model

import com.smartadserver.android.library.headerbidding.SASBiddingAdPrice

/**
 * General interface for common ad element properties
 */
interface SASAdElementInfo {
    /**
     * The [SASFormatType] of this ad element.
     */
    val formatType: SASFormatType

    /**
     * The Mediation extra parameters of this ad element.
     */
    val extraParameters: HashMap<String, Any>

    /**
     * The bidding ad price of this ad element. Can be `null`.
     */
    val biddingAdPrice: SASBiddingAdPrice?

    /**
     * The insertion id of this ad element.
     */
    val insertionId: Int

    /**
     * The ad response string of this ad element.
     */
    val adResponseString: String

    /**
     * The selected mediation ad of this ad element. Can be `null`.
     */
    val selectedMediationAd: SASMediationAdElement?
}
