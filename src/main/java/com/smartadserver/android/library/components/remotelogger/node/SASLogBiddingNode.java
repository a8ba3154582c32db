/*
 * Wraps a bid amount and its currency into a JSON object that the remote logger attaches under the
 * name bidding. The object is built once in the constructor, and getJSONObject returns that stored
 * result.
 */
package com.smartadserver.android.library.components.remotelogger.node;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.util.logging.SASLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to build a JSON node containing information about bidding revenue.
 */
public class SASLogBiddingNode extends SCSLogNode {


    //region Fields

    /**
     * The node to log.
     */
    private JSONObject jsonNode;

    //endregion


    //region Constructor

    public SASLogBiddingNode(double amount, String currency) {
        super();

        HashMap<String, Object> biddingNodeMap = new HashMap<>();

        biddingNodeMap.put("amount", amount);
        biddingNodeMap.put("currency", currency);

        JSONObject jsonData;
        try {
            jsonData = SCSUtil.mapToSortedJSONObject(biddingNodeMap);

            if (jsonData.length() > 0) {
                // Stays null when conversion fails or yields no keys, so getJSONObject can return
                // null and callers must handle that.
                this.jsonNode = jsonData;
            }
        } catch (JSONException e) {
            // A conversion error is only logged at debug level, and the constructor still
            // completes with no node set.
            SASLog.getSharedInstance().logDebug("SASLogBiddingNode", "Error while creating the SASLogBiddingNode");
        }
    }

    //endregion


    //region SCSLogNode implementation

    @Override
    public String getName() {
        return "bidding";
    }

    @Override
    public JSONObject getJSONObject() {
        return this.jsonNode;
    }

    //endregion

}
