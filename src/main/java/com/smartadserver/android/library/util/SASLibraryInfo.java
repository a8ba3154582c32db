/*
 * Provides one lazily created shared instance that reports the SDK's identity: its names come from
 * SASConstants, and its version, revision and built-in debug flag are fixed values.
 */
package com.smartadserver.android.library.util;

public class SASLibraryInfo {

    private static SASLibraryInfo sharedInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static SASLibraryInfo getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SASLibraryInfo();
        }

        return sharedInstance;
    }

    public String getMarketingName() {
        return SASConstants.SDK_MARKETING_NAME;
    }

    public String getName() {
        return SASConstants.SDK_NAME;
    }

    public String getVersion() {
        return "7.19.1";
    }

    public String getRevision() {
        return "035200e0";
    }

    public boolean isBuiltInDebug() {
        return false;
    }
}
