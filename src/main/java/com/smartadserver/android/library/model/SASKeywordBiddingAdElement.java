/*
 * Builds a keyword bidding ad element from JSON, requiring a non-empty bidder name that later
 * labels the creative type.
 */
package com.smartadserver.android.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SASAdElement subclass representing a SASKeywordBiddingAd.
 */
public class SASKeywordBiddingAdElement extends SASAdElement {

	private static final String KEYWORDBIDDING_ELEMENT_BIDDERNAME = "bidderName";

	private String bidderName = "";

	public SASKeywordBiddingAdElement() {
		super();
	}

	public SASKeywordBiddingAdElement(JSONObject adElementJSON) throws JSONException {
			// The empty default makes a missing key and an empty value alike, so both throw below.
			String bidderName = adElementJSON.optString(KEYWORDBIDDING_ELEMENT_BIDDERNAME, "");

			if (bidderName.isEmpty()) {
				throw new JSONException("Missing required " + KEYWORDBIDDING_ELEMENT_BIDDERNAME + " in ad element");
			}

			this.bidderName = bidderName;
	}

	public String getBidderName() {
		return bidderName;
	}

	public void setBidderName(String bidderName) {
		this.bidderName = bidderName;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected String getCreativeType() {
		// A bidder name of "abc" yields "abc bidding ad"; the no-arg constructor leaves it empty,
		// giving " bidding ad".
		return getBidderName() + " bidding ad";
	}
}
