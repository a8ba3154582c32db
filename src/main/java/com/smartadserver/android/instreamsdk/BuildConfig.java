package com.smartadserver.android.instreamsdk;

public final class BuildConfig {
    /**
     * Library package name (all build types)
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.smartadserver.android.instreamsdk";

    /**
     * Library version number (all build types)
     */
    public static final String INSTREAM_VERSION_NAME = "7.19.1";

    /**
     * Build revision number
     */
    public static final String REVISION_NUMBER = "51ba7cf0";

    /**
     * Build type
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Debug build flag
     */
    public static final boolean DEBUG = false;
}
