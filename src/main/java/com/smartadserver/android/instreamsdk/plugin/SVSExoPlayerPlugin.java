package com.smartadserver.android.instreamsdk.plugin;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smartadserver.android.instreamsdk.SVSContentPlayerPlugin;

/**
 * {@link SVSContentPlayerPlugin} for a content played by an ExoPlayer: the ad manager pauses the player during ad
 * breaks and resumes it afterwards, and shows its ads in the given container of the player view.
 * The commands are run on the application thread of the player, whatever thread the ad manager calls from.
 */
public class SVSExoPlayerPlugin implements SVSContentPlayerPlugin {

    // the player of the content
    private final SimpleExoPlayer player;

    // the view group holding the player view, in which the ad player is shown
    private final ViewGroup contentPlayerContainer;

    // runs the commands on the application thread of the player
    private final Handler playerHandler;

    /**
     * @param player                 the player of the content
     * @param contentPlayerContainer the view group holding the player view
     */
    public SVSExoPlayerPlugin(@NonNull SimpleExoPlayer player, @NonNull ViewGroup contentPlayerContainer) {
        this.player = player;
        this.contentPlayerContainer = contentPlayerContainer;
        this.playerHandler = new Handler(player.getApplicationLooper());
    }

    /**
     * @return the duration of the content (ms), -1 for a live content, 0 while the player does not know it
     */
    @Override
    public long getContentDuration() {
        if (player.isCurrentWindowLive()) {
            return -1;
        }
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public ViewGroup getContentPlayerContainer() {
        return contentPlayerContainer;
    }

    @Override
    public float getContentPlayerVolumeLevel() {
        return player.getVolume();
    }

    /**
     * Pauses the content.
     */
    @Override
    public void adBreakStarted() {
        playerHandler.post(() -> player.setPlayWhenReady(false));
    }

    /**
     * Resumes the content, unless it has ended.
     */
    @Override
    public void adBreakEnded() {
        playerHandler.post(() -> player.setPlayWhenReady(true));
    }
}
