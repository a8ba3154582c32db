package com.smartadserver.android.instreamsdk.util;

/**
 * Provides Smart-Instream-SDK information, like version, revision, built-in logging status, etc.
 */
public class SVSLibraryInfo {

    private static SVSLibraryInfo sharedInstance;

    public static synchronized SVSLibraryInfo getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SVSLibraryInfo();
        }

        return sharedInstance;
    }

    /**
     * @return Smart-Instream-SDK is being compiled in debug mode.
     */
    public boolean isBuiltInDebug() {
        // Always false in this build.
        return false;
    }



    /**
     * @return Smart-Instream-SDK version.
     */
    public String getVersion() {
        // Fixed version string, logged at configuration load and passed to Open Measurement.
        return "7.19.1";
    }

    /**
     * @return Smart-Instream-SDK revision ID (hexadecimal hash from source control management repository)
     */
    public String getRevision() {
        // Fixed revision string shown in the startup log.
        return "51ba7cf0";
    }

    /**
     * @return Smart-Instream-SDK human-readable SDK name.
     */
    public String getMarketingName() {
        return SVSConstants.VIDEO_SDK_MARKETING_NAME;
    }

    /**
     * @return Smart-Instream-SDK technical SDK name.
     */
    public String getName() {
        return SVSConstants.VIDEO_SDK_NAME;
    }
}
