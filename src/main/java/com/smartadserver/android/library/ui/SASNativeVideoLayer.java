package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventDefaultFactory;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.components.remotelogger.node.SASLogMediaNode;
import com.smartadserver.android.library.components.videotracking.SASVideoTrackingEventManagerDefault;
import com.smartadserver.android.library.components.viewability.SASViewabilityTrackingEventManagerDefault;
import com.smartadserver.android.library.model.SASNativeVideoAdElement;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.res.SASBitmapResources;
import com.smartadserver.android.library.ui.SphericalVideoView.SASSphericalVideoSurfaceView;
import com.smartadserver.android.library.util.SASUtil;
import com.smartadserver.android.library.util.logging.SASLog;

import java.util.Arrays;

/**
 * The player of a video ad ({@link SASNativeVideoAdElement}) in a {@link SASAdView}: plays the video through ExoPlayer
 * on a texture view (on a {@link SASSphericalVideoSurfaceView} for a 360° video), reports each playback event to the
 * ad's video tracking, to the ad view's video events and to its {@link SASAdView.NativeVideoStateListener}, gives the
 * video's position to the viewability tracking, and once the video has played to its end gives the ad's reward and
 * shows the end card (its controls layer, to replay the video).
 */
public class SASNativeVideoLayer extends RelativeLayout {

    static final String TAG = SASNativeVideoLayer.class.getSimpleName();

    // Codes of the video events given to SASAdView.fireVideoEvent
    static final int VIDEO_START = 0;
    static final int VIDEO_PAUSE = 1;
    static final int VIDEO_RESUME = 2;
    static final int VIDEO_REWIND = 3;
    static final int VIDEO_COMPLETE = 7;
    static final int VIDEO_END_CARD_DISPLAYED = 11;

    // The quartile events, whose codes follow from VIDEO_FIRST_QUARTILE (4, then 5 and 6)
    private static final SCSConstants.VideoEvent[] QUARTILES = {SCSConstants.VideoEvent.FIRST_QUARTILE,
            SCSConstants.VideoEvent.MIDPOINT, SCSConstants.VideoEvent.THIRD_QUARTILE};
    private static final int VIDEO_FIRST_QUARTILE = 4;

    // Period of the playback position reports while the video plays, in ms
    private static final int PROGRESS_INTERVAL = 250;

    //region Fields

    final SASAdView parentAdView;
    /**
     * Guards the player handler and the surfaces, because connectMediaPlayerToSurfaceHolder posts
     * its work and may run after reset or release.
     */
    final Object exoPlayerLock = new Object();

    // The video played, and whether it plays in an interstitial (a banner's 360° video has no pan)
    SASNativeVideoAdElement currentNativeVideoAdElement;
    boolean interstitialMode;

    // VPAID creatives are not played by this layer: always false
    boolean isVPAID = false;

    // The player, and whether it failed
    SimpleExoPlayerHandler simpleExoPlayerHandler;
    boolean simpleExoPlayerKO = false;
    // Whether the player must start again once it has a new surface
    boolean needMediaPlayerSimpleStart = false;

    // The view the video is rendered on: a texture view in a black frame, or a surface view (360° video)
    final RelativeLayout videoLayer;
    boolean useTextureView;
    View textureView;
    FrameLayout textureFrameLayout;
    SurfaceTexture surfaceTexture;
    boolean forceSurfaceTextureUpdate = false;
    long lastTextureUpdatedTime;
    SurfaceView surfaceView;

    // Over the video: the 360° reset button, the controls shown at the end (the end card) and the fullscreen button
    final SASVideo360ResetButton video360ResetButton;
    final ControlsLayer controlsLayer;
    final View fullscreenButtonContainer;

    private SASRemoteLoggerManager remoteLoggerManager;
    private SASVideoTrackingEventManagerDefault videoTrackingEventManager;
    private SASViewabilityTrackingEventManagerDefault viewabilityTrackingEventManager;

    // Playback state: started once, quartiles reported, last position reported
    private boolean started = false;
    // Whether the video has played to its end once, and whether it is paused (not merely waiting for data)
    private boolean completed = false;
    private boolean paused = false;
    private int quartilesReached = 0;
    /**
     * Volatile because the public getCurrentPosition may be read off the UI thread.
     */
    private volatile long currentPosition = 0;

    /**
     * Reposts itself only while the handler is playing, so the loop ends on its own at a pause, an
     * end or an error. reset and onVideoPaused also remove it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Read once into a local, so that release nulling the field cannot interrupt the run.
            SimpleExoPlayerHandler handler = simpleExoPlayerHandler;
            if (handler != null && handler.isPlaying) {
                onPlaybackProgress(handler.simpleExoPlayer.getCurrentPosition(), handler.simpleExoPlayer.getDuration());
                SASUtil.getMainLooperHandler().postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    //endregion

    /**
     * @param context      the context
     * @param parentAdView the ad view that shows the video
     */
    public SASNativeVideoLayer(@NonNull Context context, @NonNull SASAdView parentAdView) {
        super(context);
        this.parentAdView = parentAdView;

        // Children are added bottom to top: the video, the 360° reset button, the end card and
        // then the fullscreen button, which draws above the rest.
        videoLayer = new RelativeLayout(context);
        videoLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickFromBackground(true);
            }
        });
        addView(videoLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 40 dp in pixels, truncated. For example, density 2.0 gives 80 px and 1.5 gives 60.
        int buttonSize = (int) (40 * getResources().getDisplayMetrics().density);
        video360ResetButton = new SASVideo360ResetButton(context);
        video360ResetButton.setVisibility(GONE);
        LayoutParams resetParams = new LayoutParams(buttonSize, buttonSize);
        resetParams.addRule(ALIGN_PARENT_LEFT);
        resetParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(video360ResetButton, resetParams);

        controlsLayer = new ControlsLayer(context);
        controlsLayer.setVisibility(GONE);
        addView(controlsLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        fullscreenButtonContainer = new FrameLayout(context);
        fullscreenButtonContainer.setVisibility(GONE);
        // It has no placement rule, so it sits at the top left.
        addView(fullscreenButtonContainer, new LayoutParams(buttonSize, buttonSize));
    }

    //region Loading and playback

    /**
     * Loads a video, in place of the one loaded before. Runs on the UI thread.
     *
     * @param videoAdElement      the video
     * @param interstitialMode    whether the video plays in an interstitial
     * @param remoteLoggerManager the remote logger of the ad
     */
    void loadVideo(@NonNull SASNativeVideoAdElement videoAdElement, boolean interstitialMode, @NonNull SASRemoteLoggerManager remoteLoggerManager) {
        // reset clears currentNativeVideoAdElement and the playback state, so every assignment
        // below must follow it. The player itself is stopped but kept for reuse.
        reset();
        currentNativeVideoAdElement = videoAdElement;
        this.interstitialMode = interstitialMode;
        this.remoteLoggerManager = remoteLoggerManager;
        // A 360° video is drawn on a surface view rather than a texture view.
        useTextureView = !videoAdElement.isVideo360Mode();
        // without a page of its own (the media of a native ad), a click goes to the view around
        videoLayer.setClickable(videoAdElement.getClickUrl() != null);
        // One event factory serves both managers, so both read the same tracking events.
        SCSTrackingEventDefaultFactory eventFactory = new SCSTrackingEventDefaultFactory(Arrays.asList(videoAdElement.getTrackingEvents()));
        videoTrackingEventManager = new SASVideoTrackingEventManagerDefault(eventFactory, isVPAID);
        viewabilityTrackingEventManager = new SASViewabilityTrackingEventManagerDefault(eventFactory, this);

        // These run directly, not posted, in this order: the surface is set up before loading
        // starts.
        new ResetControlsRunnable(this).run();
        new BackgroundColorRunnable(this).run();
        new SurfaceSetupRunnable(this).run();
        new StartLoadingRunnable(this, remoteLoggerManager, videoAdElement.getVideoUrl()).run();
    }

    /**
     * Plays the video, once it is shown to the user, and starts its viewability tracking.
     */
    void play() {
        synchronized (exoPlayerLock) {
            // This is a no-op without a player or video, or after a playback error until the next
            // reset. Viewability tracking starts only with playback.
            if (simpleExoPlayerHandler != null && currentNativeVideoAdElement != null && !simpleExoPlayerKO) {
                simpleExoPlayerHandler.start();
                viewabilityTrackingEventManager.startViewabilityTracking();
            }
        }
    }

    /**
     * Gives the viewability of the ad view to the viewability tracking.
     */
    void viewabilityUpdated(SCSViewabilityStatus viewabilityStatus) {
        // The manager is always set whenever a video is loaded, since loadVideo creates it after
        // reset.
        if (viewabilityTrackingEventManager != null && currentNativeVideoAdElement != null) {
            viewabilityTrackingEventManager.viewabilityUpdated(viewabilityStatus);
        }
    }

    /**
     * Stops the video and removes its views. Runs on the UI thread.
     */
    void reset() {
        // Runs outside the lock because the runnable is only posted to the main looper, which is
        // the thread reset runs on.
        SASUtil.getMainLooperHandler().removeCallbacks(progressRunnable);
        synchronized (exoPlayerLock) {
            if (simpleExoPlayerHandler != null) {
                // Stopped, not released, so loadVideo can reuse the same player. Only release
                // frees it.
                simpleExoPlayerHandler.stop();
            }
            if (viewabilityTrackingEventManager != null) {
                viewabilityTrackingEventManager.stopViewabilityTracking();
            }
            // The sphere's renderer is destroyed before surfaceView is cleared below, so the
            // reference to it is not lost first.
            if (surfaceView instanceof SASSphericalVideoSurfaceView) {
                ((SASSphericalVideoSurfaceView) surfaceView).destroy();
            }
            videoLayer.removeAllViews();
            textureView = null;
            textureFrameLayout = null;
            surfaceTexture = null;
            surfaceView = null;
            // This clears a previous failure, so a newly loaded video can play on the same player.
            simpleExoPlayerKO = false;
            needMediaPlayerSimpleStart = false;
            video360ResetButton.setVisibility(GONE);
            currentNativeVideoAdElement = null;
            started = false;
            completed = false;
            paused = false;
            quartilesReached = 0;
            currentPosition = 0;
        }
    }

    /**
     * Frees the player. Runs on the UI thread.
     */
    void release() {
        // Stops the player and clears its surface before releasing it. After this, createExoPlayer
        // must run again before anything can play.
        reset();
        synchronized (exoPlayerLock) {
            if (simpleExoPlayerHandler != null) {
                simpleExoPlayerHandler.simpleExoPlayer.release();
                simpleExoPlayerHandler = null;
            }
        }
    }

    /**
     * @return the playback position of the video, in ms
     */
    public long getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Creates the player.
     */
    void createExoPlayer() {
        synchronized (exoPlayerLock) {
            // The player's callbacks run on the main looper, the same thread as the progress
            // runnable and reset.
            simpleExoPlayerHandler = new SimpleExoPlayerHandler();
        }
    }

    /**
     * Gives the player the surface of the texture view.
     */
    void connectMediaPlayerToSurfaceTexture() {
        synchronized (exoPlayerLock) {
            if (simpleExoPlayerHandler != null && surfaceTexture != null) {
                // A new Surface wraps the texture on each call.
                simpleExoPlayerHandler.simpleExoPlayer.setVideoSurface(new Surface(surfaceTexture));
            }
        }
    }

    /**
     * Gives the player the surface of the surface view (of the sphere's renderer for a 360° video), and starts it again
     * if it was playing when its surface was destroyed.
     */
    void connectMediaPlayerToSurfaceHolder() {
        parentAdView.executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked again under the lock, because by the time this runs the player or the
                // surface may have been removed by reset or release.
                synchronized (exoPlayerLock) {
                    if (simpleExoPlayerHandler == null || surfaceView == null) {
                        return;
                    }
                    if (surfaceView instanceof SASSphericalVideoSurfaceView) {
                        simpleExoPlayerHandler.simpleExoPlayer.setVideoSurface(
                                ((SASSphericalVideoSurfaceView) surfaceView).surface());
                    } else {
                        simpleExoPlayerHandler.simpleExoPlayer.setVideoSurfaceHolder(surfaceView.getHolder());
                    }
                    // The flag is consumed once, so only one surface change restarts playback.
                    if (needMediaPlayerSimpleStart) {
                        needMediaPlayerSimpleStart = false;
                        simpleExoPlayerHandler.start();
                    }
                }
            }
        });
    }

    /**
     * When the ad gives no background color (a transparent one), the frame around the video takes the mean color of
     * the picture shown.
     */
    void updateDynamicBackground() {
        SASNativeVideoAdElement videoAdElement = currentNativeVideoAdElement;
        // An alpha of 0 means the ad gave no color. The frame only exists for a texture-view
        // video.
        if (videoAdElement != null && Color.alpha(videoAdElement.getBackgroundColor()) == 0 && textureFrameLayout != null) {
            // A 1×1 bitmap scales the whole picture down to one pixel. It is null before the
            // texture has content, and the color is then left as it was.
            Bitmap frame = ((TextureView) textureView).getBitmap(1, 1);
            if (frame != null) {
                textureFrameLayout.setBackgroundColor(frame.getPixel(0, 0));
            }
        }
    }

    /**
     * A click on the video: counts it and opens the ad's page.
     *
     * @param pausePlayback whether the video pauses while the page is shown
     */
    void handleClickFromBackground(boolean pausePlayback) {
        // Without a click URL, nothing is tracked and nothing opens.
        SASNativeVideoAdElement videoAdElement = currentNativeVideoAdElement;
        if (videoAdElement == null || videoAdElement.getClickUrl() == null) {
            return;
        }
        // The click is tracked before the page opens.
        videoTrackingEventManager.trackVideoEvent(SCSConstants.VideoEvent.CLICK);
        synchronized (exoPlayerLock) {
            if (pausePlayback && simpleExoPlayerHandler != null && simpleExoPlayerHandler.isPlaying) {
                simpleExoPlayerHandler.pause();
            }
        }
        parentAdView.open(videoAdElement.getClickUrl());
    }

    //endregion

    //region Playback events

    private void onVideoPrepared(SimpleExoPlayer player) {
        SASNativeVideoAdElement videoAdElement = currentNativeVideoAdElement;
        // Runs once per loaded media, because the handler's prepared flag ignores later READY
        // states.
        if (videoAdElement != null) {
            // the media has loaded: its size and replays are not known here
            remoteLoggerManager.mediaDidLoad(videoAdElement, SASLogMediaNode.MediaType.NATIVE, SASLogMediaNode.ContainerType.NONE,
                    videoAdElement.getVideoUrl(), -1, player.getDuration(), -1, 0, 0, null, null);
        }
        SASAdView.NativeVideoStateListener listener = parentAdView.getNativeVideoStateListener();
        if (listener != null) {
            listener.onVideoPrepared(player);
        }
    }

    private void onVideoPlaying() {
        // START fires once per loaded video. RESUME fires only after a real pause, not after
        // buffering or a replay: the end of the video never sets paused, and started stays true.
        if (!started) {
            started = true;
            track(SCSConstants.VideoEvent.START, VIDEO_START);
        } else if (paused) {
            track(SCSConstants.VideoEvent.RESUME, VIDEO_RESUME);
        }
        paused = false;
        // Removing before posting keeps a single progress loop running.
        SASUtil.getMainLooperHandler().removeCallbacks(progressRunnable);
        SASUtil.getMainLooperHandler().post(progressRunnable);
    }

    private void onVideoPaused() {
        paused = true;
        SASUtil.getMainLooperHandler().removeCallbacks(progressRunnable);
        track(SCSConstants.VideoEvent.PAUSE, VIDEO_PAUSE);
    }

    /**
     * The playback reached a position: the tracking events of that offset and the quartiles passed are reported.
     *
     * @param position the position, in ms
     * @param duration the duration of the video in ms, 0 or less if not known yet
     */
    void onPlaybackProgress(long position, long duration) {
        if (currentNativeVideoAdElement == null) {
            return;
        }
        currentPosition = position;
        videoTrackingEventManager.playbackProgressedToTime(position);
        // The loop reports every quartile passed, in order, even after a jump. For example, with a
        // duration of 10000 the thresholds are 2500, 5000 and 7500, and a position of 8000 reaches
        // all three at once. No quartile is reported while the duration is unknown.
        while (duration > 0 && quartilesReached < QUARTILES.length && position >= duration * (quartilesReached + 1) / 4) {
            track(QUARTILES[quartilesReached], VIDEO_FIRST_QUARTILE + quartilesReached);
            quartilesReached++;
        }
    }

    private void onVideoCompleted(SimpleExoPlayer player) {
        SASNativeVideoAdElement videoAdElement = currentNativeVideoAdElement;
        if (videoAdElement == null) {
            return;
        }
        SASUtil.getMainLooperHandler().removeCallbacks(progressRunnable);
        // When the duration is unknown, the last position is used (at least 1), so position equals
        // duration and every remaining quartile is reported before COMPLETE.
        long duration = player.getDuration() > 0 ? player.getDuration() : Math.max(currentPosition, 1);
        onPlaybackProgress(duration, duration);
        // COMPLETE and the reward come once per loaded video. The listener and the end card come
        // at every end, replays included.
        if (!completed) {
            track(SCSConstants.VideoEvent.COMPLETE, VIDEO_COMPLETE);
        }
        SASAdView.NativeVideoStateListener listener = parentAdView.getNativeVideoStateListener();
        if (listener != null) {
            listener.onVideoCompleted(player);
        }
        SASReward reward = videoAdElement.getReward();
        if (reward != null && !completed) {
            parentAdView.fireReward(reward);
        }
        // Set only after the reward check above, which reads the previous value.
        completed = true;
        controlsLayer.setReplayEnabled(true);
        controlsLayer.setVisibility(VISIBLE);
        parentAdView.fireEndCardDisplayed(controlsLayer);
        parentAdView.fireVideoEvent(VIDEO_END_CARD_DISPLAYED);
    }

    private void onVideoError(ExoPlaybackException error) {
        SASLog.getSharedInstance().logError("The video of the ad failed to play: " + error.getMessage());
        // Blocks play until the next reset or loadVideo.
        simpleExoPlayerKO = true;
        remoteLoggerManager.mediaFailedToLoad();
    }

    /**
     * The tracking is sent before listeners of the ad view hear the event.
     */
    private void track(SCSConstants.VideoEvent videoEvent, int code) {
        videoTrackingEventManager.trackVideoEvent(videoEvent);
        parentAdView.fireVideoEvent(code);
    }

    //endregion

    /**
     * The ExoPlayer of the layer, created on the UI thread, and the layer's listener of its playback.
     */
    class SimpleExoPlayerHandler implements Player.Listener {

        final SimpleExoPlayer simpleExoPlayer;

        // Whether the video plays or waits to (until it is paused or ended)
        boolean isPlaying = false;

        private boolean prepared = false;

        SimpleExoPlayerHandler() {
            simpleExoPlayer = new SimpleExoPlayer.Builder(getContext()).setLooper(Looper.getMainLooper()).build();
            simpleExoPlayer.addListener(this);
        }

        /**
         * Prepares the video of a URI.
         */
        void setDataSource(@NonNull Uri uri) {
            // Clearing prepared lets onVideoPrepared fire for the new media.
            prepared = false;
            isPlaying = false;
            simpleExoPlayer.setMediaItem(MediaItem.fromUri(uri));
            simpleExoPlayer.prepare();
        }

        void start() {
            // Set before play, so the progress runnable keeps running while the player waits for
            // data.
            isPlaying = true;
            simpleExoPlayer.play();
        }

        void pause() {
            isPlaying = false;
            simpleExoPlayer.pause();
        }

        void stop() {
            isPlaying = false;
            simpleExoPlayer.stop();
            // The views behind the old surface are removed afterwards by reset.
            simpleExoPlayer.clearVideoSurface();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // READY also follows buffering and seeks, so only the first one counts as prepared.
            if (state == Player.STATE_READY && !prepared) {
                prepared = true;
                onVideoPrepared(simpleExoPlayer);
            } else if (state == Player.STATE_ENDED) {
                // The end is reported here, not as a pause. onIsPlayingChanged skips the ENDED
                // state.
                isPlaying = false;
                onVideoCompleted(simpleExoPlayer);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            if (playing) {
                isPlaying = true;
                onVideoPlaying();
            } else if (!simpleExoPlayer.getPlayWhenReady() && simpleExoPlayer.getPlaybackState() != Player.STATE_ENDED) {
                // paused (here or by the application through the player), not ended nor waiting for data
                isPlaying = false;
                onVideoPaused();
            }
        }

        @Override
        public void onPlayerError(@NonNull ExoPlaybackException error) {
            isPlaying = false;
            onVideoError(error);
        }
    }

    /**
     * Shown over the video once it has ended (the end card): a replay button, and a click on it opens the ad's page.
     */
    class ControlsLayer extends FrameLayout {

        private final ImageView replayButton;

        ControlsLayer(Context context) {
            super(context);
            // Black at alpha 0x99 (153/255, about 60% opaque) over the video.
            setBackgroundColor(0x99000000);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The video has already ended here, so there is nothing to pause.
                    handleClickFromBackground(false);
                }
            });
            replayButton = new ImageView(context);
            replayButton.setImageBitmap(SASBitmapResources.PLAY_BUTTON);
            replayButton.setContentDescription("Replay");
            replayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    replay();
                }
            });
            // 60 dp in pixels, truncated.
            int size = (int) (60 * getResources().getDisplayMetrics().density);
            addView(replayButton, new LayoutParams(size, size, Gravity.CENTER));
        }

        /**
         * Shows or hides the replay button.
         */
        void setReplayEnabled(boolean enabled) {
            replayButton.setVisibility(enabled ? VISIBLE : GONE);
        }

        private void replay() {
            new ResetControlsRunnable(SASNativeVideoLayer.this).run();
            synchronized (exoPlayerLock) {
                if (simpleExoPlayerHandler != null) {
                    // quartilesReached and completed are not reset, so a replay reports no
                    // quartile, COMPLETE or reward again.
                    track(SCSConstants.VideoEvent.REWIND, VIDEO_REWIND);
                    simpleExoPlayerHandler.simpleExoPlayer.seekTo(0);
                    simpleExoPlayerHandler.start();
                }
            }
        }
    }
}
