/*
 * Builds the ad request log node from the placement, a fallback network id, the channel and ad
 * break types and the VAST extension. The constructor fills one map with placement and extension
 * ids and a nested map with real-time bidding ids, converts the nested map first and embeds it
 * under rtb, then converts the whole map once; getJSONObject returns that stored result or null.
 */
package com.smartadserver.android.instreamsdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.components.remotelogger.SVSRemoteLogger;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSExtensionAdObject;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the data related to the ad request.
 */
public class SVSLogSmartNode extends SCSLogNode {

    private JSONObject jsonNode;

    /**
     * adPlacement and extension may be null and are then skipped; channelType and adBreakType are
     * dereferenced unconditionally and must not be null.
     */
    public SVSLogSmartNode(SVSAdPlacement adPlacement, int fallbackNetworkId, SVSRemoteLogger.ChannelType channelType, SVSAdBreakType adBreakType, SVSExtensionAdObject extension) {
        HashMap<String, Object> hashMap = new HashMap<>();
        HashMap<String, Object> rtbMap = new HashMap<>();

        // The fallback network id is written first so that a positive extension network id below
        // replaces it, e.g. fallback 42 and extension 17 log networkId 17.
        if (fallbackNetworkId > 0) {
            hashMap.put("networkId", fallbackNetworkId);
        }

        hashMap.put("channelType", channelType.getValue());
        hashMap.put("adBreakType", adBreakType.getValue());

        if (adPlacement != null) {
            if (adPlacement.getSiteID() > 0) {
                hashMap.put("siteId", adPlacement.getSiteID());
            }

            if (adPlacement.getFormatId() > 0) {
                hashMap.put("formatId", adPlacement.getFormatId());
            }

            // pageName and pageId are exclusive: when the placement uses a page name, pageId is
            // never logged, whatever its value.
            if (adPlacement.usesPageName()) {
                hashMap.put("pageName", adPlacement.getPageName());
            } else if (adPlacement.getPageId() > 0) {
                hashMap.put("pageId", adPlacement.getPageId());
            }

            // Targeting is looked up for the given ad break type and logged only when non-empty.
            if (!adPlacement.getTargetingForAdBreakType(adBreakType).isEmpty()) {
                hashMap.put("target", adPlacement.getTargetingForAdBreakType(adBreakType));
            }
        }

        if (extension != null) {
            if (extension.getNetworkId() > 0) {
                hashMap.put("networkId", extension.getNetworkId());
            }

            if (extension.getInsertionId() > 0) {
                hashMap.put("insertionId", extension.getInsertionId());
            }

            if (extension.getTemplateId() > 0) {
                hashMap.put("templateId", extension.getTemplateId());
            }

            if (extension.getAdvertiserId() > 0) {
                hashMap.put("advertiserId", extension.getAdvertiserId());
            }

            // RTB values are kept apart in rtbMap and are checked for null rather than for a
            // positive value.
            if (extension.getRtbAdvertiserId() != null) {
                rtbMap.put("advertiserId", extension.getRtbAdvertiserId());
            }

            if (extension.getRtbDspId() != null) {
                rtbMap.put("dspId", extension.getRtbDspId());
            }

            if (extension.getRtbBuyerId() != null) {
                rtbMap.put("buyerId", extension.getRtbBuyerId());
            }

            if (extension.getRtbDealId() != null) {
                rtbMap.put("dealId", extension.getRtbDealId());
            }

            if (extension.getRtbPublisherId() != null) {
                rtbMap.put("publisherId", extension.getRtbPublisherId());
            }
        }

        try {
            // The rtb key is added only when at least one RTB value exists; a failure converting
            // it aborts the whole node through the shared catch.
            if (rtbMap.size() > 0) {
                hashMap.put("rtb",SCSUtil.mapToSortedJSONObject(rtbMap));
            }

            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(hashMap);
            if (jsonObject.length() > 0) {
                jsonNode = jsonObject;
            }
        } catch (JSONException jsonException) {
            SVSLog.getSharedInstance().logDebug(SVSLogSmartNode.class.getSimpleName(), "Error while creating the SVSLogSmartNode");
        }
    }

    /**
     * Method that constructs a JSONObject from the node
     */
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    public String getName() {
        return "smart";
    }
}
