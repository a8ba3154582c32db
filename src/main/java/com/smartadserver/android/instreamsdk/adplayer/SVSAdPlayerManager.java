package com.smartadserver.android.instreamsdk.adplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.model.adobjects.media.SVSVideoMediaAdObject;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;

/**
 * Implementation of the ad player which automatically chooses between a {@link SVSNativeVideoAdPlayer} (regular MP4/HLS/.. video)
 * or a {@link SVSVPAIDAdPlayer} (VPAID creative), depending on the target creative to play.
 */

public class SVSAdPlayerManager extends FrameLayout implements SVSAdPlayer {

    /* logging tag */
    private static final String TAG = "SVSAdPlayerManager";
    /* VPAID ad player */
    SVSVPAIDAdPlayer vpaidAdPlayer;
    /* MP4 ad player */
    SVSNativeVideoAdPlayer nativeVideoAdPlayer;
    /* Currently used ad player (either vpaidAdPlayer or nativeVideoAdPlayer) */
    SVSAdPlayer currentAdPlayer = null;


    /**
     * Default constructor
     *
     * @param context application context
     */
    public SVSAdPlayerManager(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Constructor defined by FrameLayout, to support instantiation by layout
     *
     * @param context application context
     * @param attrs   attributes
     */
    public SVSAdPlayerManager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Constructor defined by FrameLayout, to support instantiation by layout
     *
     * @param context      application context
     * @param attrs        attributes
     * @param defStyleAttr style attribute
     */
    public SVSAdPlayerManager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }


    // --------------------------------------------
    // Public methods
    // --------------------------------------------



    /**
     * Initializes the ad player, i.e. adds both backing players as hidden children.
     *
     * @param context application context
     */
    private void initialize(Context context) {
        // sets the background and layout params
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // add children
        addView(getNativeVideoAdPlayer(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The VPAID player fills the height, while the native player wraps its content. The native
        // player is added first, so the VPAID view is drawn on top of it.
        addView(getVPAIDAdPlayer(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Both players start hidden. One is made visible only when selectAppropriatePlayer runs
        // during loadAd.
        getNativeVideoAdPlayer().setVisibility(GONE);
        getVPAIDAdPlayer().setVisibility(GONE);
    }

    /**
     * Add a listener to get events from this class
     *
     * @param listener listener to add.
     */
    @Override
    public void addAdPlaybackEventListener(@NonNull SVSAdPlaybackEvent.OnAdPlaybackEventListener listener) {
        // The listener is registered on both backing players, so events still arrive whichever
        // player loadAd selects later. Removing it must likewise touch both.
        getNativeVideoAdPlayer().addAdPlaybackEventListener(listener);
        getVPAIDAdPlayer().addAdPlaybackEventListener(listener);
    }

    /**
     * Remove a listener to get events from this class
     *
     * @param listener listener to remove.
     */
    @Override
    public void removeAdPlaybackEventListener(@NonNull SVSAdPlaybackEvent.OnAdPlaybackEventListener listener) {
        getNativeVideoAdPlayer().removeAdPlaybackEventListener(listener);
        getVPAIDAdPlayer().removeAdPlaybackEventListener(listener);
    }

    /**
     * Sets the listener to use for {@link com.smartadserver.android.instreamsdk.adplayer.SVSAdPlayer.VideoTrackingEventListener}
     *
     * @param videoTrackingEventListener listener for video tracking event, might be null.
     */
    @Override
    public void setVideoTrackingEventListener(@Nullable VideoTrackingEventListener videoTrackingEventListener) {
        // Only the VPAID player receives this listener, so the native video player reports no
        // tracking events through it.
        getVPAIDAdPlayer().setVideoTrackingEventListener(videoTrackingEventListener);
    }

    /**
     * Loads the specified ad object.
     *
     * @param adObject ad object to load
     */
    @Override
    public void loadAd(@NonNull SVSAdObject adObject, long expirationDateUTCTimestamp) {

        // configure the ad player
        selectAppropriatePlayer(adObject.getVideoMedia().getType());

        // load the ad in the selected player
        getCurrentAdPlayer().loadAd(adObject, expirationDateUTCTimestamp);
    }

    /**
     * Starts the ad displaying.
     */
    @Override
    public void startAd() {
        // currentAdPlayer stays null until loadAd runs. Until then this call and the other
        // playback controls do nothing.
        SVSAdPlayer player = getCurrentAdPlayer();
        if (player != null) {
            player.startAd();
        }
    }

    /**
     * Starts ad media playback on the current player
     */
    @Override
    public void play() {
        SVSAdPlayer player = getCurrentAdPlayer();
        if (player != null) {
            player.play();
        }
    }

    /**
     * Pauses ad media playback on the current player
     */
    @Override
    public void pause() {
        SVSAdPlayer player = getCurrentAdPlayer();
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Stops ad media playback on the current player
     */
    @Override
    public void stop() {
        SVSAdPlayer player = getCurrentAdPlayer();
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Hides and resets both backing players
     *
     * @param releasePlayer passed on to the reset of each backing player.
     */
    @Override
    public void reset(final boolean releasePlayer) {
        // wait to process in main looper thread
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            // The work runs later on the main looper, so both players may still be visible and
            // un-reset when reset returns. The null checks skip any player that was never created.
            public void run() {
                // clean both ads anyway, that would avoid VPAID iframe to generate any new event.
                if (vpaidAdPlayer != null) {
                    vpaidAdPlayer.setVisibility(View.GONE);
                    // Both players are reset regardless of which one is current, so an idle VPAID
                    // iframe cannot keep sending events.
                    vpaidAdPlayer.reset(releasePlayer);
                }
                if (nativeVideoAdPlayer != null) {
                    nativeVideoAdPlayer.setVisibility(View.GONE);
                    nativeVideoAdPlayer.reset(releasePlayer);
                }
            }
        });

    }

    /**
     * Sets muted on the current player
     *
     * @param muted true to mute, false to unmute
     */
    @Override
    public void setMuted(boolean muted) {
        SVSAdPlayer player = getCurrentAdPlayer();
        if (player != null) {
            player.setMuted(muted);
        }
    }

    /**
     * Adjusts the volume of the current player to the specified level.
     *
     * @param volumeLevel the volume level, between 0.0 (mute) and 1.0 (maximum volume).
     */
    @Override
    public void setVolumeLevel(float volumeLevel) {
        SVSAdPlayer player = getCurrentAdPlayer();
        if (player != null) {
            player.setVolumeLevel(volumeLevel);
        }
    }

    /**
     * Return the current volume level, as set by {@link #setVolumeLevel(float)}.
     *
     * @return the current volume level as a float in the [0;1] range. 0 means mute, 1 means maximum volume.
     */
    @Override
    public float getVolumeLevel() {
        SVSAdPlayer player = getCurrentAdPlayer();
        // With no player selected, the volume reads as 0 (mute) while the position and total time
        // read as -1.
        return player != null ? player.getVolumeLevel() : 0.0f;
    }

    /**
     * Returns whether the ad is playing or not
     */
    @Override
    public boolean isPlaying() {
        SVSAdPlayer player = getCurrentAdPlayer();
        return player != null && player.isPlaying();
    }

    /**
     * Returns the player current position, as a value in milliseconds
     *
     * @return the player current position (in ms), or -1 if there is no current player.
     */
    @Override
    public long getCurrentPosition() {
        SVSAdPlayer player = getCurrentAdPlayer();
        return player != null ? player.getCurrentPosition() : -1L;
    }

    /**
     * Returns the total player time, as a value in milliseconds
     *
     * @return the total player time, or -1 if there is no current player.
     */
    @Override
    public long getTotalTime() {
        SVSAdPlayer player = getCurrentAdPlayer();
        return player != null ? player.getTotalTime() : -1L;
    }

    /**
     * Return player width in pixels
     */
    @Override
    public float getPlayerWidth() {
        // This is the size of the whole container view, not of the active child player, and it is
        // 0 before layout.
        return getWidth();
    }

    /**
     * Return player height in pixels
     */
    @Override
    public float getPlayerHeight() {
        return getHeight();
    }


    /**
     * Allows setting the listener that provides the URI of the MediaFiles whose files are not cached on the customer device yet.
     *
     * @param creativeMediaURIProvider the object to use to retrieve the MediaFile ad video content URI. Might be null.
     */
    public void setCreativeMediaURIProvider(@Nullable SVSMediaURIProvider creativeMediaURIProvider) {
        getNativeVideoAdPlayer().setCreativeMediaURIProvider(creativeMediaURIProvider);
    }

    /**
     * Configures the ad player
     *
     * @param adPlayerConfiguration {@link SVSAdPlayerConfiguration} for the ad player, ignored if null
     */
    public void setAdPlayerConfiguration(@Nullable SVSAdPlayerConfiguration adPlayerConfiguration) {
        if (adPlayerConfiguration != null) {
            // The same autoplay flag goes to both players, so switching between them does not
            // change autoplay behaviour.
            getNativeVideoAdPlayer().setEnableAdBreakAutoplay(adPlayerConfiguration.getPublisherOptions().isEnableAdBreakAutoplay());
            getVPAIDAdPlayer().setEnableAdBreakAutoplay(adPlayerConfiguration.getPublisherOptions().isEnableAdBreakAutoplay());
        }
    }


    // --------------------------------------------
    // Private methods
    // --------------------------------------------
    /**
     * Select the appropriate player (VPAID or native video) depending on the media type
     * of the ad object that is supposed to be displayed.
     */
    private void selectAppropriatePlayer(SVSVideoMediaAdObject.MediaType mediaType) {
        if (SVSVideoMediaAdObject.MediaType.VPAID == mediaType) {
            // The current player is switched at once on the calling thread, but the visibility
            // change is posted. Calls made right after loadAd may therefore hit a player that is
            // still hidden.
            currentAdPlayer = getVPAIDAdPlayer();

            // use UI thread to change player
            SCSUtil.getMainLooperHandler().post(() -> {
                getVPAIDAdPlayer().setVisibility(VISIBLE);
                getNativeVideoAdPlayer().setVisibility(GONE);
            });
        } else {
            // Every media type other than VPAID, including a null type, falls back to the native
            // video player.
            currentAdPlayer = getNativeVideoAdPlayer();

            // use UI thread to change player
            SCSUtil.getMainLooperHandler().post(() -> {
                getVPAIDAdPlayer().setVisibility(GONE);
                getNativeVideoAdPlayer().setVisibility(VISIBLE);
            });
        }
    }
    private SVSAdPlayer getCurrentAdPlayer() {
        return currentAdPlayer;
    }

    @NonNull
    private SVSNativeVideoAdPlayer getNativeVideoAdPlayer() {
        if (nativeVideoAdPlayer == null) {
            // The player is created lazily on first use. initialize calls this from the
            // constructor, so by the time any public method runs the field is already set.
            nativeVideoAdPlayer = new SVSNativeVideoAdPlayer(getContext());
        }

        return nativeVideoAdPlayer;
    }

    @NonNull
    private SVSVPAIDAdPlayer getVPAIDAdPlayer() {
        if (vpaidAdPlayer == null) {
            // The VPAID player is created lazily in the same way. reset still null-checks the
            // field directly instead of calling this getter.
            vpaidAdPlayer = new SVSVPAIDAdPlayer(getContext());
        }

        return vpaidAdPlayer;
    }
}
