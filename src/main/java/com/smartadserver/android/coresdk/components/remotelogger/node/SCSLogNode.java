package com.smartadserver.android.coresdk.components.remotelogger.node;

import org.json.JSONObject;

/**
 * A node of a remote log: a JSON object sent under its name.
 */
public abstract class SCSLogNode {

    /**
     * @return the JSON of the node, or null if it could not be built
     */
    public abstract JSONObject getJSONObject();

    /**
     * @return the key of the node in the log
     */
    public abstract String getName();
}
