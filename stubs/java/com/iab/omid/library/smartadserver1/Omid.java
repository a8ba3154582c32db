// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1;

import android.content.Context;

public final class Omid {

    private static boolean active;

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
