package com.smartadserver.android.instreamsdk.adplayer;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;

/**
 * An ad player: loads and plays the media of an {@link SVSAdObject} and reports the playback through
 * {@link SVSAdPlaybackEvent}s.
 */
public interface SVSAdPlayer {

    /**
     * Listener of the video tracking events that the player detects itself (VPAID creatives report them).
     */
    interface VideoTrackingEventListener {

        /**
         * @param videoEvent the video event to track
         */
        void onVideoTrackingEvent(SCSConstants.VideoEvent videoEvent);
    }

    /**
     * Adds a listener of the playback events.
     */
    void addAdPlaybackEventListener(SVSAdPlaybackEvent.OnAdPlaybackEventListener listener);

    /**
     * Removes a listener of the playback events.
     */
    void removeAdPlaybackEventListener(SVSAdPlaybackEvent.OnAdPlaybackEventListener listener);

    /**
     * Sets the listener of the video tracking events, might be null.
     */
    void setVideoTrackingEventListener(VideoTrackingEventListener videoTrackingEventListener);

    /**
     * Loads the ad: the player reports {@link SVSAdPlaybackEvent#AD_PLAYBACK_READY_TO_START} once it can start it.
     *
     * @param adObject       the ad to load
     * @param expirationDate UTC timestamp (ms) after which the ad must not start
     */
    void loadAd(SVSAdObject adObject, long expirationDate);

    /**
     * Starts the loaded ad.
     */
    void startAd();

    /**
     * Resumes the playback.
     */
    void play();

    /**
     * Pauses the playback.
     */
    void pause();

    /**
     * Stops the playback for good.
     */
    void stop();

    /**
     * Resets the player.
     *
     * @param release true to also release the resources of the player, which can not be used afterwards
     */
    void reset(boolean release);

    /**
     * Mutes or unmutes the ad.
     */
    void setMuted(boolean muted);

    /**
     * Sets the volume level, from 0 to 1.
     */
    void setVolumeLevel(float volumeLevel);

    /**
     * @return the volume level, from 0 to 1
     */
    float getVolumeLevel();

    /**
     * @return true if the ad is playing
     */
    boolean isPlaying();

    /**
     * @return the playback position in milliseconds
     */
    long getCurrentPosition();

    /**
     * @return the duration of the ad in milliseconds
     */
    long getTotalTime();

    /**
     * @return the width of the player in pixels
     */
    float getPlayerWidth();

    /**
     * @return the height of the player in pixels
     */
    float getPlayerHeight();
}
