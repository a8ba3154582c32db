package com.smartadserver.android.coresdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the description of a VAST error of a remote log: its VAST code, its technical code, the VAST response and
 * the URL concerned, and the parameters of the caller.
 */
public class SCSLogVastErrorNode extends SCSLogNode {

    private JSONObject jsonNode;

    public SCSLogVastErrorNode(String url, String vastResponse, int vastErrorCode, int technicalErrorCode, Map<String, Object> params) {
        HashMap<String, Object> hashMap = new HashMap<>();
        if (params != null) {
            // The caller's parameters go in first, so the keys below replace any of the same name.
            hashMap.putAll(params);
        }
        if (url != null) {
            hashMap.put("url", url);
        }
        if (vastResponse != null) {
            hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_VAST_ERROR_VAST_RESPONSE, vastResponse);
        }
        // -1 means no code
        if (vastErrorCode >= 0) {
            hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_VAST_ERROR_VAST_CODE, vastErrorCode);
        }
        // As for the VAST code, -1 means no technical code.
        if (technicalErrorCode >= 0) {
            hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_VAST_ERROR_SMART_CODE, technicalErrorCode);
        }

        try {
            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(hashMap);
            if (jsonObject.length() > 0) {
                // With nothing to hold, the node keeps a null JSON and is left out of the log.
                jsonNode = jsonObject;
            }
        } catch (JSONException e) {
            SCSLog.getSharedInstance().logDebug(SCSLogVastErrorNode.class.getSimpleName(), "Error while creating the SCSLogVastErrorNode");
        }
    }

    @Override
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    @Override
    public String getName() {
        return SCSConstants.RemoteLogging.JSON_KEY_ROOT_VAST_ERROR;
    }
}
