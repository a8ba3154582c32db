package com.smartadserver.android.instreamsdk.plugin;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smartadserver.android.instreamsdk.SVSContentPlayerPlugin;

/**
 * {@link SVSContentPlayerPlugin} for a content played by an ExoPlayer: the ad manager pauses the player during ad
 * breaks and resumes it afterwards, and shows its ads in the given container of the player view.
 * ExoPlayer may only be used on its application thread, while the ad manager calls from its own threads: commands are
 * posted to that thread, and a state read from another thread gives the state last read there (and asks for a fresh
 * one), which lags by one reading at most.
 */
public class SVSExoPlayerPlugin implements SVSContentPlayerPlugin {

    // the player of the content
    private final SimpleExoPlayer player;

    // the view group holding the player view, in which the ad player is shown
    private final ViewGroup contentPlayerContainer;

    // runs the commands and state readings on the application thread of the player
    private final Handler playerHandler;

    // the state of the player, as last read on its application thread
    private volatile long duration;
    private volatile long position;
    private volatile boolean playing;
    private volatile float volume;

    /**
     * To be created on the application thread of the player.
     *
     * @param player                 the player of the content
     * @param contentPlayerContainer the view group holding the player view
     */
    public SVSExoPlayerPlugin(@NonNull SimpleExoPlayer player, @NonNull ViewGroup contentPlayerContainer) {
        this.player = player;
        this.contentPlayerContainer = contentPlayerContainer;
        // Runnables posted to this handler run on the player's application thread.
        this.playerHandler = new Handler(player.getApplicationLooper());
        // The state is read directly, not posted, so the fields hold real values from the start.
        // This is why the plugin must be created on that thread.
        readState();
    }

    // reads the state of the player, on its application thread
    private void readState() {
        long playerDuration = player.getDuration();
        // -1 for a live content, 0 while the player does not know the duration
        duration = player.isCurrentWindowLive() ? -1 : (playerDuration == C.TIME_UNSET ? 0 : playerDuration);
        position = player.getCurrentPosition();
        playing = player.isPlaying();
        volume = player.getVolume();
    }

    // reads the state now on the application thread, else asks for its reading there
    private void updateState() {
        // On the application thread the returned value is fresh.
        if (Looper.myLooper() == player.getApplicationLooper()) {
            readState();
        } else {
            // The caller gets the previously read value. Each call from another thread posts one
            // more reading.
            playerHandler.post(this::readState);
        }
    }

    /**
     * @return the duration of the content (ms), -1 for a live content, 0 while the player does not know it
     */
    @Override
    public long getContentDuration() {
        updateState();
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        updateState();
        return position;
    }

    @Override
    public boolean isPlaying() {
        updateState();
        return playing;
    }

    @Override
    public ViewGroup getContentPlayerContainer() {
        return contentPlayerContainer;
    }

    @Override
    public float getContentPlayerVolumeLevel() {
        updateState();
        return volume;
    }

    /**
     * Pauses the content.
     */
    @Override
    public void adBreakStarted() {
        // This is posted, so the content pauses after this returns, not before.
        playerHandler.post(() -> player.setPlayWhenReady(false));
    }

    /**
     * Resumes the content.
     */
    @Override
    public void adBreakEnded() {
        playerHandler.post(() -> player.setPlayWhenReady(true));
    }
}
