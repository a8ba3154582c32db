/*
 * Builds the player log node: the constructor puts the player's size, name, content duration and
 * playhead position into a map, converts it to JSON once, and getJSONObject returns that stored
 * object.
 */
package com.smartadserver.android.instreamsdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data related to the video player playing the ads.
 */
public class SVSLogPlayerNode extends SCSLogNode {

    private JSONObject jsonNode;

    public SVSLogPlayerNode(String name, float width, float height, double contentDuration, double playheadPosition) {
        HashMap<String, Object> hashMap = new HashMap<>();

        // Size is logged only as a pair: width 640 with height 0 adds neither key.
        if (width > 0 && height > 0) {
            hashMap.put("width", width);
            hashMap.put("height", height);
        }

        if (name != null && !name.isEmpty()) {
            hashMap.put("name", name);
        }

        // Content duration and playhead position are always put, even when zero or negative.
        hashMap.put("contentDuration", contentDuration);
        hashMap.put("playheadPosition", playheadPosition);

        // On an exception or an empty result jsonNode stays null and getJSONObject returns null.
        try {
            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(hashMap);
            if (jsonObject.length() > 0) {
                jsonNode = jsonObject;
            }
        } catch (JSONException jsonException) {
            SVSLog.getSharedInstance().logDebug(SVSLogPlayerNode.class.getSimpleName(), "Error while creating the SVSLogPlayerNode");
        }
    }

    /**
     * Method that constructs a JSONObject from the node
     */
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    public String getName() {
        return "player";
    }
}
