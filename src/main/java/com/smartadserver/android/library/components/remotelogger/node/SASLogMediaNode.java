/*
 * Builds the JSON object describing a rendered media file, which is reported under the name media.
 * The media type and container are stored as their integer codes alongside the URL, bitrate, size
 * and duration, and the lists of failing medias and passbacks are added when present. All the work
 * happens in the constructor; getJSONObject only returns the stored result.
 */
package com.smartadserver.android.library.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.util.logging.SASLog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to build a JSON node containing information about media detector
 */
public class SASLogMediaNode extends SCSLogNode {



    //region Fields

    /**
     * The node to log.
     */
    private JSONObject jsonNode;

    //endregion

    //region Constructor

    public SASLogMediaNode(MediaType mediaType, ContainerType containerType, String url, long bitrate, long width, long height, long duration, List<String> failingMedias, List<String> passbacks) {
        super();
        HashMap<String, Object> mediaNodeMap = new HashMap<>();

        // mediaType and containerType must be non-null, because their getValue calls would throw a
        // NullPointerException that nothing here catches.
        mediaNodeMap.put("type", mediaType.getValue());
        mediaNodeMap.put("container", containerType.getValue());
        mediaNodeMap.put("url", url);
        mediaNodeMap.put("bitrate", bitrate);
        mediaNodeMap.put("height", height);
        mediaNodeMap.put("width", width);
        mediaNodeMap.put("duration", duration);

        // A null or empty list leaves the key out entirely instead of writing an empty array; for
        // example, passbacks of size zero produce no passbacks key.
        if(failingMedias != null && failingMedias.size() > 0) {
            JSONArray failingJSONMedias = new JSONArray();
            for (String failingMedia : failingMedias) {
                failingJSONMedias.put(failingMedia);
            }
            mediaNodeMap.put("failingMedias", failingJSONMedias);
        }

        if(passbacks != null && passbacks.size() > 0) {
            JSONArray passbacksJSONMedia = new JSONArray();
            for (String passback : passbacks) {
                passbacksJSONMedia.put(passback);
            }
            mediaNodeMap.put("passbacks", passbacksJSONMedia);
        }

        JSONObject jsonData;
        try {
            jsonData = SCSUtil.mapToSortedJSONObject(mediaNodeMap);

            if (jsonData.length() > 0) {
                // Left null when the map cannot be converted or converts to an empty object.
                this.jsonNode = jsonData;
            }
        } catch (JSONException e) {
            SASLog.getSharedInstance().logDebug("SASLogMediaNode", "Error while creating the SASLogMediaNode");
        }

    }

    //endregion

    //region SCSLogNode implementation

    @Override
    public String getName() {
        return "media";
    }

    @Override
    public JSONObject getJSONObject() {
        return this.jsonNode;
    }

    /**
     * Describes the type of rendered request
     */
    public enum MediaType {
        /**
         * The integer codes, not the names, are what the node records under type: NATIVE writes 0
         * and VPAID writes 1.
         */
        NATIVE(0),
        VPAID(1);

        MediaType(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }
    /**
     * Container codes are written under container: NONE gives 0 and VAST gives 1.
     */
    public enum ContainerType {
        NONE(0),
        VAST(1);

        ContainerType(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }


    //endregion
}
