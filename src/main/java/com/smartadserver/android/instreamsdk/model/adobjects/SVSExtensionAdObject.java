package com.smartadserver.android.instreamsdk.model.adobjects;

import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

import java.util.Arrays;

/**
 * Extension for AdObjects
 */
public class SVSExtensionAdObject {

    /** Smart ad tag model identifier for this ad object */
    private long statDomainId;

    /** Network (i.e. account identifier) this ad object came from */
    private long networkId;

    /** Tag model identifier for this ad object */
    private long templateId;

    /** Advertiser this ad object belongs to */
    private long advertiserId;

    /** Campaign this ad object belongs to */
    private long campaignId;

    /** Ad flow this ad object belongs to */
    private long insertionId;

    /** Site identifier */
    private long siteId;

    /** The path of the condensed document. */
    private String pageId;

    /** Video format ID */
    private long formatId;

    /** Type of ad break containing this ad */
    private SVSAdBreakType adBreakType;

    /** Diffusion state (can be T, Toffset, Tm, Tf, Toffsetm or Toffsetf) */
    private String target;

    /** Session unique identifier */
    private long sessionId;

    /** Base URL of Smart server */
    private String baseUrl;

    /** Integer identifying the number of instances of the SDK in the application */
    private int instances;

    /** [OPTIONAL] video player width */
    private int videoPlayerWidth;
    /** [OPTIONAL] video player height */
    private int videoPlayerHeight;
    /** [OPTIONAL] page referer */
    private String referer;
    /** [OPTIONAL] visitor IP address */
    private String clientIP;
    /** [OPTIONAL] content identifier */
    private String contentId;
    /** [OPTIONAL] content provider identifier */
    private String contentProviderId;
    /** [OPTIONAL] Whether content provider forces a specific kind of skip button */
    private boolean forceSkipOffset;
    /** [OPTIONAL] SkipOffset */
    private String skipOffset;

    /**
     * [OPTIONAL] RTB Advertiser domain, if ad is delivered in RTB.
     */
    private String rtbAdvertiserId;

    /**
     * [OPTIONAL] RTB Demand Side Platform hosting the winner of the auction, if the ad is delivered in RTB
     */
    private String rtbDspId;

    /**
     * [OPTIONAL] RTB Buyer identifier, if ad is delivered in RTB
     */
    private String rtbBuyerId;

    /**
     * [OPTIONAL] RTB Deal identifier, if ad is delivered in RTB
     */
    private String rtbDealId;

    /**
     * [OPTIONAL] RTB Auction identifier, if ad is delivered in RTB
     */
    private String rtbAuctionId;

    /**
     * [OPTIONAL] RTB Exchange (publisher) identifier, if ad is delivered in RTB
     */
    private String rtbPublisherId;

    /**
     * [OPTIONAL] RTB Log server bid time, if ad is delivered in RTB
     */
    private String rtbBidLogTimeTicks;

    /**
     * [OPTIONAL] RTB Type of device from which the traffic is originating, if ad is delivered in RTB
     */
    private String rtbEnvironmentType;

    /**
     * [OPTIONAL] RTB Impression hash, if ad is delivered in RTB
     */
    private String rtbImpressionHash;

    /**
     * Creates new empty {@link SVSExtensionAdObject}
     * @param networkId the network id
     */
    SVSExtensionAdObject(long networkId) {
        // The package-private constructor marks every numeric identifier as -1 and every string as
        // null, so -1 and null are the "not set" values callers must test for; only networkId
        // carries a real value here.
        this.statDomainId = -1;
        this.networkId = networkId;
        this.templateId = -1;
        this.advertiserId = -1;
        this.campaignId = -1;
        this.insertionId = -1;
        this.siteId = -1;
        this.pageId = null;
        this.formatId = -1;
        // adBreakType starts as UNKNOWN rather than null because equals() calls
        // adBreakType.equals() without a null check, so a null here would throw when this object
        // is compared.
        this.adBreakType = SVSAdBreakType.UNKNOWN;
        this.target = null;
        this.sessionId = -1;
        this.baseUrl = null;
        // instances, videoPlayerWidth and videoPlayerHeight share the -1 sentinel, so a width of
        // -1 means "not provided", not a size.
        this.instances = -1;
        this.videoPlayerWidth = -1;
        this.videoPlayerHeight = -1;
        this.referer = null;
        this.clientIP = null;
        this.contentId = null;
        this.contentProviderId = null;
        // forceSkipOffset has no "unset" state; false is both the default and a real answer.
        this.forceSkipOffset = false;
        this.skipOffset = null;
        this.rtbAdvertiserId = null;
        this.rtbDspId = null;
        this.rtbBuyerId = null;
        this.rtbDealId = null;
        this.rtbAuctionId = null;
        this.rtbPublisherId = null;
        this.rtbBidLogTimeTicks = null;
        this.rtbEnvironmentType = null;
        this.rtbImpressionHash = null;
    }

    /**
     * Creates new {@link SVSExtensionAdObject}
     * @param statDomainId Smart ad tag model identifier for this ad object
     * @param networkId Network (i.e. account identifier) this ad object came from
     * @param templateId Tag model identifier for this ad object
     * @param advertiserId advertiser this ad object belongs to
     * @param campaignId campaign this ad object belongs to
     * @param insertionId ad flow this ad object belongs to
     * @param siteId site identifier
     * @param pageId The path of the condensed document
     * @param formatId video format ID
     * @param adBreakType type of ad break containing this ad
     * @param target Diffusion state (can be T, Toffset, Tm, Tf, Toffsetm or Toffsetf)
     * @param sessionId Session unique identifier
     * @param baseUrl Base URL of Smart server
     * @param instances integer identifying the number of instances of the SDK in the application
     * @param videoPlayerWidth [OPTIONAL] video player width
     * @param videoPlayerHeight [OPTIONAL] video player height
     * @param referer [OPTIONAL] page referer
     * @param clientIP [OPTIONAL] visitor IP address
     * @param contentId [OPTIONAL] content identifier
     * @param contentProviderId [OPTIONAL] content provider identifier
     * @param forceSkipOffset [OPTIONAL] whether content provider forces a specific kind of skip button
     * @param skipOffset [OPTIONAL] SkipOffset
     * @param rtbAdvertiserId RTB advertiser domain, if ad is delivered in RTB
     * @param rtbDspId RTB Demand Side Platform hosting the winner of the auction, if the ad is delivered in RTB
     * @param rtbBuyerId RTB buyer identifier, if ad is delivered in RTB
     * @param rtbDealId RTB deal identifier, if ad is delivered in RTB
     * @param rtbAuctionId RTB auction identifier, if ad is delivered in RTB
     * @param rtbPublisherId RTB exchange (publisher) identifier, if ad is delivered in RTB
     * @param rtbBidLogTimeTicks RTB log server bid time, if ad is delivered in RTB
     * @param rtbEnvironmentType RTB type of device from which the traffic is originating, if ad is delivered in RTB
     * @param rtbImpressionHash RTB impression hash, if ad is delivered in RTB
     */
    @SuppressWarnings("squid:S00107")
    public SVSExtensionAdObject(long statDomainId,
                                long networkId,
                                long templateId,
                                long advertiserId,
                                long campaignId,
                                long insertionId,
                                long siteId,
                                String pageId,
                                long formatId,
                                SVSAdBreakType adBreakType,
                                String target,
                                long sessionId,
                                String baseUrl,
                                int instances,
                                int videoPlayerWidth,
                                int videoPlayerHeight,
                                String referer,
                                String clientIP,
                                String contentId,
                                String contentProviderId,
                                boolean forceSkipOffset,
                                String skipOffset,
                                String rtbAdvertiserId,
                                String rtbDspId,
                                String rtbBuyerId,
                                String rtbDealId,
                                String rtbAuctionId,
                                String rtbPublisherId,
                                String rtbBidLogTimeTicks,
                                String rtbEnvironmentType,
                                String rtbImpressionHash) {

        // Values are stored as given with no validation, so -1 and null sentinels, or any other
        // value, pass straight through; callers passing the documented optional fields may use the
        // same -1 and null conventions as the short constructor.
        this.statDomainId = statDomainId;
        this.networkId = networkId;
        this.templateId = templateId;
        this.advertiserId = advertiserId;
        this.campaignId = campaignId;
        this.insertionId = insertionId;
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
        // Unlike the short constructor, a null adBreakType is accepted here, and equals() would
        // then throw a NullPointerException when called on this object.
        this.adBreakType = adBreakType;
        this.target = target;
        this.sessionId = sessionId;
        this.baseUrl = baseUrl;
        this.instances = instances;
        this.videoPlayerWidth = videoPlayerWidth;
        this.videoPlayerHeight = videoPlayerHeight;
        this.referer = referer;
        this.clientIP = clientIP;
        this.contentId = contentId;
        this.contentProviderId = contentProviderId;
        this.forceSkipOffset = forceSkipOffset;
        this.skipOffset = skipOffset;
        this.rtbAdvertiserId = rtbAdvertiserId;
        this.rtbDspId = rtbDspId;
        this.rtbBuyerId = rtbBuyerId;
        this.rtbDealId = rtbDealId;
        this.rtbAuctionId = rtbAuctionId;
        this.rtbPublisherId = rtbPublisherId;
        this.rtbBidLogTimeTicks = rtbBidLogTimeTicks;
        this.rtbEnvironmentType = rtbEnvironmentType;
        this.rtbImpressionHash = rtbImpressionHash;

    }

    /**
     * Equality compares every field, including session and RTB fields, so two ads with the same
     * insertion but a different session or auction are not equal. Any field added to the class
     * must be added both here and to hashCode() to keep the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut avoids comparing all fields when an object is compared with itself.
        if (o == this)
            return true;
        // instanceof also rejects null, so equals(null) returns false without reaching the field
        // comparisons.
        if (!(o instanceof SVSExtensionAdObject))
            return false;

        // Strings are compared null-safely: two nulls are equal and a null never equals a non-null
        // value. adBreakType is the one reference field compared without a null guard.
        SVSExtensionAdObject extAdObject = (SVSExtensionAdObject)o;
        return     this.statDomainId == extAdObject.statDomainId
                && this.networkId == extAdObject.networkId
                && this.templateId == extAdObject.templateId
                && this.advertiserId == extAdObject.advertiserId
                && this.campaignId == extAdObject.campaignId
                && this.insertionId == extAdObject.insertionId
                && this.siteId == extAdObject.siteId
                && ((this.pageId != null) ? this.pageId.equals(extAdObject.pageId) : extAdObject.pageId == null)
                && this.formatId == extAdObject.formatId
                && this.adBreakType.equals(extAdObject.adBreakType)
                && ((this.target != null) ? this.target.equals(extAdObject.target) : extAdObject.target == null)
                && this.sessionId == extAdObject.sessionId
                && ((this.baseUrl != null) ? this.baseUrl.equals(extAdObject.baseUrl) : extAdObject.baseUrl == null)
                && this.instances == extAdObject.instances
                && this.videoPlayerWidth == extAdObject.videoPlayerWidth
                && this.videoPlayerHeight == extAdObject.videoPlayerHeight
                && ((this.referer != null) ? this.referer.equals(extAdObject.referer) : extAdObject.referer == null)
                && ((this.clientIP != null) ? this.clientIP.equals(extAdObject.clientIP) : extAdObject.clientIP == null)
                && ((this.contentId != null) ? this.contentId.equals(extAdObject.contentId) : extAdObject.contentId == null)
                && ((this.contentProviderId != null) ? this.contentProviderId.equals(extAdObject.contentProviderId) : extAdObject.contentProviderId == null)
                && this.forceSkipOffset == extAdObject.forceSkipOffset
                && ((this.skipOffset != null) ? this.skipOffset.equals(extAdObject.skipOffset) : extAdObject.skipOffset == null)
                && ((this.rtbAdvertiserId != null) ? this.rtbAdvertiserId.equals(extAdObject.rtbAdvertiserId) : extAdObject.rtbAdvertiserId == null)
                && ((this.rtbDspId != null) ? this.rtbDspId.equals(extAdObject.rtbDspId) : extAdObject.rtbDspId == null)
                && ((this.rtbBuyerId != null) ? this.rtbBuyerId.equals(extAdObject.rtbBuyerId) : extAdObject.rtbBuyerId == null)
                && ((this.rtbDealId != null) ? this.rtbDealId.equals(extAdObject.rtbDealId) : extAdObject.rtbDealId == null)
                && ((this.rtbAuctionId != null) ? this.rtbAuctionId.equals(extAdObject.rtbAuctionId) : extAdObject.rtbAuctionId == null)
                && ((this.rtbPublisherId != null) ? this.rtbPublisherId.equals(extAdObject.rtbPublisherId) : extAdObject.rtbPublisherId == null)
                && ((this.rtbBidLogTimeTicks != null) ? this.rtbBidLogTimeTicks.equals(extAdObject.rtbBidLogTimeTicks) : extAdObject.rtbBidLogTimeTicks == null)
                && ((this.rtbEnvironmentType != null) ? this.rtbEnvironmentType.equals(extAdObject.rtbEnvironmentType) : extAdObject.rtbEnvironmentType == null)
                && ((this.rtbImpressionHash != null) ? this.rtbImpressionHash.equals(extAdObject.rtbImpressionHash) : extAdObject.rtbImpressionHash == null);

    }

    /**
     * Primitive fields are boxed into the array, and Arrays.hashCode handles null entries, so
     * unset strings hash without error. The field list matches equals() one to one, so equal
     * objects always give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
                this.statDomainId,
                this.networkId,
                this.templateId,
                this.advertiserId,
                this.campaignId,
                this.insertionId,
                this.siteId,
                this.pageId,
                this.formatId,
                this.adBreakType,
                this.target,
                this.sessionId,
                this.baseUrl,
                this.instances,
                this.videoPlayerWidth,
                this.videoPlayerHeight,
                this.referer,
                this.clientIP,
                this.contentId,
                this.contentProviderId,
                this.forceSkipOffset,
                this.skipOffset,
                this.rtbAdvertiserId,
                this.rtbDspId,
                this.rtbBuyerId,
                this.rtbDealId,
                this.rtbAuctionId,
                this.rtbPublisherId,
                this.rtbBidLogTimeTicks,
                this.rtbEnvironmentType,
                this.rtbImpressionHash
        });
    }

    /**
     * Returns Smart ad tag model identifier for this ad object
     * @return {@link #statDomainId}
     */
    public long getStatDomainId() {
        return statDomainId;
    }

    /**
     * Returns Network (i.e. account identifier) this ad object came from
     * @return {@link #networkId}
     */
    public long getNetworkId() {
        return networkId;
    }

    /**
     * Returns Tag model identifier for this ad object
     * @return {@link #templateId}
     */
    public long getTemplateId() {
        return templateId;
    }

    /**
     * Returns Advertiser this ad object belongs to
     * @return {@link #advertiserId}
     */
    public long getAdvertiserId() {
        return advertiserId;
    }

    /**
     * Returns Campaign this ad object belongs to
     * @return {@link #campaignId}
     */
    public long getCampaignId() {
        return campaignId;
    }

    /**
     * Returns Ad flow this ad object belongs to
     * @return {@link #insertionId}
     */
    public long getInsertionId() {
        return insertionId;
    }

    /**
     * Returns site identifier
     * @return {@link #siteId}
     */
    public long getSiteId() {
        return siteId;
    }

    /**
     * Returns The path of the condensed document.
     * @return {@link #pageId}
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * Returns Video format ID
     * @return {@link #formatId}
     */
    public long getFormatId() {
        return formatId;
    }

    /**
     * Returns ad break type of the ad break containing this ad
     * @return {@link #adBreakType}
     */
    public SVSAdBreakType getAdBreakType() {
        return adBreakType;
    }

    /**
     * Returns Diffusion state (can be T, Toffset, Tm, Tf, Toffsetm or Toffsetf)
     * @return {@link #target}
     */
    public String getTarget() {
        return target;
    }

    /**
     * Returns Session unique identifier
     * @return {@link #sessionId}
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Returns the base URL of Smart server
     * @return {@link #baseUrl}
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns integer identifying the number of instances of the SDK in the application
     * @return {@link #instances}
     */
    public int getInstances() {
        return instances;
    }

    /**
     * Returns video player width
     * @return {@link #videoPlayerWidth}
     */
    public int getVideoPlayerWidth() {
        return videoPlayerWidth;
    }

    /**
     * Returns video player height
     * @return {@link #videoPlayerHeight}
     */
    public int getVideoPlayerHeight() {
        return videoPlayerHeight;
    }

    /**
     * Returns page referer
     * @return {@link #referer}
     */
    public String getReferer() {
        return referer;
    }

    /**
     * Returns visitor IP address, if set.
     * @return {@link #clientIP}
     */
    public String getClientIP() {
        return clientIP;
    }

    /**
     * Returns content ID
     *
     * @return {@link #contentId}
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * Returns content provider id
     * @return {@link #contentProviderId}
     */
    public String getContentProviderId() {
        return contentProviderId;
    }

    /**
     * Returns {@link #forceSkipOffset}
     * @return True if the kind of skip button is forced by the content provider
     */
    public boolean isForceSkipOffset() {
        return forceSkipOffset;
    }

    /**
     * Returns {@link #skipOffset}
     * @return the skip offset
     */
    public String getSkipOffset() {
        return skipOffset;
    }

    /**
     * Returns RTB advertiser ID, if ad is delivered in RTB
     * @return {@link #rtbAdvertiserId}
     */
    public String getRtbAdvertiserId() {
        return rtbAdvertiserId;
    }

    /**
     * Returns RTB Demand Side Platform hosting the ad, if ad is delivered in RTB
     * @return {@link #rtbDspId}
     */
    public String getRtbDspId() {
        return rtbDspId;
    }

    /**
     * Returns RTB buyer ID of the ad in the RTB exchange, if ad is delivered in RTB
     * @return {@link #rtbBuyerId}
     */
    public String getRtbBuyerId() {
        return rtbBuyerId;
    }

    /**
     * Returns RTB dealID of the ad in the RTB exchange, if ad is delivered in RTB
     * @return {@link #rtbDealId}
     */
    public String getRtbDealId() {
        return rtbDealId;
    }

    /**
     * Returns RTB auctionID of the ad in the RTB exchange, if ad is delivered in RTB
     * @return {@link #rtbAuctionId}
     */
    public String getRtbAuctionId() {
        return rtbAuctionId;
    }

    /**
     * Returns RTB exchange (i.e. publisher) identifier of the ad in the RTB exchange, if ad is delivered in RTB
     * @return {@link #rtbPublisherId}
     */
    public String getRtbPublisherId() {
        return rtbPublisherId;
    }

    /**
     * Returns RTB bid timestamp in UTC DateTimeTicks value of the ad in the RTB exchange,
     * i.e. the start time of the request sent from Smart node to the RTB exchange
     * if ad is delivered in RTB
     * @return {@link #rtbBidLogTimeTicks}
     */
    public String getRtbBidLogTimeTicks() {
        return rtbBidLogTimeTicks;
    }

    /**
     * Returns RTB type of device from which the traffic is originating, if ad is delivered in RTB
     * @return {@link #rtbEnvironmentType}
     */
    public String getRtbEnvironmentType() {
        return rtbEnvironmentType;
    }

    /**
     * Returns RTB impression request hash, if ad is delivered in RTB
     * @return {@link #rtbImpressionHash}
     */
    public String getRtbImpressionHash() {
        return rtbImpressionHash;
    }

}
