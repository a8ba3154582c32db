package com.smartadserver.android.coresdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Utility class for getting information about an application.
 *
 */
public class SCSAppUtil implements SCSAppUtilInterface {

    // Properties

    /**
     * Unique shared instance
     */
    private static SCSAppUtil sharedInstance;

    /**
     * The current app's package name
     */
    private String packageName;

    /**
     * The current app's name
     */
    private String appName;

    /**
     * The current app's version
     */
    private String appVersion;


    /**
     * @return  The unique shared instance for this class
     */
    public static synchronized SCSAppUtil getSharedInstance(Context context) {
        // The first call's context fixes all three values for the process lifetime; later calls
        // ignore their context argument.
        if (sharedInstance==null) {
            sharedInstance = new SCSAppUtil(context);
        }

        return sharedInstance;
    }


    /**
     * Private constructor for creating an instance using the given context
     * @param context   a context instance
     */
    private SCSAppUtil(Context context) {
        // initialize the useful properties
        packageName = context.getApplicationContext().getPackageName();

        // A missing package entry leaves the name as "(unknown)" instead of failing construction,
        // so getters never see an unset field.
        try {
            PackageManager pm = context.getPackageManager();
            appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            appName = "(unknown)";
        }

        // Version lookup is separate from the label lookup so one failing does not discard the
        // other; versionName itself may still be null.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "(unknown)";
        }
    }

    // region SCSAppUtilInterface

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    // endregion

}
