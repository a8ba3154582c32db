package com.smartadserver.android.instreamsdk.model.adplayerconfig;

/**
 * Playback methods of the ad player, sent to RTB buyers (1 autoplay with sound, 2 autoplay muted, 3 click to play).
 */
public enum SVSAdPlayerConfigurationPlaybackMethod {
    /**
     * UNDEFINED carries -1, which is outside the codes 1 to 3 sent to buyers.
     */
    UNDEFINED(-1),
    AUTOPLAY_SOUND_ON(1),
    AUTOPLAY_SOUND_OFF(2),
    CLICK_TO_PLAY(3);

    private final int method;

    SVSAdPlayerConfigurationPlaybackMethod(int method) {
        this.method = method;
    }

    /**
     * @return the code of this playback method, -1 when undefined
     */
    public int getMethod() {
        return method;
    }
}
