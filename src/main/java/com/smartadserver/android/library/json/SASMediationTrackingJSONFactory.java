package com.smartadserver.android.library.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to create specific SAS JSON Object for Mediation Tracking purposes.
 */
public class SASMediationTrackingJSONFactory {


    /** JSON keys used for Smart encoding scheme */
    private static String MEDIATION_KEY = "mediation";
    private static String INSERTION_ID_KEY = "insertionId";
    private static String RESP_TIME_IN_MSECS_KEY = "respTimeInMsecs";
    private static String STATUS_KEY = "status";
    private static String POSITION_KEY = "position";
    private static String SDK_KEY = "sdk";
    private static String SDK_NAME_KEY = "name";

    private static String SAS_KEY = "sas";
    private static String SAS_SDK_VERSION_KEY = "sdkversion";



    /**
     * Plain holder for one mediation attempt. Its package-private fields are read directly by
     * createTrackingJSON, which writes one JSON entry per item.
     */
    public static class MediationLogItem {
        int insertionId;
        long responseTime;
        String status;
        int positionInWaterFall;
        String SDKName;

        public MediationLogItem(int insertionId, long responseTime, String status, int positionInWaterFall, String SDKName) {
            this.insertionId = insertionId;
            this.responseTime = responseTime;
            this.status = status;
            this.positionInWaterFall = positionInWaterFall;
            this.SDKName = SDKName;
        }

    }

    /**
     * Method to build the mediation tracking JSONObject.
     *
     * @param inventoryId the inventory id of the ad call
     * @param adCallDate the date for which mediation was done (unix time)
     * @param mediationLogItems the list of logs for all mediation done.
     * @param SASSdkVersion SAS SDK version
     * @param networkId the network id
     * @return The tracking JSONObject, or an empty JSONObject if it could not be built
     */
    public static JSONObject createTrackingJSON(long inventoryId, long adCallDate, List<MediationLogItem> mediationLogItems, int SASSdkVersion, int networkId) {

        JSONObject trackingJSONObject = new JSONObject();

        try {
            trackingJSONObject.put("inventoryId", inventoryId);
            trackingJSONObject.put("adCallDate", adCallDate);

            JSONArray mediationLogsJSONArray = new JSONArray();
            // Array order follows the list's iteration order. An empty list still yields an empty
            // "mediation" array. A null list throws NullPointerException, which the JSONException
            // handler does not catch.
            for (MediationLogItem mediationLogItem : mediationLogItems) {
                JSONObject mediationLogItemJSONObject = new JSONObject();
                mediationLogItemJSONObject.put(INSERTION_ID_KEY, mediationLogItem.insertionId);
                mediationLogItemJSONObject.put(RESP_TIME_IN_MSECS_KEY, mediationLogItem.responseTime);
                // JSONObject.put with a null value removes the key, so a null status leaves
                // "status" out of this entry.
                mediationLogItemJSONObject.put(STATUS_KEY, mediationLogItem.status);
                mediationLogItemJSONObject.put(POSITION_KEY, mediationLogItem.positionInWaterFall);


                JSONObject sdkJSONObject = new JSONObject();
                // A null SDK name likewise leaves an empty "sdk" object.
                sdkJSONObject.put(SDK_NAME_KEY, mediationLogItem.SDKName);
                mediationLogItemJSONObject.put(SDK_KEY, sdkJSONObject);

                mediationLogsJSONArray.put(mediationLogItemJSONObject);
            }

            // The "mediation" array is always written, even when empty.
            trackingJSONObject.put(MEDIATION_KEY, mediationLogsJSONArray);


            JSONObject sasJSONObject = new JSONObject();
            sasJSONObject.put(SAS_SDK_VERSION_KEY, SASSdkVersion);
            sasJSONObject.put("networkId", networkId);

            trackingJSONObject.put(SAS_KEY, sasJSONObject);


        } catch (JSONException e) {
            e.printStackTrace();

            // Callers get a fresh empty object rather than the partly filled one, so a half-built
            // payload is never returned.
            return new JSONObject();
        }

        return trackingJSONObject;
    }
}
