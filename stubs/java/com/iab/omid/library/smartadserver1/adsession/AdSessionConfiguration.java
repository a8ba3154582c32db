// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1.adsession;

public final class AdSessionConfiguration {

    final CreativeType creativeType;

    private AdSessionConfiguration(CreativeType creativeType) {
        this.creativeType = creativeType;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner,
                                                                      Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        if (creativeType == null || impressionType == null || impressionOwner == null || impressionOwner == Owner.NONE || mediaEventsOwner == null) {
            throw new IllegalArgumentException("Invalid ad session configuration");
        }
        return new AdSessionConfiguration(creativeType);
    }
}
