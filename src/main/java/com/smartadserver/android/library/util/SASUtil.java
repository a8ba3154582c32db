package com.smartadserver.android.library.util;

import android.os.Handler;

import com.smartadserver.android.coresdk.util.SCSUtil;

/**
 * Utility methods of the Display SDK.
 */
public class SASUtil {

    /**
     * @return a handler to the main UI thread's looper
     */
    public static Handler getMainLooperHandler() {
        // Delegates to the core SDK, so the Display SDK keeps no handler of its own.
        return SCSUtil.getMainLooperHandler();
    }
}
