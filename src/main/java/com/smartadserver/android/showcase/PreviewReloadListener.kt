/*
 * Callback contract: onCompleted delivers a bidding ad response, while onError reports a failure
 * without any details.
 */
package com.smartadserver.android.showcase

import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse

interface PreviewReloadListener {
    fun onCompleted(adBidding: SASBiddingAdResponse)
    fun onError()
}
