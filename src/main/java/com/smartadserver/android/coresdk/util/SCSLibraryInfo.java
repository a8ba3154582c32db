package com.smartadserver.android.coresdk.util;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.BuildConfig;

/**
 * Information about the core library: its version and build revision.
 */
public class SCSLibraryInfo {

    // Unique shared instance
    private static SCSLibraryInfo sharedInstance;

    /**
     * @return the unique shared instance
     */
    @NonNull
    public static synchronized SCSLibraryInfo getSharedInstance() {
        // Created on the first call only; the method is synchronized so concurrent first calls
        // still get one and the same instance.
        if (sharedInstance == null) {
            sharedInstance = new SCSLibraryInfo();
        }
        return sharedInstance;
    }

    /**
     * Private so that getSharedInstance is the only way to get an instance.
     */
    private SCSLibraryInfo() {
    }

    /**
     * @return the version of the core library
     */
    @NonNull
    public String getVersion() {
        return BuildConfig.CORE_VERSION_NAME;
    }

    /**
     * @return the build revision of the core library
     */
    @NonNull
    public String getRevision() {
        return BuildConfig.REVISION_NUMBER;
    }
}
