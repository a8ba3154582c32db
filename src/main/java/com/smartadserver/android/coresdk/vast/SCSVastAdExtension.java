package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The ad server's VAST extension: the data about the ad that the ad server adds to the ads it serves. Its XML form is
 * one element {@code <Extension type="AdServer">} of the ad's &lt;Extensions&gt;, with one child element per field,
 * named after its getter without "get", in lower camel case ({@code <networkId>} for getNetworkId; isOffsetForced is
 * {@code <forceSkipOffset>}), holding the value as text:
 * <pre>
 * &lt;Extension type="AdServer"&gt;
 *   &lt;networkId&gt;1234&lt;/networkId&gt;
 *   &lt;insertionId&gt;5678&lt;/insertionId&gt;
 *   &lt;adBreakType&gt;1&lt;/adBreakType&gt;
 *   &lt;forceSkipOffset&gt;true&lt;/forceSkipOffset&gt;
 *   &lt;skipOffset&gt;00:00:05&lt;/skipOffset&gt;
 *   ...
 * &lt;/Extension&gt;
 * </pre>
 * A missing field is -1 (numbers), null (texts) or false.
 */
public class SCSVastAdExtension {

    /** Value of the type attribute of the ad server's &lt;Extension&gt; element */
    static final String EXTENSION_TYPE = "AdServer";

    @NonNull
    private final Map<String, String> fields;

    /**
     * The map is kept as given, with element names as keys and text contents as values. Later
     * changes to it show through the getters.
     */
    SCSVastAdExtension(@NonNull Map<String, String> fields) {
        this.fields = fields;
    }

    /**
     * A missing field and one that is not a whole number both give -1. A stored "-1" looks the
     * same as a missing field.
     */
    private long number(String name) {
        String value = fields.get(name);
        try {
            // The trim lets whitespace around a number in the XML text still parse.
            return value != null ? Long.parseLong(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the ad tag model id of the ad server's statistics domain, or -1
     */
    public long getStatDomainId() {
        return number("statDomainId");
    }

    /**
     * @return the network (account) the ad comes from, or -1
     */
    public long getNetworkId() {
        return number("networkId");
    }

    /**
     * @return the tag model (template) id, or -1
     */
    public long getTemplateId() {
        return number("templateId");
    }

    /**
     * @return the advertiser of the ad, or -1
     */
    public long getAdvertiserId() {
        return number("advertiserId");
    }

    /**
     * @return the campaign of the ad, or -1
     */
    public long getCampaignId() {
        return number("campaignId");
    }

    /**
     * @return the insertion (ad flow) of the ad, or -1
     */
    public long getInsertionId() {
        return number("insertionId");
    }

    /**
     * @return the site id, or -1
     */
    public long getSiteId() {
        return number("siteId");
    }

    /**
     * @return the video format id, or -1
     */
    public long getFormatId() {
        return number("formatId");
    }

    /**
     * @return the session unique id, or -1
     */
    public long getSessionId() {
        return number("sessionId");
    }

    /**
     * @return the type of the ad break: 1 preroll, 2 midroll, 3 postroll, or -1
     */
    public int getAdBreakType() {
        // The long is narrowed to int, so only values within the int range come back unchanged.
        return (int) number("adBreakType");
    }

    /**
     * @return the number of ads to play in the ad break, or -1
     */
    public int getInstances() {
        return (int) number("instances");
    }

    /**
     * @return the video player width, or -1
     */
    public int getVideoPlayerWidth() {
        return (int) number("videoPlayerWidth");
    }

    /**
     * @return the video player height, or -1
     */
    public int getVideoPlayerHeight() {
        return (int) number("videoPlayerHeight");
    }

    /**
     * @return the page id, or null
     */
    @Nullable
    public String getPageId() {
        // Text fields come back as stored, without trimming.
        return fields.get("pageId");
    }

    /**
     * @return the delivery state (T, Toffset, Tm, Tf, Toffsetm or Toffsetf), or null
     */
    @Nullable
    public String getTarget() {
        return fields.get("target");
    }

    /**
     * @return the base URL of the ad server, or null
     */
    @Nullable
    public String getBaseUrl() {
        return fields.get("baseUrl");
    }

    /**
     * @return the page referer, or null
     */
    @Nullable
    public String getReferer() {
        return fields.get("referer");
    }

    /**
     * @return the visitor IP address, or null
     */
    @Nullable
    public String getClientIP() {
        return fields.get("clientIP");
    }

    /**
     * @return the content id, or null
     */
    @Nullable
    public String getContentId() {
        return fields.get("contentId");
    }

    /**
     * @return the content provider id, or null
     */
    @Nullable
    public String getContentProviderId() {
        return fields.get("contentProviderId");
    }

    /**
     * @return the skip offset forced by the ad server ("HH:MM:SS[.mmm]" or "n%"), "" for no skip, or null
     */
    @Nullable
    public String getSkipOffset() {
        // Callers must tell null (no forced offset) from "" (no skip). SCSTimeUtil.timeOffsetType
        // returns INVALID for both, so "" has to be tested before parsing.
        return fields.get("skipOffset");
    }

    /**
     * @return the RTB advertiser domain, or null
     */
    @Nullable
    public String getRtbAdvertiserId() {
        return fields.get("rtbAdvertiserId");
    }

    /**
     * @return the RTB demand side platform that won the auction, or null
     */
    @Nullable
    public String getRtbDspId() {
        return fields.get("rtbDspId");
    }

    /**
     * @return the RTB buyer id, or null
     */
    @Nullable
    public String getRtbBuyerId() {
        return fields.get("rtbBuyerId");
    }

    /**
     * @return the RTB deal id, or null
     */
    @Nullable
    public String getRtbDealId() {
        return fields.get("rtbDealId");
    }

    /**
     * @return the RTB auction id, or null
     */
    @Nullable
    public String getRtbAuctionId() {
        return fields.get("rtbAuctionId");
    }

    /**
     * @return the RTB exchange (publisher) id, or null
     */
    @Nullable
    public String getRtbPublisherId() {
        return fields.get("rtbPublisherId");
    }

    /**
     * @return the RTB bid time of the log server, or null
     */
    @Nullable
    public String getRtbBidLogTimeTicks() {
        return fields.get("rtbBidLogTimeTicks");
    }

    /**
     * @return the RTB type of device the traffic comes from, or null
     */
    @Nullable
    public String getRtbEnvironmentType() {
        return fields.get("rtbEnvironmentType");
    }

    /**
     * @return the RTB impression hash, or null
     */
    @Nullable
    public String getRtbImpressionHash() {
        return fields.get("rtbImpressionHash");
    }

    /**
     * @return true if the skip offset of the ad server applies instead of the publisher's skip settings
     */
    public boolean isOffsetForced() {
        // Only "true" in any case or exactly "1" count. Anything else, an absent field or
        // untrimmed " true" included, is false.
        return "true".equalsIgnoreCase(fields.get("forceSkipOffset")) || "1".equals(fields.get("forceSkipOffset"));
    }
}
