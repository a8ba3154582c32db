package com.smartadserver.android.coresdk.components.remotelogger.node;

import com.smartadserver.android.coresdk.network.SCSNetworkInfo;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.ccpastring.SCSCcpaString;
import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.coresdk.util.tcfstring.SCSTcfString;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the description of the SDK, the app, the device and the user's consent of a remote log.
 */
public class SCSLogSDKNode extends SCSLogNode {

    /**
     * Whether the SDK is the app's primary ad SDK or a secondary one
     */
    public enum SdkImplementationType {
        PRIMARY,
        SECONDARY
    }

    private JSONObject jsonNode;

    public SCSLogSDKNode(String sdkName, String sdkVersion, int sdkVersionId, boolean usesManualBaseUrl, String coreVersion,
                         String appName, String appVersion, String bundleId, String deviceModel, String osVersion,
                         String uidType, boolean uidLimitedTracking,
                         String tcfString, boolean tcfStringValid, SCSTcfString.TcfVersion tcfVersion,
                         String ccpaString, boolean ccpaStringValid, SCSCcpaString.CcpaVersion ccpaVersion,
                         int networkType, SdkImplementationType implementationType) {
        HashMap<String, Object> hashMap = new HashMap<>();
        // Unlike the other nodes, these keys are added even when their value is null.
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_NAME, sdkName);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_VERSION, sdkVersion);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_VERSION_ID, sdkVersionId);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_USE_MANUAL_BASE_URL, usesManualBaseUrl);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_CORE_VERSION, coreVersion);
        // implementationType, tcfVersion and ccpaVersion must not be null, or the constructor
        // throws a NullPointerException.
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_IMPLEMENTATION_TYPE, implementationType.name().toLowerCase(Locale.US));
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_APP_NAME, appName);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_APP_VERSION, appVersion);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_BUNDLE_ID, bundleId);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_DEVICE_NAME, deviceModel);
        // The platform name is always present, so this map is never empty, and the JSON is kept
        // without a length check.
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_PLATFORM_NAME, SCSConstants.RemoteLogging.JSON_VALUE_SDK_PLATFORM_NAME);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_PLATFORM_VERSION, osVersion);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_USER_ID_TYPE, uidType);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_USER_ID_LIMITED_TRACKING, uidLimitedTracking);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_GDPR_CONSENT_STRING, tcfString);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_GDPR_TCF_STRING_VALID, tcfStringValid);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_GDPR_TCF_VERSION, tcfVersion.getValue());
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_USPRIVACY_CCPA_STRING, ccpaString);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_USPRIVACY_CCPA_STRING_VALID, ccpaStringValid);
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_USPRIVACY_CCPA_VERSION, ccpaVersion.getValue());
        // Every network type other than Wi-Fi is reported as cellular.
        hashMap.put(SCSConstants.RemoteLogging.JSON_KEY_SDK_DEVICE_CONNECTION_TYPE,
                networkType == SCSNetworkInfo.NetworkType.NETWORK_CONNECTION_TYPE_WIFI.getValue() ?
                        SCSConstants.RemoteLogging.JSON_VALUE_SDK_DEVICE_CONNECTION_TYPE_WIFI : SCSConstants.RemoteLogging.JSON_VALUE_SDK_DEVICE_CONNECTION_TYPE_CELL);

        try {
            jsonNode = SCSUtil.mapToSortedJSONObject(hashMap);
        } catch (JSONException e) {
            SCSLog.getSharedInstance().logDebug(SCSLogSDKNode.class.getSimpleName(), "Error while creating the SCSLogSDKNode");
        }
    }

    @Override
    public JSONObject getJSONObject() {
        return jsonNode;
    }

    @Override
    public String getName() {
        return SCSConstants.RemoteLogging.JSON_KEY_ROOT_SDK;
    }
}
