package com.smartadserver.android.library.model;

import java.net.URL;
import java.util.Map;

/**
 * Class representing a network, site, page and format triplet. It is used by the Manager
 * class to request ads and indicates the breakdown of a particular ad request to the Smart server.
 * SASAdPlacement is also used as a unique ID for the SASAdElement and SharedBanner cache.
 */
public class SASAdPlacement {

	// SASAdPlacements for demo / test purposes

	public static final SASAdPlacement MRAID_BANNER_TEST_PLACEMENT = new SASAdPlacement(104808, "663262", 15140, "", null, true); //MRAID banner
	/**
	 * All demo placements share site 104808 and differ in page name and format id; since equality
	 * goes by internal key, each constant is a distinct cache key.
	 */
	public static final SASAdPlacement VIDEO_READ_BANNER_TEST_PLACEMENT = new SASAdPlacement(104808, "663530", 15140, "", null, true); //VAST banner (read mode)
	public static final SASAdPlacement VIDEO_READ_360_BANNER_TEST_PLACEMENT = new SASAdPlacement(104808, "977588", 15140, "", null, true); //VAST 360 banner (read mode)
	public static final SASAdPlacement PARALLAX_BANNER_TEST_PLACEMENT = new SASAdPlacement(104808, "663531", 15140, "", null, true); //Parallax banner

	public static final SASAdPlacement MRAID_INTERSTITIAL_TEST_PLACEMENT = new SASAdPlacement(104808, "663264", 12167, "", null, true); //MRAID interstitial
	public static final SASAdPlacement VIDEO_INTERSTITIAL_TEST_PLACEMENT = new SASAdPlacement(104808, "977590", 12167, "", null, true); //VAST interstitial
	public static final SASAdPlacement VIDEO_360_INTERSTITIAL_TEST_PLACEMENT = new SASAdPlacement(104808, "977595", 12167, "", null, true); //VAST 360 interstitial

	public static final SASAdPlacement REWARDED_VIDEO_TEST_PLACEMENT = new SASAdPlacement(104808, "795153", 12167, "rewardedvideo", null, true); //Rewarded Video interstitial

	public static final SASAdPlacement NATIVE_COVER_TEXT_TEST_PLACEMENT = new SASAdPlacement(104808, "977584", 15140, "", null, true); //native, cover/title/text, 300x250 rectangle
	public static final SASAdPlacement NATIVE_ICON_COVER_TEXT_TEST_PLACEMENT = new SASAdPlacement(104808, "977585", 15140, "", null, true); //native, cover/icon/title/text, 300x250 rectangle
	public static final SASAdPlacement NATIVE_ICON_TEXT_TEST_PLACEMENT = new SASAdPlacement(104808, "720265", 15140, "", null, true); //native, icon/title/text, 302x50 banner
	public static final SASAdPlacement NATIVE_TEXT_TEST_PLACEMENT = new SASAdPlacement(104808, "977587", 15140, "", null, true); //native, title/text, 320x480 phone interstitial

	public static final SASAdPlacement VIDEO_NATIVE_TEST_PLACEMENT = new SASAdPlacement(104808, "692588", 15140, "", null, true); // Native In-Stream Video

	/**
	 * The three bidding placements share page and format and differ only by keyword targeting,
	 * which is part of the internal key, so they stay unequal.
	 */
	public static final SASAdPlacement INAPP_BIDDING_BANNER = new SASAdPlacement(104808, "1160279", 85867, "banner-inapp-bidding", null, true); //inapp bidding banner
	public static final SASAdPlacement INAPP_BIDDING_INTERSTITIAL = new SASAdPlacement(104808, "1160279", 85867, "interstitial-inapp-bidding", null, true); //inapp bidding interstitial
	public static final SASAdPlacement INAPP_BIDDING_REWARDED = new SASAdPlacement(104808, "1160279", 85867, "rewarded-inapp-bidding", null, true); //inapp bidding rewarded video

	/* values of Placement descriptor */
	private long siteId; //siteId
	/**
	 * Left at -1 by the page-name constructors, so a page-name key reads like
	 * "104808/-1/663262/15140//master".
	 */
	private long pageId = -1; //pageId (can be -1 if pageName is used)
	private long formatId; //formatId
	private final String keywordTargeting; //targeting
	/**
	 * Part of the internal key, so a master and a slave placement with otherwise equal values
	 * never compare equal.
	 */
	private boolean master = true; //is Master placement (i.e., has insertions that will trigger view and click events)
	private final String supplyChainObjectString;

	/* page name (empty if pageId is used) */
	private String pageName = "";

	/* key which summarizes the placement descriptor, used for internal placement comparison */
	private String internalKey = "";

    /* URL used as base for fetching ads */
	private URL contentUrl = null;

	/**
	 * Mediation-specific extra-parameters for ad requests
	 */
	private Map<Object, Object> mediationExtraParameters;


	/**
	 * SASAdPlacement constructor. Use siteId, server-side defined |pageId|formatId| if the site still uses the old master/slaves system
	 * or |pageName|formatId| on a site that uses the new Smart platform, to configure the SASAdPlacement.
	 * @param siteId the id of the site.
	 * @param pageId the id of the page.
	 * @param formatId the id of the format.
	 * @param keywordTargeting keyword targeting string (can be empty or null if not needed).
	 * @param supplyChain SupplyChainObject as a JSON String.
	 */
	public SASAdPlacement(long siteId, long pageId, long formatId, String keywordTargeting, String supplyChain) {
		// Defaults master to true.
		this (siteId, pageId, formatId, keywordTargeting, supplyChain, true);
	}

	/**
	 * SASAdPlacement constructor without SupplyChainObject.
	 * @param siteId the id of the site.
	 * @param pageId the id of the page.
	 * @param formatId the id of the format.
	 * @param keywordTargeting keyword targeting string (can be empty or null if not needed).
	 */
	public SASAdPlacement(long siteId, long pageId, long formatId, String keywordTargeting) {
		this(siteId, pageId, formatId, keywordTargeting, null, true);
	}

	/**
	 * SASAdPlacement constructor. Use this constructor if the site still uses the old master/slaves system.
	 * @param siteId the id of the site.
	 * @param pageId the id of the page.
	 * @param formatId the id of the format.
	 * @param keywordTargeting keyword targeting string (can be empty or null if not needed).
	 * @param supplyChain SupplyChainObject as a JSON String.
	 * @param master true is this placement is a master that triggers view and click events for sibling insertions, false otherwise.
	 */
	public SASAdPlacement(long siteId, long pageId, long formatId, String keywordTargeting, String supplyChain, boolean master) {
		// pageName keeps its empty default here, so usesPageName() returns false for this
		// placement.
		this.siteId = siteId;
		this.pageId = pageId;
		this.formatId = formatId;
		this.keywordTargeting = keywordTargeting;
		this.master = master;
		this.supplyChainObjectString = supplyChain;
		// Must run last, after every field read by the key is assigned.
		updateInternalKey();
	}

	/**
	 * SASAdPlacement constructor. Use this constructor if the site uses the new Smart platform.
	 * @param siteId the id of the site.
	 * @param pageName the name of the page.
	 * @param formatId the id of the format.
	 * @param keywordTargeting keyword targeting string (can be empty or null if not needed).
	 * @param supplyChain SupplyChainObject as a JSON String.
	 */
	public SASAdPlacement(long siteId, String pageName, long formatId, String keywordTargeting, String supplyChain) {
		this(siteId, pageName, formatId, keywordTargeting, supplyChain, true);
	}

	/**
	 * SASAdPlacement constructor without SupplyChainObject.
	 * @param siteId the id of the site.
	 * @param pageName the name of the page.
	 * @param formatId the id of the format.
	 * @param keywordTargeting keyword targeting string (can be empty or null if not needed).
	 */
	public SASAdPlacement(long siteId, String pageName, long formatId, String keywordTargeting) {
		this(siteId, pageName, formatId, keywordTargeting, null, true);
	}


	/**
	 * SASAdPlacement constructor. Use this constructor if the site uses the new Smart platform.
	 * @param siteId the id of the site.
	 * @param pageName the name of the page.
	 * @param formatId the id of the format.
	 * @param keywordTargeting keyword targeting string (can be empty or null if not needed).
	 * @param supplyChain SupplyChainObject as a JSON String.
	 * @param master true is this placement is a master that triggers view and click events for sibling insertions, false otherwise.
	 */
	public SASAdPlacement(long siteId, String pageName, long formatId, String keywordTargeting, String supplyChain, boolean master) {
		this.siteId = siteId;
		// pageId stays -1 on this path.
		this.pageName = pageName;
		this.formatId = formatId;
		this.keywordTargeting = keywordTargeting;
		this.master = master;
		this.supplyChainObjectString = supplyChain;
		updateInternalKey();
	}

	/**
	 * Rebuild the internal key used to fetch ads.
	 */
	private void updateInternalKey() {
		// Builds site/page id/page name/format/keywords/master flag, then the supply chain,
		// mediation map and content URL, each only when non-null. A null keyword string shows as
		// "null" and so differs from an empty one. Example: site 1, page 2, format 3, keywords
		// "k", master gives "1/2//3/k/master".
		internalKey = siteId + "/" + pageId + "/" + pageName + "/" + formatId + "/" + keywordTargeting + "/" + (master ? "master" : "slave") + ((supplyChainObjectString != null) ? ("/" + supplyChainObjectString) : "") + ((mediationExtraParameters != null) ? ("/" + mediationExtraParameters.toString()) : "") + ((contentUrl != null) ? ("/" + contentUrl.toString()) : "");
	}


	/**
	 * Returns the targeting string of this placement.
	 * @return the targeting string of this placement
	 */
	public String getKeywordTargeting() {
		return keywordTargeting;
	}

	/**
	 * Returns the site id of this placement.
	 * @return the site id of this placement
	 */
	public long getSiteId() {
		return siteId;
	}

	/**
	 * Returns the page name of this placement.
	 * @return the page name of this placement
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * Returns the page id of this placement.
	 * @return the page id of this placement
	 */
	public long getPageId() {
		return pageId;
	}

	/**
	 * Returns the format id of this placement.
	 * @return the format id of this placement
	 */
	public long getFormatId() {
		return formatId;
	}

	/**
	 * Returns the SupplyChain as a JSON String.
	 * @return the SupplyChain as a JSON String.
	 */
	public String getSupplyChainObjectString() {return supplyChainObjectString; }

	/**
	 * Returns if this placement is a master (when using the old master/slaves system).
	 * @return if this placement is a master (when using the old master/slaves system)
	 */
	public boolean isMaster() {
		return master;
	}

	/**
	 * Returns whether this placement is built from a site and placement id, or from a site and page name.
	 * @return true if created from a page name, false if created from a page id
	 */
	public boolean usesPageName() {
		// An empty page name counts as unset, as does null.
		return pageName != null && !pageName.isEmpty();
	}

	/**
	 * Returns the mediation-specific extra parameters for ad requests.
	 * @return the mediation-specific extra parameters for ad requests
	 */
	public Map<Object, Object> getMediationExtraParameters() {
		return mediationExtraParameters;
	}

	/**
	 * Sets the mediation-specific extra parameters for ad requests.
	 * @param mediationExtraParameters mediation-specific extra parameters for ad requests
	 */
	public void setMediationExtraParameters(Map<Object, Object> mediationExtraParameters) {
		// The map is stored as given; changing its contents afterwards leaves the key stale until
		// this setter is called again.
		this.mediationExtraParameters = mediationExtraParameters;
		// Changes equality and the hash, so a placement already used as a map or cache key will no
		// longer be found under its old entry.
		updateInternalKey();
	}

	/**
	 * Gets the URL used as base for fetching ads.
	 * @return the URL used as base for fetching ads
	 */
	public URL getContentUrl() {
		return contentUrl;
	}

	/**
	 * Sets the URL used as base for fetching ads.
	 * @param contentUrl the URL used as base for fetching ads
	 */
	public void setContentUrl(URL contentUrl) {
		this.contentUrl = contentUrl;
		// Same as for the mediation map: the key, equality and hash change with the URL.
		updateInternalKey();
	}


	/**
	 * Comparison specific to the SASAdPlacement. Two SASAdPlacement instances are considered to be equals if their internalKey is equals.
	 * @param o Object to be compared with this SASAdPlacement.
	 * @return true if o is a SASAdPlacement with the same internal key, false otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof SASAdPlacement) {
			SASAdPlacement compared = (SASAdPlacement) o;
			// Compares only the derived key, so two placements built through different
			// constructors are equal whenever they yield the same key string.
			equal = internalKey.equals(compared.internalKey);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals by hashing the same key string.
		return internalKey.hashCode();
	}

	/**
	 * Returns the internal key used to fetch ads
	 * @return the internal key used to fetch ads
	 */
	@Override
	public String toString() {
		return internalKey;
	}
}
