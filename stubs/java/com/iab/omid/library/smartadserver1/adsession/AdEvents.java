// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1.adsession;

import com.iab.omid.library.smartadserver1.adsession.media.VastProperties;

public final class AdEvents {

    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    /**
     * Allows several per session, unlike the OM SDK, which throws "AdEvents already exists for
     * AdSession".
     */
    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(session);
    }

    public void loaded() {
        session.record("loaded", true);
    }

    public void loaded(VastProperties vastProperties) {
        session.record("loaded " + vastProperties, true);
    }

    public void impressionOccurred() {
        session.record("impressionOccurred", true);
    }
}
