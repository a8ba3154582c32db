package com.smartadserver.android.instreamsdk;

import android.view.ViewGroup;

/**
 * Interface between an {@link com.smartadserver.android.instreamsdk.admanager.SVSAdManager} and the player of the
 * content video: the ad manager reads the content position and duration through it, pauses and resumes the content
 * around ad breaks and shows its ad player in the content player container.
 * Its methods may be called from any thread.
 */
public interface SVSContentPlayerPlugin {

    /**
     * @return the duration of the content in milliseconds, -1 for a live content (0 while it is unknown)
     */
    long getContentDuration();

    /**
     * @return the current playback position of the content in milliseconds
     */
    long getCurrentPosition();

    /**
     * @return true if the content is playing
     */
    boolean isPlaying();

    /**
     * @return the view group holding the content player, in which the ad player is shown during ad breaks
     */
    ViewGroup getContentPlayerContainer();

    /**
     * @return the volume level of the content player, from 0 (muted) to 1
     */
    float getContentPlayerVolumeLevel();

    /**
     * Called when an ad break starts: the content must be paused (and may be hidden).
     */
    void adBreakStarted();

    /**
     * Called when an ad break has ended or was not played: the content must be resumed.
     */
    void adBreakEnded();
}
