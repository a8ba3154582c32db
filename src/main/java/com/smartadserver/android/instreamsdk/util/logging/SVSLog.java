package com.smartadserver.android.instreamsdk.util.logging;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConstants;

/**
 * Logger of the instream library: its messages are written when {@link SVSConfiguration} enables logging (errors always).
 */
public class SVSLog extends SCSLog {

    // Unique shared instance
    private static SVSLog sharedInstance;

    /**
     * @return the unique shared instance of the instream logger
     */
    @NonNull
    public static synchronized SVSLog getSharedInstance() {
        // Lazy creation under the class lock gives a single instance even with concurrent first
        // calls.
        if (sharedInstance == null) {
            sharedInstance = new SVSLog();
        }
        return sharedInstance;
    }

    private SVSLog() {
        // The library name and the shared configuration are handed to the core logger, which
        // checks whether logging is enabled.
        super(SVSConstants.VIDEO_SDK_NAME, SVSConfiguration.getSharedInstance());
    }
}
