/*
 * Plays one video ad at a time in a view built on ExoPlayer, and reports each playback stage to
 * listeners as SVSAdPlaybackEvent objects. loadAd resets state, picks a remote or local media URI
 * and prepares the player on the main looper, and it schedules a watchdog that fires at the
 * expiration date. When the player first reaches READY, the listener records the real duration and
 * fires READY_TO_START; startAd then shows the view and starts playback. After that, player states
 * turn into completed, paused and resumed events, and a 250 ms progress monitor on a shared Timer
 * reports progress, stalls and interruptions. Shared flags are guarded by the instance lock, and
 * reset(true) releases the player and the timer for good.
 */
package com.smartadserver.android.instreamsdk.adplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.R;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * {@link SVSAdPlayer} based on ExoPlayer.
 *
 */
public class SVSNativeVideoAdPlayer extends FrameLayout implements SVSAdPlayer {

    private final static String TAG = "SVSNativeVideoAdPlayer";

    /**
     * Tick period of the progress monitor, in ms: about 4 PROGRESS events per second while
     * playing, so the 3000 and 30000 ms stall limits need more than 12 and 120 ticks without
     * movement.
     */
    private static final int PROGRESS_MONITOR_TASK_PERIOD = 250;//msec

    /**
     * Optional source of local URIs, read in loadAd and written by setCreativeMediaURIProvider,
     * both under creativeMediaURIProviderLock.
     */
    private SVSMediaURIProvider creativeMediaURIProvider;

    /**
     * Value returned by getTotalTime: loadAd seeds it with the declared duration clamped to 0, and
     * the listener replaces it with the player's duration once the media is ready.
     */
    private long currentAdDuration = -1;

    /**
     * Ad being handled; null means none, so listener callbacks return early. Cleared by reset and
     * by player errors.
     */
    SVSAdObject currentAdObject = null;
    /**
     * Absolute time in ms, compared with System.currentTimeMillis(), after which an ad may no
     * longer start while autoplay is enabled.
     */
    long currentAdExpirationDate = -1;
    /**
     * True between the READY_TO_START event and startAd; the watchdog does not fail the ad while
     * it is set.
     */
    private boolean adIsWaitingToStart = false;
    /**
     * Set once startAd runs, even when the start fails. It switches the listener from readiness
     * handling to playback-state handling and gates play() and pause().
     */
    private boolean adHasStarted = false;

    /**
     * Added with height 0, so it takes no space until startAd switches it to WRAP_CONTENT.
     */
    PlayerView exoPlayerView;
    /**
     * Set to null by a full reset and never rebuilt, which is why every use checks for null.
     */
    SimpleExoPlayer simpleExoPlayer;
    private MediaSource mediaSource;
    /**
     * Set by pause(). It lets the listener tell a real pause or resume apart from other READY
     * transitions, and it is cleared after RESUMED or by reset.
     */
    private boolean wasPaused = false;
    /**
     * Kept in a HashSet, so adding the same listener twice keeps one entry and the notification
     * order is not fixed.
     */
    private final Set<SVSAdPlaybackEvent.OnAdPlaybackEventListener> eventListeners = new HashSet<>();
    private Object creativeMediaURIProviderLock = new Object();
    /**
     * When false, both loadAd and startAd ignore the expiration date.
     */
    private boolean enableAdBreakAutoplay = true;

    /**
     * One timer thread runs both the watchdog and the progress monitor. A full reset cancels it,
     * after which scheduling throws and the surrounding try/catch blocks swallow the error.
     */
    private Timer progressMonitorTimer;

    //used to restore volume after muting with setMuted(true)
    // -1f means "not muted"
    float storedVolume = -1f;

    public SVSNativeVideoAdPlayer(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public SVSNativeVideoAdPlayer(@NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SVSNativeVideoAdPlayer(@NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Called by every constructor: inflates the player view, builds the ExoPlayer, registers the
     * state listener that drives the event flow, and creates the timer.
     */
    private void initialize(@NonNull Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        exoPlayerView = (PlayerView) layoutInflater.inflate(R.layout.svs_exo_player_view, null);
        // Hides ExoPlayer's own controls, so playback is driven only through this class's methods.
        exoPlayerView.setUseController(false);
        addView(exoPlayerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        simpleExoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        exoPlayerView.setPlayer(simpleExoPlayer);
        simpleExoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                SVSLog.getSharedInstance().logDebug(TAG, "Exoplayer onPlayerStateChanged: playWhenReady:" + playWhenReady + " playbackState:" + playbackState);

                // Local snapshot, so events carry the ad that was current when the callback began.
                final SVSAdObject thisAdObject = currentAdObject;
                if (thisAdObject == null) {
                    return;
                }

                // if ad did not start yet : wait until the player is ready.
                if (!adHasStarted) {
                    // Before the ad starts, only STATE_READY matters: it means the media is loaded
                    // and can be offered to the caller.
                    if (playbackState == Player.STATE_READY && !adHasStarted) {
                        synchronized (SVSNativeVideoAdPlayer.this) {

                            // if we're there then we're ready to start the ad.
                            if (simpleExoPlayer == null || simpleExoPlayer.getPlaybackState() == Player.STATE_IDLE) {
                                return;
                            }

                            //keep actual duration
                            currentAdDuration = simpleExoPlayer.getDuration();
                            currentAdObject.getVideoMedia().setActualDuration(currentAdDuration);

                            //ready to start ad.
                            adIsWaitingToStart = true;
                            // Progress is 0 because nothing has played yet; a call to startAd()
                            // completes this handshake.
                            fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_READY_TO_START, thisAdObject, currentAdExpirationDate, 0));
                        }
                    }
                }
                // otherwise : account for ended, paused and resumed.
                else {

                    synchronized (SVSNativeVideoAdPlayer.this) {
                        if (simpleExoPlayer != null) {
                            // IDLE after the start comes from stop or reset, so the monitor is
                            // switched off.
                            if (playbackState == Player.STATE_IDLE) {
                                // cancel progress monitor task
                                setMonitorProgressEnabled(false);
                            } else if (playbackState == Player.STATE_ENDED) {
                                // ENDED counts as completion only while playWhenReady is true, so
                                // an end reached while paused fires nothing.
                                if (simpleExoPlayer.getPlayWhenReady()) {

                                    setMonitorProgressEnabled(false);
                                    fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_COMPLETED, thisAdObject, currentAdExpirationDate, simpleExoPlayer.getCurrentPosition()));

                                }
                            } else if (playbackState == Player.STATE_READY) {
                                // READY with playWhenReady means playing: the monitor runs, and
                                // RESUMED fires only when a pause() came before.
                                if (playWhenReady) {
                                    setMonitorProgressEnabled(true);
                                    if (wasPaused) {
                                        fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_RESUMED, thisAdObject, currentAdExpirationDate, simpleExoPlayer.getCurrentPosition()));
                                        wasPaused = false;
                                    }
                                } else {
                                    // READY without playWhenReady stops the monitor. wasPaused
                                    // stays true here, so the next play() produces RESUMED.
                                    setMonitorProgressEnabled(false);
                                    if (wasPaused) {
                                        fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_PAUSED, thisAdObject, currentAdExpirationDate, simpleExoPlayer.getCurrentPosition()));
                                    }
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // An error at position 0 means the ad never played and fires FAILED_TO_START. An
                // error at 12000 ms fires COULD_NOT_COMPLETE with 12000. The ad is then cleared,
                // so later callbacks return early.
                final SVSAdObject thisAdObject = currentAdObject;
                if (thisAdObject != null) {
                    synchronized (SVSNativeVideoAdPlayer.this) {
                        if (simpleExoPlayer != null) {
                            long currentPosition = simpleExoPlayer.getCurrentPosition();
                            if (currentPosition == 0) {
                                fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, thisAdObject, currentAdExpirationDate, currentPosition));
                            } else {
                                fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_COULD_NOT_COMPLETE, thisAdObject, currentAdExpirationDate, currentPosition));
                            }
                        }
                    }
                }

                currentAdObject = null;
            }
        });

        progressMonitorTimer = new Timer("SVSNativeVideoAdPlayer progress timer");
    }

    public void setEnableAdBreakAutoplay(boolean enableAdBreakAutoplay) {
        this.enableAdBreakAutoplay = enableAdBreakAutoplay;
    }

    /**
     * Starts advertisement, once the ad player has signaled that the ad is ready to start.
     */
    synchronized private void startAd(final @NonNull SVSAdObject thisAdObject) {
        // Ensures a single start. The flags are set before the expiry check, so even a failed
        // start counts as started and later calls do nothing.
        if (adHasStarted) {
            return;
        } else {
            adIsWaitingToStart = false;
            adHasStarted = true;
        }

        // if expiration date has been reached or the player is released : ad could not start.
        if (((currentAdExpirationDate - System.currentTimeMillis()) > 0 || !enableAdBreakAutoplay) && simpleExoPlayer != null) {
            // Only the layout change is posted to the main looper; playback is requested right
            // away on the calling thread.
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = exoPlayerView.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    exoPlayerView.setLayoutParams(layoutParams);
                    setVisibility(VISIBLE);
                }
            });
            // start actual playback
            simpleExoPlayer.setPlayWhenReady(true);
            // Fired synchronously on the calling thread while the instance lock is held.
            fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_STARTED, thisAdObject, currentAdExpirationDate, simpleExoPlayer.getCurrentPosition()));
        } else {
            //signal that the ad could not start
            fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, thisAdObject, currentAdExpirationDate, 0));
        }
    }

    @Override
    public void loadAd(@NonNull final SVSAdObject adObject, final long expirationDate) {

        // Clears the previous ad's flags and monitor, and posts a stop of its media before the new
        // ad replaces it.
        reset(false);

        currentAdObject = adObject;
        currentAdExpirationDate = expirationDate;

        // if we don't know the actual duration yet, use the declared one, even if it's 0.
        currentAdDuration = Math.max(adObject.getVideoMedia().getDeclaredDuration(), 0);

        // create the media source for the ExoPlayer
        String mediaURIString = adObject.getVideoMedia().getUrl();
        Uri mediaURI = Uri.parse(mediaURIString);

        // add media caching (if offline mode is active)
        synchronized (creativeMediaURIProviderLock) {
            if (creativeMediaURIProvider != null) {
                Uri possibleLocalUri = creativeMediaURIProvider.getURIForMediaUrl(mediaURIString);
                if (possibleLocalUri != null) {
                    mediaURI = possibleLocalUri;
                }
            }
        }

        // Remaining time in ms, such as 10000 for an expiration 10 s ahead. It serves as both the
        // expiry test and the watchdog delay.
        final int delayBeforeExpiration = (int) (expirationDate - System.currentTimeMillis());
        // The expiry test applies only with autoplay on; with autoplay off, an expired ad still
        // loads.
        if (delayBeforeExpiration < 0 && enableAdBreakAutoplay) {
            // expiration date has passed : don't even bother to start the ad.
            // the event is sent asynchronously, outside of the loadAd() call
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, currentAdObject, currentAdExpirationDate, 0));
                }
            });
        }
        else {

            // configure media source & load it
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(exoPlayerView.getContext(), System.getProperty("http.agent"));
            MediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            try {
                // Uses ExoPlayer's default policy with a minimum retry count of 0. Any Throwable
                // is ignored, leaving the factory's default policy in place.
                mediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0));
            } catch (Throwable ignored) {}

            mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(mediaURI));

            SVSLog.getSharedInstance().logDebug(TAG, "Exoplayer prepare :" + mediaURI);
            // ExoPlayer interactions are pushed on the next event queue iteration, outside of the loadAd() call.
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    synchronized (SVSNativeVideoAdPlayer.this) {
                        if (simpleExoPlayer != null) {
                            simpleExoPlayer.setMediaSource(mediaSource);
                            simpleExoPlayer.prepare();
                        }
                    }
                }
            });

            // create a watchdog task to cancel playback if ad did not start after a while
            // does nothing if the ad is ready to start or has started.
            try {
                // One-shot watchdog at the expiration time. If this same ad neither became ready
                // nor started, it fires FAILED_TO_START with the timeout progress value and stops.
                // If the timer is already cancelled, no watchdog is scheduled.
                progressMonitorTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        synchronized (SVSNativeVideoAdPlayer.this) {
                            // Identity comparison with adObject, not equals(), keeps a
                            // watchdog from a previous load from stopping a newer ad.
                            if (!adIsWaitingToStart && !adHasStarted && currentAdObject != null && currentAdObject == adObject) {
                                SCSUtil.getMainLooperHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ad could not be started
                                        fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, currentAdObject, currentAdExpirationDate, SVSAdPlaybackEvent.TIMEOUT_DEFAULT_PROGRESS));

                                        // stop() also resets the flags, so later player callbacks
                                        // for this ad return early.
                                        stop();
                                    }
                                });

                            }
                        }
                    }
                }, delayBeforeExpiration);
            } catch (Exception e) {}
        }
    }

    @Override
    synchronized public void startAd() {
        // Does nothing without a loaded ad or after a start; otherwise runs the guarded start
        // routine.
        if (currentAdObject != null && !adHasStarted) {
            startAd(currentAdObject);
        }
    }

    /**
     * Resume playback.
     */
    @Override
    synchronized public void play() {
        // Before the start, readiness is driven by the load and start handshake, so play() has no
        // effect then.
        if (adHasStarted && simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Pause playback.
     */
    @Override
    synchronized public void pause() {
        // wasPaused is set even before the start, so the first playing READY after startAd would
        // report RESUMED.
        wasPaused = true;
        if (adHasStarted && simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Stop playback (no resume allowed).
     */
    @Override
    synchronized public void stop() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer.stop();
        }

        // Besides stopping the player here, reset(false) posts another stop and clears all ad
        // state.
        reset(false);
    }

    @Override
    synchronized public void reset(final boolean fullReset) {
        SVSLog.getSharedInstance().logDebug(TAG, "Exoplayer reset");
        setMonitorProgressEnabled(false);

        currentAdObject = null;
        adIsWaitingToStart = false;
        adHasStarted = false;
        wasPaused = false;

        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (SVSNativeVideoAdPlayer.this) {
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.setPlayWhenReady(false);
                        simpleExoPlayer.stop();
                        if(fullReset) {
                            simpleExoPlayer.release();
                            simpleExoPlayer = null;
                            progressMonitorTimer.cancel();
                        }
                    }
                }
            }
        });

    }

    /**
     * Mute/Unmute the ad.
     */
    @Override
    synchronized public void setMuted(boolean isMuted) {

        if (simpleExoPlayer == null) {
            return;
        }

        // storedVolume of -1 means unmuted. Muting at volume 0.8 stores 0.8 and sets 0; unmuting
        // restores 0.8 and stores -1. Repeated mute calls do nothing.
        if (storedVolume == -1f && isMuted) {
            storedVolume = simpleExoPlayer.getVolume();
            simpleExoPlayer.setVolume(0);
        } else if (storedVolume >= 0 && !isMuted) {
            simpleExoPlayer.setVolume(storedVolume);
            storedVolume = -1f;
        }
    }

    /**
     * Set media volume level, from 0.0 (mute) to 1.0 (full).
     *
     * @param volume The desired volume level.
     */
    @Override
    synchronized public void setVolumeLevel(float volume) {
        // While muted the new level is only saved. For example, muted with 0.8 stored,
        // setVolumeLevel(0.5) and then unmuting plays at 0.5.
        if (storedVolume >= 0) {
            // we're on mute : just update this value for later unmuting
            storedVolume = volume;
        } else {
            if (simpleExoPlayer != null) {
                simpleExoPlayer.setVolume(volume);
            }
        }
    }

    /**
     * Gets current media volume level, from 0.0 (mute) to 1.0 (full).
     *
     * @return The current volume level.
     */
    @Override
    public float getVolumeLevel() {
        // Reads the player's volume, which is 0 while muted, and returns 0 once the player is
        // released.
        if (simpleExoPlayer != null) {
            return simpleExoPlayer.getVolume();
        } else {
            return 0f;
        }
    }

    @Override
    synchronized public boolean isPlaying() {
        // Reflects the intent to play, so it is also true while the player is buffering.
        return (simpleExoPlayer != null && simpleExoPlayer.getPlayWhenReady());
    }

    /**
     * Gets the current playback position in milliseconds since media start.
     *
     * @return a long integer representing the elapsed time from the start of playback in milliseconds.
     */
    @Override
    public long getCurrentPosition() {
        // Returns -1 once a full reset has released the player.
        return (simpleExoPlayer != null) ? simpleExoPlayer.getCurrentPosition() : -1;
    }

    /**
     * Gets the current video duration in milliseconds.
     *
     * @return a long integer representing the duration in milliseconds or -1 if the duration is not defined.
     */
    @Override
    public long getTotalTime() {
        // The declared duration until the media is ready, then the player's measured duration.
        return currentAdDuration;
    }

    @Override
    public void setVideoTrackingEventListener(VideoTrackingEventListener trackingEventListener) {
        // do nothing.
    }

    /**
     * Add a {@link SVSAdPlaybackEvent.OnAdPlaybackEventListener} to this {@link SVSNativeVideoAdPlayer}, which will trigger
     * callback method at every important event during ad playback.
     *
     * @param eventListener the SVSAdPlaybackEvent.OnAdPlaybackEventListener to add.
     */
    @Override
    public void addAdPlaybackEventListener(SVSAdPlaybackEvent.OnAdPlaybackEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    /**
     * Remove a {@link SVSAdPlaybackEvent.OnAdPlaybackEventListener} from this {@link SVSNativeVideoAdPlayer}.
     *
     * @param eventListener the SVSAdPlaybackEvent.OnAdPlaybackEventListener to remove.
     */
    @Override
    public void removeAdPlaybackEventListener(SVSAdPlaybackEvent.OnAdPlaybackEventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    private void fireAdPlayerEvent(SVSAdPlaybackEvent event) {
        // Listeners run synchronously on whichever thread fires the event: the caller's, the main
        // looper, or a player callback.
        for (SVSAdPlaybackEvent.OnAdPlaybackEventListener listener : eventListeners) {
            listener.onAdPlaybackEvent(event);
        }
    }

    //endregion

    //region MonitorTask

    private final Object progressMonitorTaskLock = new Object();
    /**
     * Current monitor task, guarded by progressMonitorTaskLock; null while monitoring is off.
     */
    private ProgressMonitorTask progressMonitorTask;

    /**
     * Compares the player position on each tick with the previous one to report progress, stalls
     * and interruptions.
     */
    private class ProgressMonitorTask extends TimerTask {

        /**
         * Starts at -1, so the first tick always counts as movement.
         */
        long lastPosition = -1;
        long lastMovingTime = -1;
        boolean wasStalled = false;
        /**
         * Ensures COULD_NOT_COMPLETE fires only once per task.
         */
        boolean isKO = false;
        boolean isCancelled = false;

        @Override
        public boolean cancel() {
            // Marks the task, so a runnable already posted by run() returns without firing events
            // after cancellation.
            isCancelled = true;
            return super.cancel();
        }

        private void resetTimeFlags() {
            lastMovingTime = -1;
            lastPosition = -1;
        }

        public void run() {
            // Each tick posts its work to the main looper and runs it under the instance lock.
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    synchronized (SVSNativeVideoAdPlayer.this) {
                        if (simpleExoPlayer == null) {
                            return;
                        }
                        if (isCancelled || simpleExoPlayer == null) {
                            return;
                        }

                        long currentPosition = simpleExoPlayer.getCurrentPosition();
                        // With an unchanged position, the stall time counts from the last
                        // movement. If the last move was at time t, a tick at t+3250 fires STALLED
                        // once, and a tick at t+30250 fires COULD_NOT_COMPLETE and resets, which
                        // cancels this task.
                        if (currentPosition == lastPosition) {
                            long stallTime = System.currentTimeMillis() - lastMovingTime;
                            if (stallTime > 3000) {
                                if (!wasStalled) {
                                    //ad is stalled
                                    fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_STALLED, currentAdObject, currentAdExpirationDate, currentPosition));
                                    wasStalled = true;
                                }

                                // stalled for too long : ad is interrupted
                                if (stallTime > 30000 && !isKO) {
                                    isKO = true;
                                    fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_COULD_NOT_COMPLETE, currentAdObject, currentAdExpirationDate, currentPosition));
                                    SVSNativeVideoAdPlayer.this.reset(false);
                                }
                            }
                        } else {
                            // Moving again: records the time, reports RESUMED if a stall had been
                            // reported, then fires PROGRESS with the position on every moving
                            // tick.
                            lastMovingTime = System.currentTimeMillis();
                            if (wasStalled) {
                                // ad is un-stalled
                                wasStalled = false;
                                fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_RESUMED, currentAdObject, currentAdExpirationDate, currentPosition));
                            }

                            fireAdPlayerEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_PROGRESS, currentAdObject, currentAdExpirationDate, currentPosition));

                        }

                        // Stored for the next tick's comparison.
                        lastPosition = currentPosition;

                    }
                }
            });
        }
    }

    /**
     * Idempotent: enabling while a task exists, or disabling when none does, changes nothing. Each
     * enable creates a fresh task whose first tick comes 250 ms later, and scheduling errors are
     * swallowed.
     */
    private void setMonitorProgressEnabled(boolean isEnabled) {
        synchronized (progressMonitorTaskLock) {
            if (progressMonitorTask != null && !isEnabled) {
                progressMonitorTask.cancel();
                progressMonitorTask = null;
            } else if (progressMonitorTask == null && isEnabled) {
                progressMonitorTask = new ProgressMonitorTask();
                try {
                    progressMonitorTimer.scheduleAtFixedRate(progressMonitorTask, PROGRESS_MONITOR_TASK_PERIOD, PROGRESS_MONITOR_TASK_PERIOD);
                } catch (Exception e) {}
            }
        }
    }

    //endregion

    // region SVSMediaURIProvider implementation

    /**
     * Sets a {@link SVSMediaURIProvider}, which is responsible for providing a local {@link Uri} to play instead of a remote one to the player.
     * This is useful to implement offline mode.
     *
     * @param creativeMediaURIProvider the instance of SVSMediaURIProvider.
     */
    public void setCreativeMediaURIProvider(SVSMediaURIProvider creativeMediaURIProvider) {
        // Uses its own lock, so swapping providers does not wait on the instance lock that guards
        // playback.
        synchronized (creativeMediaURIProviderLock) {
            this.creativeMediaURIProvider = creativeMediaURIProvider;
        }
    }
    //endregion

    // region SVSAdPlayer implementation, geometry

    @Override
    public float getPlayerWidth() {
        // The view's measured width in pixels, 0 before layout.
        return getWidth();
    }

    @Override
    public float getPlayerHeight() {
        return getHeight();
    }

    //endregion
}
