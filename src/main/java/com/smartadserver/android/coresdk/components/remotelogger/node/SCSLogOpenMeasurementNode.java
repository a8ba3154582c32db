package com.smartadserver.android.coresdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the description of an Open Measurement session of a remote log.
 */
public class SCSLogOpenMeasurementNode extends SCSLogNode {

    /**
     * Kinds of views measured
     */
    public enum ImplementationType {
        NATIVE,
        WEBVIEW
    }

    private JSONObject jsonNode;

    public SCSLogOpenMeasurementNode(String vendorName, String jsLibraryUrl, ImplementationType implementationType) {
        HashMap<String, Object> hashMap = new HashMap<>();
        // Null arguments are left out of the node.
        if (vendorName != null) {
            hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_OM_VENDOR_NAME, vendorName);
        }
        if (jsLibraryUrl != null) {
            hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_OM_JS_LIBRARY_URL, jsLibraryUrl);
        }
        if (implementationType != null) {
            // Locale.US gives "native" or "webview" whatever the device locale.
            hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_OM_IMPLEMENTATION_TYPE, implementationType.name().toLowerCase(Locale.US));
        }

        try {
            JSONObject jsonObject = SCSUtil.mapToSortedJSONObject(hashMap);
            // With all three arguments null, the node keeps a null JSON and is left out of the
            // log.
            if (jsonObject.length() > 0) {
                jsonNode = jsonObject;
            }
        } catch (JSONException e) {
            SCSLog.getSharedInstance().logDebug(SCSLogOpenMeasurementNode.class.getSimpleName(), "Error while creating the SCSLogOpenMeasurementNode");
        }
    }

    @Override
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    @Override
    public String getName() {
        return SCSConstants.RemoteLogging.JSON_KEY_ROOT_OM;
    }
}
