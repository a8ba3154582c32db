package com.smartadserver.android.instreamsdk.components.remotelogger;

import android.content.Context;
import android.os.Build;

import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLog;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogNode;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogSDKNode;
import com.smartadserver.android.coresdk.network.SCSNetworkInfo;
import com.smartadserver.android.coresdk.util.SCSAppUtil;
import com.smartadserver.android.coresdk.util.SCSLibraryInfo;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.ccpastring.SCSCcpaString;
import com.smartadserver.android.coresdk.util.tcfstring.SCSTcfString;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.components.remotelogger.node.SVSLogMediaNode;
import com.smartadserver.android.instreamsdk.components.remotelogger.node.SVSLogPlayerNode;
import com.smartadserver.android.instreamsdk.components.remotelogger.node.SVSLogPublisherOptionsNode;
import com.smartadserver.android.instreamsdk.components.remotelogger.node.SVSLogSmartNode;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConstants;
import com.smartadserver.android.instreamsdk.util.SVSLibraryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>SVSRemoteLogger</code> is used to send warning messages to a Datadog account to monitor possible issues related to the Instream SDK.
 * <code>SVSRemoteLogger</code> is a singleton.
 */
public class SVSRemoteLogger extends SCSRemoteLogger {
    public static final String TAG = "SVSRemoteLogger";

    /**
     * Lazily created and guarded by the synchronized getter.
     */
    private static SVSRemoteLogger sharedInstance;

    /**
     * Enum describing the channel type of the ad being logged.
     * The values are equivalent of the id returned by the ad server.
     */
    public enum ChannelType {

        /**
         * These ordinals must match the channel ids sent by the ad server.
         */
        NOAD(0),
        DIRECT(1),
        RTB(2),
        UNKNOWN(-1);

        private int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Get the {@link ChannelType} matching to the given value.
         *
         * @param value the channel type value to map corresponding {@link ChannelType} to.
         * @return the corresponding {@link ChannelType} or {@link ChannelType#UNKNOWN} if no corresponding channel type value can be found.
         */
        public static ChannelType channelTypeForValue(int value) {
            // Any id the server adds in future maps to UNKNOWN and does not throw.
            switch (value) {
                case 0:
                    return NOAD;
                case 1:
                    return DIRECT;
                case 2:
                    return RTB;
                default:
                    return UNKNOWN;
            }
        }
    }

    public static synchronized SVSRemoteLogger getSharedInstance() {

        if (sharedInstance == null) {
            // The library name is used as the log origin for every entry.
            sharedInstance = new SVSRemoteLogger(SVSLibraryInfo.getSharedInstance().getName());
        }

        return sharedInstance;
    }

    private SVSRemoteLogger(String origin) {
        super("https://browser-http-intake.logs.datadoghq.eu/v1/input/DATADOG_CLIENT_TOKEN?" +
                "&service=sdk" +
                "&ddtags=instream" +
                "&ddsource=instreamsdk", origin);
    }

    /**
     * Logs a message to your Datadog account.
     *
     * @param logCode               the {@link SCSRemoteLog} to send.
     * @param adPlacement           the <code>SVSAdPlacement</code> associated to the code that has logged the message.
     * @param channelType           the channel type of the ad involved.
     * @param adBreakType           the type of ad break involved.
     * @param adPlayerConfig        the ad player configuration.
     * @param adRule                the ad rules used for the ad.
     * @param ad                    the ad being played.
     * @param playerContainerWidth  the player container width.
     * @param playerContainerHeight the player container height.
     * @param playerName            the player name, or <code>null</code> if not available.
     */
    public void log(SCSRemoteLog logCode, SVSAdPlacement adPlacement, ChannelType channelType, SVSAdBreakType adBreakType, SVSAdPlayerConfiguration adPlayerConfig,
                    SVSAdRule adRule, SVSAdObject ad, float playerContainerWidth, float playerContainerHeight, String playerName, double contentDuration, double playheadPosition) {

        List<SCSLogNode> nodes = new ArrayList<>();

        // The extension is read only from a non-null ad. Otherwise null is passed on.
        SVSLogSmartNode svsLogSmartNode = new SVSLogSmartNode(adPlacement, SVSConfiguration.getSharedInstance().getNetworkId(), channelType, adBreakType,
                ad != null ? ad.getExtension() : null);

        nodes.add(svsLogSmartNode);
        nodes.add(new SVSLogPlayerNode(
                playerName,
                playerContainerWidth,
                playerContainerHeight,
                contentDuration,
                playheadPosition));

        // The publisher options and media nodes are included only when their source objects exist.
        if (adPlayerConfig != null) {
            nodes.add(new SVSLogPublisherOptionsNode(adPlayerConfig.getPublisherOptions()));
        }
        if (ad != null) {
            nodes.add(new SVSLogMediaNode(ad.getVideoMedia()));
        }

        // These defaults (an empty string, not valid, unknown version) are logged when no TCF
        // consent string is set.
        String tcfStringValue = "";
        boolean tcfStringIsValid = false;
        SCSTcfString.TcfVersion tcfStringVersion = SCSTcfString.TcfVersion.TCF_VERSION_UNKNOWN;
        SCSTcfString tcfString = SVSConfiguration.getSharedInstance().getIdentity().getTcfString();
        if (tcfString != null) {
            tcfStringValue = tcfString.getTcfString();
            tcfStringIsValid = tcfString.isValid();
            tcfStringVersion = tcfString.getVersion();
        }

        // The same defaults are used when no CCPA string is set.
        String ccpaStringValue = "";
        boolean ccpaStringIsValid = false;
        SCSCcpaString.CcpaVersion ccpaStringVersion = SCSCcpaString.CcpaVersion.CCPA_VERSION_UNKNOWN;
        SCSCcpaString ccpaString = SVSConfiguration.getSharedInstance().getIdentity().getCcpaString();
        if (ccpaString != null) {
            ccpaStringValue = ccpaString.getCcpaString();
            ccpaStringIsValid = ccpaString.isValid();
            ccpaStringVersion = ccpaString.getVersion();
        }

        Context context = SCSUtil.getLastKnownApplicationContext();
        // This method throws, instead of skipping the log, when no application context has been
        // recorded yet. Callers on paths where the context may not be initialized must handle the
        // exception.
        if (context == null) {
            throw new IllegalStateException("Application context is null and was not initialized.");
        }

        // Nodes are sent in insertion order: smart, player, the optional publisher options and
        // media nodes, then the SDK node last.
        nodes.add(new SCSLogSDKNode(
                "instreamsdk",
                SVSLibraryInfo.getSharedInstance().getVersion(),
                SVSConstants.SDK_VERSION_ID,
                SVSConfiguration.getSharedInstance().isUsingManualBaseUrl(),
                SCSLibraryInfo.getSharedInstance().getVersion(),
                SCSAppUtil.getSharedInstance(context).getAppName(),
                SCSAppUtil.getSharedInstance(context).getAppVersion(),
                SCSAppUtil.getSharedInstance(context).getPackageName(),
                Build.MODEL,
                Build.VERSION.RELEASE,
                SVSConfiguration.getSharedInstance().getIdentity().getIdType(),
                SVSConfiguration.getSharedInstance().getIdentity().isTrackingLimited(),
                tcfStringValue,
                tcfStringIsValid,
                tcfStringVersion,
                ccpaStringValue,
                ccpaStringIsValid,
                ccpaStringVersion,
                SCSNetworkInfo.getNetworkType().getValue(),
                SCSLogSDKNode.SdkImplementationType.PRIMARY
        ));

        // Delivery is delegated to the parent class together with the assembled nodes.
        super.log(logCode, nodes);
    }
}
