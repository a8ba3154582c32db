package com.smartadserver.android.coresdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Holds the description of an error of a remote log: its message and, when known, the ad response, the timeout
 * setting, and the URL and JSON message of the ad call.
 */
public class SCSLogErrorNode extends SCSLogNode {

    private JSONObject jsonNode;

    public SCSLogErrorNode(String message, String adResponse, Integer timeoutSetting) {
        this(message, adResponse, timeoutSetting, null, null);
    }

    /**
     * Null and empty strings are left out, and so is a negative timeout.
     */
    public SCSLogErrorNode(String message, String adResponse, Integer timeoutSetting, String adCallUrl, String adCallJsonMessage) {
        HashMap<String, Object> hashMap = new HashMap<>();
        putIfPresent(hashMap, SCSConstants.RemoteLogging.JSON_KEY_ERROR_MESSAGE, message);
        putIfPresent(hashMap, SCSConstants.RemoteLogging.JSON_KEY_ERROR_AD_RESPONSE, adResponse);
        // a timeout of -1 means none
        if (timeoutSetting != null && timeoutSetting >= 0) {
            hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_ERROR_TIMEOUT_SETTING, timeoutSetting);
        }
        putIfPresent(hashMap, SCSConstants.RemoteLogging.JSON_KEY_ERROR_AD_CALL_URL, adCallUrl);
        putIfPresent(hashMap, SCSConstants.RemoteLogging.JSON_KEY_ERROR_AD_CALL_JSON_MESSAGE, adCallJsonMessage);

        try {
            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(hashMap);
            // With nothing to hold, the node keeps a null JSON, and the log leaves it out.
            if (jsonObject.length() > 0) {
                jsonNode = jsonObject;
            }
        } catch (JSONException e) {
            // On a JSON error the node also keeps a null JSON.
            SCSLog.getSharedInstance().logDebug(SCSLogErrorNode.class.getSimpleName(), "Error while creating the SCSLogErrorNode");
        }
    }

    private static void putIfPresent(HashMap<String, Object> hashMap, String key, String value) {
        if (value != null && !value.isEmpty()) {
            hashMap.put(key, value);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    @Override
    public String getName() {
        return SCSConstants.RemoteLogging.JSON_KEY_ROOT_ERROR;
    }
}
