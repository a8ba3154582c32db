/*
 * Turns one video media ad object into a JSON log node: the constructor copies url, size,
 * bitrates, duration and a numeric media type into a map, converts it through
 * SCSUtil.mapToSortedJSONObject and keeps the result, which getJSONObject then returns under the
 * name given by getName.
 */
package com.smartadserver.android.instreamsdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.model.adobjects.media.SVSVideoMediaAdObject;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log that expose the media data of the current playing ad.
 */
public class SVSLogMediaNode extends SCSLogNode {

    /**
     * Stays null when conversion throws or yields an empty object, so getJSONObject can return
     * null.
     */
    private JSONObject jsonNode;

    public SVSLogMediaNode(SVSVideoMediaAdObject videoMediaAdObject) {
        HashMap<String, Object> map = new HashMap();

        map.put("url", videoMediaAdObject.getUrl());
        map.put("width", videoMediaAdObject.getWidth());
        map.put("height", videoMediaAdObject.getHeight());
        // Bitrates of zero or less are left out instead of logged, e.g. a minBitrate of 0 adds no
        // minBitrate key.
        if (videoMediaAdObject.getMinBitrate() > 0) {
            map.put("minBitrate", videoMediaAdObject.getMinBitrate());
        }
        if (videoMediaAdObject.getMaxBitrate() > 0) {
            map.put("maxBitrate", videoMediaAdObject.getMaxBitrate());
        }
        map.put("duration", videoMediaAdObject.getDuration());
        // Type codes: VIDEO becomes 0, VPAID 1, and any other media type keeps -1.
        int type = -1;
        switch (videoMediaAdObject.getType()) {
            case VIDEO:
                type = 0;
                break;
            case VPAID:
                type = 1;
                break;
        }
        map.put("type", type);

        try {
            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(map);
            if (jsonObject.length() > 0) {
                jsonNode = jsonObject;
            }
        } catch (JSONException jsonException) {
            SVSLog.getSharedInstance().logDebug(SVSLogMediaNode.class.getSimpleName(), "Error while creating the SVSLogMediaNode");
        }
    }

    /**
     * Method that constructs a JSONObject from the node
     */
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    public String getName() {
        return "media";
    }
}
