package com.smartadserver.android.instreamsdk.admanager;

import android.view.ViewGroup;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.vast.SCSVastAd;
import com.smartadserver.android.coresdk.vast.SCSVastAdExtension;
import com.smartadserver.android.instreamsdk.SVSContentPlayerPlugin;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.model.contentdata.SVSContentData;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSLibraryInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Static builders for the no-ad and diffx tracking pixel URLs.
 */
class SVSPixaUrlBuilder {

    private final static String SCREEN_TECHNOLOGY = "android";

    private static final String TGT_PARAM_KEY = "tgt";
    private static final String VPP_PARAM_KEY = "vpp";
    private static final String AD_BREAK_PARAM_KEY = "$ab";
    private static final String AD_POSITION_KEY = "abpos";
    private static final String TIMESTAMP_PARAM_KEY = "ts";
    private static final String SAS_TIMESTAMP_PARAM_KEY = "sasTimestamp";
    private static final String REVISION_PARAM_KEY = "revision";
    private static final String RANDOM_PARAM_KEY = "rnd";
    private static final String VAST_SESSION_ID_PARAM_KEY = "sid";
    private static final String INSERTION_ID_PARAM_KEY = "iid";
    private static final String RTB_ON_PARAM_KEY = "rtb";
    private static final String RTB_AUCTION_ID_PARAM_KEY = "rtbbid";
    private static final String RTB_IMPRESSION_HASH_PARAM_KEY = "rtbh";
    private static final String RTB_ENVIRONMENT_TYPE_PARAM_KEY = "rtbet";
    private static final String RTB_BID_LOG_TIME_PARAM_KEY = "rtblt";
    private static final String RTB_PUBLISHER_ID_PARAM_KEY = "rtbnid";

    /**
     * Returns a GET url for sending a NoAdPixel.
     *
     * NoAdPixel URL contain ad placement info and a target. The general purpose is to use this URL to send a pixel when no ad is filled.
     *
     * @param adPlacement              site / page / formatId / customtages
     * @param adPosition               (absolute position)
     * @param contentMetadata          the content data (may be null)
     * @param adRuleData               the ad rule data used for the ad call (provides ad type)
     * @param contentPlayerPlugin The video player plugin (provides video size and duration among other things)
     * @return The generated NoAd Pixel URL
     */
    public static String buildNoAdPixelUrl(SVSAdPlacement adPlacement, int adPosition, SVSContentData contentMetadata, SVSAdRuleData adRuleData, SVSContentPlayerPlugin contentPlayerPlugin) {

        // build url base
        String instreamURL = SVSConfiguration.getSharedInstance().getBaseUrl().concat("/noad?");

        // Get standard params
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

        // fill parameters that are specific to NoAd call
        fillGETParametersMapForNoAd(parameters, adPlacement, adPosition, contentMetadata, adRuleData, contentPlayerPlugin);

        // add rtb perfs parameters
        addRTBPerfsParameters(parameters, contentPlayerPlugin);

        instreamURL += buildQueryString(parameters);

        return instreamURL;
    }

    //! ------- Build DIFFX Pixel URL -------

    /**
     * Builds and returns a URL string for an ad call wrapper pixel.
     *
     * @param vastAd   the VastAd for which the wrapper pixel must fire
     * @param adPlacement              site / page / formatId / customtages
     * @param contentMetadata          the content data (may be null)
     * @param adRuleData               the ad rule data used for the ad call (provides ad type)
     * @param contentPlayerPlugin The video player plugin (provides video size and duration among other things)
     * @return The generated wrapper pixel URL
     */
    public static String buildWrapperPixelUrl(SCSVastAd vastAd, SVSAdPlacement adPlacement, SVSContentData contentMetadata, SVSAdRuleData adRuleData, SVSContentPlayerPlugin contentPlayerPlugin) {
        return buildPixalUrl("wrapper", vastAd, adPlacement, contentMetadata, adRuleData, contentPlayerPlugin);
    }

    /**
     * Returns a GET url for sending a VNoAdPixel.
     *
     * @param vastAd   the VastAd for which the pixel must fire
     * @param adPlacement              site / page / formatId / customtages
     * @param contentMetadata          the content data (may be null)
     * @param adRuleData               the ad rule data used for the ad call (provides ad type)
     * @param contentPlayerPlugin The video player plugin (provides video size and duration among other things)
     * @return The generated VNoAdPixel URL
     */
    public static String buildVNoadPixelUrl(SCSVastAd vastAd, SVSAdPlacement adPlacement, SVSContentData contentMetadata, SVSAdRuleData adRuleData, SVSContentPlayerPlugin contentPlayerPlugin) {
        return buildPixalUrl("vnoad",vastAd, adPlacement, contentMetadata, adRuleData, contentPlayerPlugin);
    }

    /**
     * Appends RTB optimization params to the given parameters
     *
     * @param parameters parameters HashMap (will be changed by the method)
     * @param contentPlayerPlugin the content player plugin (useful for detecting the content player)
     */
    static void addRTBPerfsParameters(HashMap<String, String> parameters, SVSContentPlayerPlugin contentPlayerPlugin) {
        // version indicator
        parameters.put("vit","1");

        // video context type
        String vcxType;
        // Fire TV is checked only inside the television branch, so it always counts as a
        // television.
        if(SCSUtil.isTelevision()) {
            if(SCSUtil.isAmazonFireTV()) {
                vcxType = "7"; // OTT Amazon
            } else {
                vcxType = "6"; // other TV
            }
        } else {
            vcxType = "4"; // mobile app
        }
        parameters.put("vct", vcxType);

        // video context version
        String versionNumber = SVSLibraryInfo.getSharedInstance().getVersion();
        parameters.put("vrn",versionNumber);

        // video context param (video player type)
        String vcpValue = null;
        // Matched on the simple class name, so a subclass or a renamed plugin gets no vcp value.
        String playerClassName = contentPlayerPlugin.getClass().getSimpleName();
        switch (playerClassName) {
            case "SVSJWPlayerPlugin":
                vcpValue = "9"; // JW Player
                break;
            case "SVSOoyalaPlayerPlugin":
                vcpValue = "10"; // Ooyala
                break;
            case "SVSBrightcovePlayerPlugin":
                vcpValue = "11"; // Brightcove
                break;
            case "SVSExoPlayerPlugin":
                vcpValue = "14"; // ExoPlayer
                break;
            case "SVSVideoViewPlugin":
                vcpValue = "13"; // VideoView
                break;
            default:
                break;
        }
        // Unknown players leave vcp out of the query entirely.
        if (vcpValue != null) {
            parameters.put("vcp", vcpValue);
        }
    }

    /**
     * Returns a GET url for sending a VNoAdPixel or a wrapper pixel.
     *
     * @param type of the generated pixel (can be vnoad or wrapper)
     * @param vastAd   the VastAd for which the pixel must fire
     * @param adPlacement              site / page / formatId / customtages
     * @param contentMetadata          the content data (may be null)
     * @param adRuleData               the ad rule data used for the ad call (provides ad type)
     * @param contentPlayerPlugin The video player plugin (provides video size and duration among other things)
     * @return The generated NoAd or wrapper URL
     */
    private static String buildPixalUrl(String type, SCSVastAd vastAd, SVSAdPlacement adPlacement, SVSContentData contentMetadata, SVSAdRuleData adRuleData, SVSContentPlayerPlugin contentPlayerPlugin) {

        String instreamURL = SVSConfiguration.getSharedInstance().getBaseUrl().concat("/diffx/track/action?");

        // LinkedHashMap keeps insertion order, so parameters appear in the order first put;
        // putting an existing key again keeps its original position.
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

        // vast session id
        String vastSessionId = "";
        SCSVastAdExtension vastAdExtension = vastAd.getVastExtension();

        if(vastAdExtension != null) {
            vastSessionId = vastAdExtension.getSessionId() + "";

            parameters.put(INSERTION_ID_PARAM_KEY, vastAdExtension.getInsertionId() + "");

            String rtb_auction_id = vastAdExtension.getRtbAuctionId();
            String rtb_envirment_type = vastAdExtension.getRtbEnvironmentType();
            String rtb_bid_log_time = vastAdExtension.getRtbBidLogTimeTicks();
            String rtb_publisher_id = vastAdExtension.getRtbPublisherId();
            String rtb_impression_hash = vastAdExtension.getRtbImpressionHash();

            // RTB parameters are added only when all five values are non-null and non-empty.
            if (rtb_auction_id != null && rtb_auction_id.length() > 0
                    && rtb_envirment_type != null && rtb_envirment_type.length() > 0
                    && rtb_bid_log_time != null && rtb_bid_log_time.length() > 0
                    && rtb_publisher_id != null && rtb_publisher_id.length() > 0
                    && rtb_impression_hash != null && rtb_impression_hash.length() > 0) {

                parameters.put(RTB_ON_PARAM_KEY, "1");
                parameters.put(RTB_AUCTION_ID_PARAM_KEY, rtb_auction_id);
                parameters.put(RTB_ENVIRONMENT_TYPE_PARAM_KEY, rtb_envirment_type);
                parameters.put(RTB_BID_LOG_TIME_PARAM_KEY, rtb_bid_log_time);
                parameters.put(RTB_PUBLISHER_ID_PARAM_KEY, rtb_publisher_id);
                parameters.put(RTB_IMPRESSION_HASH_PARAM_KEY, rtb_impression_hash);
            }
        }

        // Always sent; it is empty when the ad has no extension.
        parameters.put(VAST_SESSION_ID_PARAM_KEY, vastSessionId);

        // get placement params, without site id and target
        adPlacement.getParameters(parameters, adRuleData.getType());
        // The placement fills in siteid and tgt, which are then removed because this pixel does
        // not send them.
        parameters.remove("siteid");
        parameters.remove("tgt");

        // ad break type value
        int abValue = adRuleData.getType().getValue();

        // select custom parameters
        parameters.put("cid", "");
        // key is "wrapper" or "vnoad", depending on the caller.
        parameters.put("key",type);
        parameters.put("num1", "0");
        parameters.put("num3", abValue+"");

        // add the ad break type
        parameters.put("ab", abValue+"");

        // content duration values
        long contentDuration = contentPlayerPlugin.getContentDuration();
        // Positive durations are sent in whole seconds, and other values are passed as they are.
        // Example: 125400 ms gives 125, and -1 stays -1.
        parameters.put("ctd",(int)((contentDuration > 0) ? contentDuration / 1000 : contentDuration)+"");

        // add contentURL and metadata(keywords, etc) to the GET Parameters
        if(contentMetadata != null) {
            // Content metadata may overwrite keys that were already put.
            contentMetadata.getParameters(parameters);
        }

        // add rtb perfs parameters
        addRTBPerfsParameters(parameters, contentPlayerPlugin);

        // player view size values
        ViewGroup playerViewGroup = contentPlayerPlugin.getContentPlayerContainer();

        // Width and height are sent only when a container exists; they are 0 if it has not been
        // laid out yet.
        if(playerViewGroup != null) {
            parameters.put("vpw", "" + playerViewGroup.getWidth());
            parameters.put("vph", "" + playerViewGroup.getHeight());
        }


        // timestamp (used for tracking purpose)
        long timestamp = System.currentTimeMillis();
        // The same timestamp is sent under two keys.
        parameters.put(TIMESTAMP_PARAM_KEY, ""+timestamp);
        parameters.put(SAS_TIMESTAMP_PARAM_KEY, ""+timestamp);

        // add the parameters dico as a GET query string and return the URL
        instreamURL += buildQueryString(parameters);

        return instreamURL;
    }

    static void fillGETParametersMapForNoAd(HashMap<String, String> parameters, SVSAdPlacement adPlacement, int adPosition, SVSContentData contentMetadata, SVSAdRuleData adRuleData, SVSContentPlayerPlugin contentPlayerPlugin) {
        // start to fill from the adPlacement
        adPlacement.getParameters(parameters, adRuleData.getType());

        // ad break type, except for overlays
        if (adRuleData.getType() != SVSAdBreakType.OVERLAY) {
            // ab is left out for overlays, but the tgt value still carries the $ab type.
            parameters.put("ab",""+adRuleData.getType().getValue());
        }

        // video context params
        long contentDuration = contentPlayerPlugin.getContentDuration();
        parameters.put("ctd",(int)((contentDuration > 0) ? contentDuration / 1000 : contentDuration)+"");
        if(contentMetadata != null) {
            contentMetadata.getParameters(parameters);
        }

        // target
        String svp =  "vpp=" + SCREEN_TECHNOLOGY
                + ";" + REVISION_PARAM_KEY + "=" + SVSLibraryInfo.getSharedInstance().getRevision() + ";"
                + AD_BREAK_PARAM_KEY + "=" + adRuleData.getType().getValue();
        // Format: vpp=android;revision=<revision>;$ab=<ad break type value>.
        parameters.put(TGT_PARAM_KEY,svp);

        // player view size values
        ViewGroup playerViewGroup = contentPlayerPlugin.getContentPlayerContainer();
        if(playerViewGroup != null) {
            parameters.put("vpw", "" + playerViewGroup.getWidth());
            parameters.put("vph", "" + playerViewGroup.getHeight());
        }

        parameters.put(AD_POSITION_KEY, ""+adPosition);
        // timestamp
        long timestamp = System.currentTimeMillis();
        parameters.put("tmstp",""+timestamp);
        // A random value in [0, Integer.MAX_VALUE).
        parameters.put(RANDOM_PARAM_KEY,""+new Random().nextInt(Integer.MAX_VALUE));
    }

//! ------- URL Filling utils -------

    private static String buildQueryString(Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // An entry with a null value is dropped along with its key; an empty value is still
            // sent as "key=".
            if (value != null) {
                if (queryString.length() != 0) {
                    queryString.append("&");
                }
                // Keys and values are appended exactly as stored, so any escaping must be done
                // before they are put in the map.
                queryString.append(key).append("=").append(value);
            }
        }
        return queryString.toString();
    }
}
