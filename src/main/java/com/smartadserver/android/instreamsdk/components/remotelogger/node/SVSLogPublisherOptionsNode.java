/*
 * Snapshots the publisher options of an ad player configuration as a log node: the constructor
 * reads each option once, converts the map to JSON and stores it, and getJSONObject hands back
 * that stored object rather than reading the options again.
 */
package com.smartadserver.android.instreamsdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfigurationPublisherOptions;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instreamsdk provides some parameters related to creation, configuration and ad request that
 * can be sent as a log for logging and debugging.
 */
public class SVSLogPublisherOptionsNode extends SCSLogNode {

    private JSONObject jsonNode;

    /**
     * publisherOptions must not be null, since every getter is called on it unconditionally.
     */
    public SVSLogPublisherOptionsNode(SVSAdPlayerConfigurationPublisherOptions publisherOptions) {
        HashMap<String, Object> hashMap = new HashMap<>();

        // Every option is put unconditionally, so unlike the other nodes no key is skipped for a
        // zero or false value.
        hashMap.put("forceSkipDelay", publisherOptions.isForceSkipDelay());
        hashMap.put("skipDelay", publisherOptions.getSkipDelay());
        hashMap.put("totalTimeout", publisherOptions.getTotalTimeout());
        hashMap.put("requestTimeout", publisherOptions.getRequestTimeout());
        hashMap.put("enableSSAR", publisherOptions.isEnableSSAR());
        hashMap.put("enableAdBreakAutoplay", publisherOptions.isEnableAdBreakAutoplay());
        hashMap.put("enableUniversalAdIdControlPolicy", publisherOptions.isEnableUniversalAdIdControlPolicy());
        // The click-through option is logged under the key enableMobileClickThroughButton, not
        // under its getter's name.
        hashMap.put("enableMobileClickThroughButton", publisherOptions.isEnableClickThroughButton());

        // If conversion throws, only a debug message is logged and jsonNode stays null.
        try {
            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(hashMap);
            if (jsonObject.length() > 0) {
                jsonNode = jsonObject;
            }
        } catch (JSONException jsonException) {
            SVSLog.getSharedInstance().logDebug(SVSLogPublisherOptionsNode.class.getSimpleName(), "Error while creating the SVSLogPublisherOptionsNode");
        }
    }

    /**
     * Method that constructs a JSONObject from the node
     */
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    public String getName() {
        return "publisherOptions";
    }
}
