package com.smartadserver.android.instreamsdk.network;

import android.content.Context;
import android.location.Location;

import com.smartadserver.android.coresdk.network.SCSNetworkInfo;
import com.smartadserver.android.coresdk.util.SCSLibraryInfo;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.identity.SCSIdentity;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConstants;
import com.smartadserver.android.instreamsdk.util.location.SVSLocationManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the form-encoded POST body shared by SDK requests. One instance per process, created on
 * first call to getSharedInstance.
 */
public class SVSHttpPOSTHelper {
    private final static String TAG = SVSHttpPOSTHelper.class.getSimpleName();
    private static SVSHttpPOSTHelper sharedInstance;
    private String applicationName;
    private String applicationPackage;
    private Context context;


    // singleton access
    private SVSHttpPOSTHelper(Context context) {
        // get app identification
        applicationName = SCSUtil.getAppName(context);
        applicationPackage = SCSUtil.getAppPackageName(context);
        this.context = context;
    }

    /**
     * Provides a singleton instance of the SVSHttpPOSTHelper object.
     *
     * @param context the Application or Activity Context used for retrieving device information.
     * @return the SVSHttpPOSTHelper object used to build POST request parameters.
     */
    public synchronized static SVSHttpPOSTHelper getSharedInstance(Context context) {
        // Only the first caller's context is used. Later calls get the existing instance whatever
        // context they pass. The method is synchronized so two threads cannot both create it.
        if (sharedInstance == null) {
            // always use the application context to avoid memory leaks
            Context applicationContext = context.getApplicationContext();
            // Only the application context is kept. This means the singleton never holds on to an
            // Activity.
            sharedInstance = new SVSHttpPOSTHelper(applicationContext);

            // configure SDK
            SCSUtil.initSDK(context);
        }
        return sharedInstance;
    }

    // build JSON representation with data from extra info
    public JSONObject getCommonPOSTParameters(Map<String, Object> extraInfo) {

        // create original JSON dictionary
        Map<String, Object> jsonParametersHashMap = new HashMap<>();

        // Only JSONException is caught. If it occurs, the partly filled map is dropped and an
        // empty JSONObject is returned instead. A null extraInfo throws NullPointerException,
        // which is not caught.
        try {

            // set extra info
            for (String key : extraInfo.keySet()) {

                // check if this is a collection to put as a JSONArray
                if (extraInfo.get(key) instanceof Collection<?>) {
                    // Collections are wrapped in a JSONArray so they serialize as arrays. Null
                    // values are skipped, so a null entry never produces a key.
                    jsonParametersHashMap.put(key, new JSONArray((Collection<?>) extraInfo.get(key)));
                } else {
                    // check value is not null for the map
                    if (extraInfo.get(key) != null) {
                        jsonParametersHashMap.put(key, extraInfo.get(key));
                    }
                }
            }

            // set common data
            jsonParametersHashMap.put("appname", applicationName);
            // The common keys below are written after the extra info. A caller key with the same
            // name, such as "lang", is overwritten.
            jsonParametersHashMap.put("bundleid", applicationPackage);
            jsonParametersHashMap.put("sdkversionid", SVSConstants.SDK_VERSION_ID);
            jsonParametersHashMap.put("lang", Locale.getDefault().getLanguage());
            jsonParametersHashMap.put("platform", "Android");
            jsonParametersHashMap.put("csdkversion", SCSLibraryInfo.getSharedInstance().getVersion());
            jsonParametersHashMap.put("csdkrev", SCSLibraryInfo.getSharedInstance().getRevision());

            // set connection type
            jsonParametersHashMap.put("connection", (SCSNetworkInfo.getNetworkType() == SCSNetworkInfo.NetworkType.NETWORK_CONNECTION_TYPE_WIFI) ? "wifi" : "cell");

            // set data if present
            String radioAccessTechnology = SCSNetworkInfo.getRadioAccessTechnology();
            // "natech" is left out entirely when the radio technology is unknown, rather than sent
            // as null.
            if (radioAccessTechnology != null)
                jsonParametersHashMap.put("natech", radioAccessTechnology);

            // get identity information
            SCSIdentity identity = SVSConfiguration.getSharedInstance().getIdentity();

            // set the tracking parameter based on the limited tracking state of the identity.
            jsonParametersHashMap.put("tracking", !identity.isTrackingLimited());

            // No identifier is sent unless the identity allows it. "tracking" is still sent either
            // way.
            if (identity.canSendIDs()) {
                // set data if present
                String customId = identity.getCustomId();
                if (customId != null)
                    jsonParametersHashMap.put("uid", customId);

                String advertisingId = identity.getAdvertisingId();
                // The advertising id takes priority. The transient id is sent as "dntid" only when
                // no advertising id exists and the configuration enables it, so at most one of
                // "ifa" and "dntid" is present.
                if (advertisingId != null) {
                    jsonParametersHashMap.put("ifa", advertisingId);
                } else {
                    String transientId = identity.getTransientId();
                    if (transientId != null && SVSConfiguration.getSharedInstance().isTransientIdEnabled()) {
                        jsonParametersHashMap.put("dntid", transientId);
                    }
                }
            }

            // set location data
            Location location = SVSLocationManager.getSharedInstance().getLocation();
            // Both coordinates are sent together, or neither is.
            if (location != null) {
                jsonParametersHashMap.put("longitude", location.getLongitude());
                jsonParametersHashMap.put("latitude", location.getLatitude());
            }

            // Keys are sorted, so the same inputs always give the same body text.
            return SCSUtil.mapToSortedJSONObject(jsonParametersHashMap);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    public static String getBodyStringFromParameters(JSONObject parameters) {

        String bodyString;

        bodyString = parameters.toString();

        // encode jsonMessage
        try {
            // The whole JSON is URL-encoded into a single form field. For example, {"a":1} becomes
            // jsonMessage=%7B%22a%22%3A1%7D.
            bodyString = "jsonMessage=" + URLEncoder.encode(bodyString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the raw JSON is returned without the "jsonMessage=" prefix.
            e.printStackTrace();
        }

        return bodyString;
    }

}
