package com.smartadserver.android.coresdk.components.remotelogger;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.vast.SCSVastConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the remote logger: JSON form of the logs, VAST error logs.
 */
public class SCSRemoteLogUtils {

    /**
     * Builds the JSON of a log: its own fields, its nodes and the extra nodes, each node under its name.
     *
     * @param remoteLog    the log
     * @param extraLogInfo (optional) more nodes to add
     * @return the JSON, or null if it could not be built
     */
    @Nullable
    public static JSONObject generateJSONObject(@Nullable SCSRemoteLog remoteLog, @Nullable List<SCSLogNode> extraLogInfo) {
        // With no log the result is null and the extra nodes are dropped.
        JSONObject json = generateJSONObject(remoteLog);
        try {
            if (json != null && extraLogInfo != null) {
                // Extra nodes are added after the log's own nodes, so one with the same name
                // replaces that node.
                addNodes(json, extraLogInfo);
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * Builds the JSON of a log and adds the given keys to it.
     *
     * @param remoteLog the log
     * @param moreInfos keys and values to add
     * @return the JSON, or null if it could not be built
     */
    @Nullable
    public static JSONObject generateJSONObject(@Nullable SCSRemoteLog remoteLog, @Nullable JSONObject moreInfos) {
        JSONObject json = generateJSONObject(remoteLog);
        try {
            if (json != null && moreInfos != null) {
                for (Iterator<String> keys = moreInfos.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A key given here overwrites the log's own field of the same name.
                    json.put(key, moreInfos.get(key));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    @Nullable
    private static JSONObject generateJSONObject(@Nullable SCSRemoteLog remoteLog) {
        if (remoteLog == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(SCSConstants.RemoteLogging.KEY_TIMESTAMP, remoteLog.timestamp);
            json.put(SCSConstants.RemoteLogging.KEY_MESSAGE, remoteLog.eventName);
            json.put(SCSConstants.RemoteLogging.KEY_LOG_CATEGORY, remoteLog.category);
            // Locale.US keeps the lowercase form stable whatever the device locale: INFO always
            // becomes "info".
            json.put(SCSConstants.RemoteLogging.KEY_LOG_LEVEL, remoteLog.level.name().toLowerCase(Locale.US));
            json.put(SCSConstants.RemoteLogging.KEY_LOG_SAMPLING_RATE, remoteLog.samplingRate);
            // putOpt leaves the key out when there is no event type.
            json.putOpt(SCSConstants.RemoteLogging.KEY_LOG_TYPE, remoteLog.eventType);
            // the description is the URL of the ad server concerned: its host, and whether it is called over TLS
            if (remoteLog.description != null) {
                Uri uri = Uri.parse(remoteLog.description);
                // A description with no host, such as one without a scheme, is sent whole as the
                // host.
                json.put(SCSConstants.RemoteLogging.KEY_LOG_HOST, uri.getHost() != null ? uri.getHost() : remoteLog.description);
                // Only an "https" scheme counts as secured, in any case; no scheme gives false.
                json.put(SCSConstants.RemoteLogging.KEY_LOG_SECURED, "https".equalsIgnoreCase(uri.getScheme()));
            }
            if (remoteLog.errorType != null) {
                // A node named like this error object, added just below, replaces it.
                json.put(SCSConstants.RemoteLogging.JSON_KEY_ROOT_ERROR, new JSONObject().put(SCSConstants.RemoteLogging.KEY_LOG_TYPE, remoteLog.errorType));
            }
            if (remoteLog.nodes != null) {
                addNodes(json, remoteLog.nodes);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    private static void addNodes(@NonNull JSONObject json, @NonNull List<SCSLogNode> nodes) throws JSONException {
        for (SCSLogNode node : nodes) {
            // a node whose JSON could not be built is left out
            if (node != null && node.getJSONObject() != null) {
                json.put(node.getName(), node.getJSONObject());
            }
        }
    }

    /**
     * Logs a VAST error on the given logger, with its VAST code and technical code.
     *
     * @param logger   the logger, nothing is logged if null
     * @param vastError the error
     * @param message  (optional) the message of the log
     * @param vastXml  (optional) the VAST response concerned
     */
    public static void logVastError(@Nullable SCSVastErrorRemoteLogger logger, @NonNull SCSVastConstants.VastError vastError,
                                    @Nullable String message, @Nullable String vastXml) {
        if (logger != null) {
            logger.logError(message, null, vastError.getVastErrorCode(), vastError.getTechnicalErrorCode(), vastXml, null);
        }
    }
}
