package com.smartadserver.android.library.components.remotelogger;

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
import com.smartadserver.android.library.components.remotelogger.node.SASLogSmartNode;
import com.smartadserver.android.library.model.SASAdElementInfo;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.SASConstants;
import com.smartadserver.android.library.util.SASLibraryInfo;

import java.util.ArrayList;

/**
 * Class that can log remote messages using the Display Logs API.
 * This class must be used only when the SDK is initialized.
 * Uses the Smart module for extra fields specific to our log needs.
 * Uses the SDK module for the basic fields for Displau SDK.
 */
public class SASRemoteLogger extends SCSRemoteLogger {

    private static final String TAG = "SASRemoteLogger";

    /**
     * The shared instance.
     */
    private static SASRemoteLogger sharedInstance;


    //region Public types

    /**
     * Describes a certain type of Channel.
     */
    public enum ChannelType {
        /**
         * Each constant carries the integer written to the smart node as "channelType"; changing a
         * value changes what is sent.
         */
        NOAD(0),
        DIRECT(1),
        RTB(2),
        MEDIATION(3),
        BIDDING_WIN(4),
        UNKNOWN(-1);

        private int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the corresponding {@link ChannelType} for the value provided.
         * Defaults to UNKNOWN if the value does not match a {@link ChannelType}.
         * @param value The value to test.
         * @return The corresponding {@link ChannelType}, UNKNOWN if none matches.
         */
        public static ChannelType channelTypeForValue(int value) {

            // Maps a raw integer back to its channel; only 0 to 4 are known, so any other value,
            // including -1, yields UNKNOWN rather than failing.
            switch (value) {
                case 0:
                    return ChannelType.NOAD;
                case 1:
                    return ChannelType.DIRECT;
                case 2:
                    return ChannelType.RTB;
                case 3:
                    return ChannelType.MEDIATION;
                case 4:
                    return ChannelType.BIDDING_WIN;
                default:
                    return ChannelType.UNKNOWN;
            }
        }
    }

    //endregion


    //region Singleton

    /**
     * Gets a <code>SASRemoteLogger</code> singleton instance.
     *
     * @return The <code>SASRemoteLogger</code> instance.
     */
    synchronized public static SASRemoteLogger getSharedInstance() {
        // Lazily created under the class lock, so concurrent callers all receive the same
        // instance.
        if (sharedInstance == null) {
            sharedInstance = new SASRemoteLogger(SASLibraryInfo.getSharedInstance().getName());
        }

        return sharedInstance;
    }

    /**
     * Private constructor for singleton.
     * @param libraryName The name of the library where the logger is created (e.g. DisplaySDK)
     */
    private SASRemoteLogger(String libraryName) {
        // The intake endpoint is fixed here; every instance posts to the same URL with the library
        // name from SASLibraryInfo.
        super("https://http-intake.logs.datadoghq.eu/v1/input/YOUR_DATADOG_CLIENT_TOKEN?&service=sdk&ddtags=display&ddsource=displaysdk", libraryName);
    }

    //endregion


    //region Public methods

    /**
     * Logs the given remote log, adding the smart and SDK nodes built from the ad call context.
     */
    public void log(SCSRemoteLog newLog, SASAdPlacement adPlacement, SASFormatType expectedFormatType, SASAdElementInfo adInfo, ChannelType channelType, boolean inAppBidding, boolean refreshAdCall) {

        // Build smart node
        SCSLogNode smartNode = new SASLogSmartNode(adPlacement,
                SASConfiguration.getSharedInstance().getNetworkId(),
                channelType,
                inAppBidding,
                expectedFormatType,
                adInfo != null ? adInfo.getFormatType() : null,
                adInfo != null ? adInfo.getExtraParameters() : null,
                adInfo != null ? adInfo.getInsertionId() : null,
                SASConfiguration.getSharedInstance().getAdCallTimeout(),
                refreshAdCall);

        // Captures smart fields to override
        SCSTcfString.TcfVersion tcfVersion = SCSTcfString.TcfVersion.TCF_VERSION_UNKNOWN;
        // Defaults are used when no TCF string is set, so the SDK node is always built with
        // non-null string fields and a false validity flag.
        String tcfString = "";
        boolean hasTcfString = false;

        SCSCcpaString.CcpaVersion ccpaVersion = SCSCcpaString.CcpaVersion.CCPA_VERSION_UNKNOWN;
        String ccpaString = "";
        boolean hasCcpaString = false;

        SCSTcfString tcfStringObject = SASConfiguration.getSharedInstance().getIdentity().getTcfString();

        // The raw string and the version are forwarded even when isValid() is false; hasTcfString
        // alone tells the receiver whether it is usable.
        if (tcfStringObject != null) {
            tcfString = tcfStringObject.getTcfString();
            hasTcfString = tcfStringObject.isValid();
            tcfVersion = tcfStringObject.getVersion();
        }

        SCSCcpaString ccpaStringObject = SASConfiguration.getSharedInstance().getIdentity().getCcpaString();
        // Same rule as TCF: an invalid CCPA string is still sent, flagged by hasCcpaString.
        if (ccpaStringObject != null) {
            ccpaString = ccpaStringObject.getCcpaString();
            hasCcpaString = ccpaStringObject.isValid();
            ccpaVersion = ccpaStringObject.getVersion();
        }

        Context appContext = SCSUtil.getLastKnownApplicationContext();

        // Logging is not possible before the SDK has recorded an application context; the caller
        // gets an exception instead of a silently dropped log.
        if (appContext == null) {
            throw new IllegalStateException("Application context is null and was not initialized");
        }

        // Build SDK node
        SCSLogNode sdkNode = new SCSLogSDKNode("displaysdk",
                SASLibraryInfo.getSharedInstance().getVersion(),
                SASConstants.SDK_VERSION_ID,
                SASConfiguration.getSharedInstance().isUsingManualBaseUrl(),
                SCSLibraryInfo.getSharedInstance().getVersion(),
                SCSAppUtil.getSharedInstance(appContext).getAppName(),
                SCSAppUtil.getSharedInstance(appContext).getAppVersion(),
                SCSAppUtil.getSharedInstance(appContext).getPackageName(),
                Build.MODEL,
                Build.VERSION.RELEASE,
                SASConfiguration.getSharedInstance().getIdentity().getIdType(),
                SASConfiguration.getSharedInstance().getIdentity().isTrackingLimited(),
                tcfString,
                hasTcfString,
                tcfVersion,
                ccpaString,
                hasCcpaString,
                ccpaVersion,
                SCSNetworkInfo.getNetworkType().getValue(),
                SASConfiguration.getSharedInstance().isPrimarySdk() ? SCSLogSDKNode.SdkImplementationType.PRIMARY : SCSLogSDKNode.SdkImplementationType.SECONDARY);

        // Add both nodes
        ArrayList<SCSLogNode> extraNodes = new ArrayList<>();
        // Smart node goes first, then the SDK node; both are handed to the base logger alongside
        // the log itself.
        extraNodes.add(smartNode);
        extraNodes.add(sdkNode);

        super.log(newLog, extraNodes);
    }

    //endregion
}
