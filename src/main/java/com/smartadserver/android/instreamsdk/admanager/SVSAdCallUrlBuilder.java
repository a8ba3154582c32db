package com.smartadserver.android.instreamsdk.admanager;

import android.content.Context;
import android.view.ViewGroup;

import com.smartadserver.android.coresdk.util.SCSAppUtil;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.instreamsdk.SVSContentPlayerPlugin;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;
import com.smartadserver.android.instreamsdk.model.contentdata.SVSContentData;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Static builder of the URL of an ad call (the request for the VAST of an ad break). The ad call itself is a POST
 * whose body carries the common parameters (see {@link com.smartadserver.android.instreamsdk.network.SVSHttpPOSTHelper}).
 */
class SVSAdCallUrlBuilder {

    /**
     * Builds the ad call URL: {@code <base URL>/ac?} followed by the placement (siteid, pgname, fmtid, tgt),
     * the ad break (ab, ps instances, pb passbacks, oc, vaf, out, vcn, ssar), the content player (ctd, vpw, vph, and
     * the RTB performance parameters), the VPAID support, the RTB options, the content data and the additional GET
     * parameters of the remote configuration.
     *
     * @param context               the context
     * @param adPlacement           the placement of the ad manager
     * @param adPlayerConfiguration the ad player configuration
     * @param contentData           the content data, may be null
     * @param adRuleData            the ad rule data of the ad break
     * @param contentPlayerPlugin   the content player plugin
     * @return the ad call URL
     */
    static HttpUrl buildAdCallUrl(Context context, SVSAdPlacement adPlacement, SVSAdPlayerConfiguration adPlayerConfiguration,
                                  SVSContentData contentData, SVSAdRuleData adRuleData, SVSContentPlayerPlugin contentPlayerPlugin) {

        // LinkedHashMap keeps insertion order, so the query string follows the order below. A
        // later put on the same key replaces the value but keeps its first position.
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        SVSAdBreakType adBreakType = adRuleData.getType();

        // placement
        adPlacement.getParameters(parameters, adBreakType);

        // ad break
        parameters.put(SVSConstants.Request.VAF_PARAMETER, SVSConstants.Request.VAF_VALUE);
        parameters.put(SVSConstants.Request.OUTPUT_PARAMETER, SVSConstants.Request.OUTPUT_VALUE);
        parameters.put(SVSConstants.Request.ONE_CALL_PARAMETER, "1");
        parameters.put(SVSConstants.Request.AD_BREAK_PARAMETER, String.valueOf(adBreakType.getValue()));
        parameters.put(SVSConstants.Request.INSTANCES_PARAMETER, String.valueOf(adRuleData.getInstances()));
        // A negative count leaves pb out of the URL.
        int passbacks = adPlayerConfiguration.getPublisherOptions().getNumberOfPassbackAds();
        if (passbacks >= 0) {
            parameters.put(SVSConstants.Request.PASSBACK_PARAMETER, String.valueOf(passbacks));
        }
        boolean ssar = adPlayerConfiguration.getPublisherOptions().isEnableSSAR();
        // the SDK fires the no ad pixels itself (client side), or shares them with the server with SSAR
        parameters.put(SVSConstants.Request.NOAD_CLIENT_SIDE_PARAMETER, ssar ? SVSConstants.Request.NOAD_HYBRID_VALUE : SVSConstants.Request.NOAD_CLIENT_SIDE_VALUE);
        if (ssar) {
            parameters.put(SVSConstants.Request.ENABLE_SSAR, "1");
        }

        // content player
        long contentDuration = contentPlayerPlugin.getContentDuration();
        // in seconds when known, -1 for a live content
        parameters.put(SVSConstants.Request.CONTENT_DURATION, String.valueOf(contentDuration > 0 ? contentDuration / 1000 : contentDuration));
        ViewGroup container = contentPlayerPlugin.getContentPlayerContainer();
        // Without a container, vpw and vph are left out. Before layout, getWidth and getHeight
        // return 0, which is then sent.
        if (container != null) {
            parameters.put(SVSConstants.Request.CONTENT_PLAYER_WIDTH, String.valueOf(container.getWidth()));
            parameters.put(SVSConstants.Request.CONTENT_PLAYER_HEIGHT, String.valueOf(container.getHeight()));
        }
        SVSPixaUrlBuilder.addRTBPerfsParameters(parameters, contentPlayerPlugin);

        // VPAID support
        if (adPlayerConfiguration.getPublisherOptions().isEnableVPAID()) {
            parameters.put(SVSConstants.Request.VPAID_TYPE_PARAMETER, SVSConstants.Request.VPAID_TYPE_VALUE);
            parameters.put(SVSConstants.Request.VPAID_VERSION_PARAMETER, SVSConstants.Request.VPAID_VERSION_VALUE);
        }

        parameters.put(SVSConstants.Request.BUNDLE_ID_PARAMETER, SCSAppUtil.getSharedInstance(context).getPackageName());

        adPlayerConfiguration.getRTBOptions().getParameters(parameters);

        if (contentData != null) {
            contentData.getParameters(parameters);
        }

        // Added last, so a remote GET parameter overrides any parameter of the same name set
        // above.
        parameters.putAll(SVSConfiguration.getSharedInstance().getAdCallAdditionalParametersGET());

        // HttpUrl.get throws IllegalArgumentException if the base URL is not a valid http or https
        // URL.
        HttpUrl.Builder builder = HttpUrl.get(SVSConfiguration.getSharedInstance().getBaseUrl()).newBuilder()
                .addPathSegment(SCSConstants.Request.AD_REQUEST_PATH);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // addQueryParameter percent-encodes names and values, and a null value gives a
            // parameter without "=".
            builder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build();
    }
}
