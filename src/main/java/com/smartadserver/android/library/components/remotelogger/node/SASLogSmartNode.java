/*
 * Collects the targeting and delivery details of one ad call into the JSON object logged under the
 * name smart. The constructor reads the placement, the expected and template format types, the
 * extra parameters from the ad response and the call settings into a map, then converts that map
 * once. getJSONObject returns the stored result, which is null if conversion failed or produced no
 * keys.
 */
package com.smartadserver.android.library.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.util.logging.SASLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to build a JSON node containing information about the ad request.
 */
public class SASLogSmartNode extends SCSLogNode {


    //region Fields

    /**
     * The node to log.
     */
    private JSONObject jsonNode;

    //endregion


    //region Constructor

    /**
     * Builds a <code>SASLogSmartNode</code> with an ad request information.
     *
     * @param placement The <code>adPlacement</code> of the ad request.
     */
    public SASLogSmartNode(SASAdPlacement placement,
                           int networkId,
                           SASRemoteLogger.ChannelType channelType,
                           boolean inAppBidding,
                           SASFormatType expectedFormatType,
                           SASFormatType templateFormatType,
                           HashMap<String, Object> extraParameters,
                           Integer insertionId,
                           int timeoutSettings,
                           boolean refreshAdCall) {
        super();

        HashMap<String, Object> smartNodeMap = new HashMap<>();

        try {

            smartNodeMap.put("networkId", networkId);

            // Put targeting keys
            if (placement != null) {
                smartNodeMap.put("siteId", placement.getSiteId());
                // Zero or negative format ids are treated as unset and omitted.
                if (placement.getFormatId() > 0L) {
                    smartNodeMap.put("formatId", placement.getFormatId());
                }

                // A page name and a page id are exclusive: the name wins when the placement uses
                // one, and otherwise the id is written only if it is positive.
                if (placement.usesPageName()) {
                    smartNodeMap.put("pageName", placement.getPageName());
                } else if (placement.getPageId() > 0) {
                    smartNodeMap.put("pageId", placement.getPageId());
                }

                if (placement.getKeywordTargeting() != null) {
                    smartNodeMap.put("target", placement.getKeywordTargeting());
                }
            }

            if (expectedFormatType != null) {
                smartNodeMap.put("expectedFormatType", expectedFormatType.getValue());
            }

            // A missing template format is recorded as the UNKNOWN format's value rather than left
            // out, so this key is written on every call that gets this far.
            smartNodeMap.put("templateFormatType", (templateFormatType != null ? templateFormatType : SASFormatType.UNKNOWN).getValue());

            try {
                // When extra parameters exist, only their insertionId is used and the insertionId
                // argument is ignored, even if the extras lack that key.
                if (extraParameters != null) {

                    try {
                        // The values are expected as strings. A non-string value throws a
                        // ClassCastException, which the outer catch swallows, and this skips the
                        // remaining templateId and rtb lookups.
                        String smartLogInsertionId = (String) extraParameters.get("insertionId");
                        // An unparsable value such as "12a" throws a NumberFormatException and
                        // only drops this key, while "123" is written as the integer 123.
                        if (smartLogInsertionId != null && !smartLogInsertionId.isEmpty()) {
                            smartNodeMap.put("insertionId", Integer.parseInt(smartLogInsertionId));
                        }
                    } catch (NumberFormatException e) {
                    }

                    try {
                        String smartLogTemplateId = (String) extraParameters.get("templateId");
                        if (smartLogTemplateId != null && !smartLogTemplateId.isEmpty()) {
                            smartNodeMap.put("templateId", Integer.parseInt(smartLogTemplateId));
                        }
                    } catch (NumberFormatException e) {
                    }

                    JSONObject rtb = (JSONObject) extraParameters.get("rtb");
                    if (rtb != null) {
                        smartNodeMap.put("rtb", rtb);
                    }
                } else {
                    if (insertionId != null) {
                        smartNodeMap.put("insertionId", insertionId);
                    }
                }
            } catch (Exception ex) {
                // Not critical
            }

            // channelType must be non-null; a NullPointerException here is not caught, because the
            // enclosing catch handles only JSONException.
            smartNodeMap.put("channelType", channelType.getValue());

            smartNodeMap.put("inappBidding", inAppBidding);
            smartNodeMap.put("timeoutSettings", timeoutSettings);
            smartNodeMap.put("refreshAdCall", refreshAdCall);

            JSONObject jsonData = SCSUtil.mapToSortedJSONObject(smartNodeMap);

            if (jsonData.length() > 0) {
                jsonNode = jsonData;
            }

        } catch (JSONException e) {
            // On conversion failure jsonNode stays null, and the error is only logged at debug
            // level.
            SASLog.getSharedInstance().logDebug("SASLogSmartNode", "Error while creating the SASLogSmartNode");
        }
    }

    //endregion


    //region SCSLogNode implementation

    @Override
    public String getName() {
        return "smart";
    }

    @Override
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    //endregion

}
