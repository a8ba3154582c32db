package com.smartadserver.android.coresdk.util;

/**
 * Interface used for getting information about an application.
 */
public interface SCSAppUtilInterface {

    /**
     * @return the current app's name
     */
    public String getAppName();

    /**
     * @return the current app's version
     */
    public String getAppVersion();

    /**
     * @return the current app's package name
     */
    public String getPackageName();


}
