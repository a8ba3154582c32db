package com.smartadserver.android.library.util.logging;

import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.library.util.SASConfiguration;

/**
 * Logger of the Display SDK: logs under the "SASLibrary" tag the levels that {@link SASConfiguration} enables.
 */
public class SASLog extends SCSLog {

    // Unique shared instance
    private static SASLog sharedInstance;

    private SASLog() {
        // Private, so the only instance is the one getSharedInstance() creates on its first call.
        super("SASLibrary", SASConfiguration.getSharedInstance());
    }

    /**
     * @return the unique shared instance of the Display SDK logger
     */
    public static synchronized SASLog getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SASLog();
        }
        return sharedInstance;
    }
}
