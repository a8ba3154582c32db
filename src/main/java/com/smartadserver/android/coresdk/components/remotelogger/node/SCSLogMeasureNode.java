package com.smartadserver.android.coresdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Holds measures (durations, sizes...) of a remote log.
 */
public class SCSLogMeasureNode extends SCSLogNode {

    private JSONObject jsonNode;

    public SCSLogMeasureNode(Map<String, Object> measures) {
        try {
            // An empty map gives no node: the JSON stays null and the log leaves it out.
            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(measures);
            if (jsonObject.length() > 0) {
                jsonNode = jsonObject;
            }
        } catch (JSONException e) {
            SCSLog.getSharedInstance().logDebug(SCSLogMeasureNode.class.getSimpleName(), "Error while creating the SCSLogMeasureNode");
        }
    }

    @Override
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    @Override
    public String getName() {
        return SCSConstants.RemoteLogging.JSON_KEY_ROOT_MEASURE;
    }
}
