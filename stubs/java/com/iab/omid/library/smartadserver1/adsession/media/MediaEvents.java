// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1.adsession.media;

import com.iab.omid.library.smartadserver1.adsession.AdSession;

public final class MediaEvents {

    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new MediaEvents(session);
    }

    private void record(String call) {
        session.record(call, true);
    }

    /**
     * The OM SDK also rejects a player volume outside 0 to 1, here and in volumeChange. This stub
     * checks no volume; only a duration of zero or less throws.
     */
    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        record("start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        record("firstQuartile");
    }

    public void midpoint() {
        record("midpoint");
    }

    public void thirdQuartile() {
        record("thirdQuartile");
    }

    public void complete() {
        record("complete");
    }

    public void pause() {
        record("pause");
    }

    public void resume() {
        record("resume");
    }

    public void skipped() {
        record("skipped");
    }

    public void volumeChange(float volume) {
        record("volumeChange " + volume);
    }

    public void playerStateChange(PlayerState playerState) {
        record("playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        record("adUserInteraction " + interactionType);
    }
}
