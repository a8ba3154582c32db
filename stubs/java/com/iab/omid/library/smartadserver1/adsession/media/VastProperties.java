// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1.adsession.media;

public final class VastProperties {

    private final String description;

    private VastProperties(String description) {
        this.description = description;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay, Position position) {
        return new VastProperties("skipOffset=" + skipOffset + " autoPlay=" + isAutoPlay + " " + position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        return new VastProperties("autoPlay=" + isAutoPlay + " " + position);
    }

    @Override
    public String toString() {
        return description;
    }
}
