// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1.adsession;

public enum CreativeType {
    /**
     * The OM SDK also has DEFINED_BY_JAVASCRIPT and AUDIO.
     */
    HTML_DISPLAY, NATIVE_DISPLAY, VIDEO
}
