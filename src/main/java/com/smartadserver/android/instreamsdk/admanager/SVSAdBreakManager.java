package com.smartadserver.android.instreamsdk.admanager;

import com.smartadserver.android.instreamsdk.SVSContentPlayerPlugin;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

//! ------- SVSAdBreakManager -------

/**
 * This class is responsible for orchestrating the ad break system: monitoring the content video player progression
 * and notifying the SVSAdBreakManagerListener when an ad break must be loaded, played or cancelled, and when the
 * content player must be started.
 */
class SVSAdBreakManager {

    // scheduling delay in MS
    final static int TIME_INTERVAL = 250;

    // log TAG
    private static final String TAG = "SVSAdBreakManager";

    // content monitoring timer
    private Timer contentMonitoringTimer;

    // cue points, ordered by time in video
    private ArrayList<SVSCuePoint> cuePointList;

    // next ad to play
    private SVSCuePoint nextCuePointToPlay = null;
    /**
     * Stays -1 until the first selection, so the backward-seek check cannot fire before any cue
     * point has been selected.
     */
    private long nextCuePointSelectionTime = -1;

    // minimum interval between two successive ad break
    private long minimumTimeBetweenAdBreaks;

    private boolean contentHasCompleted = false;
    private long lastAdBreakTime = 0;
    private boolean playingAdBreak = false;
    private boolean loadingAdBreak = false;
    private boolean loadingPostRoll = false;
    private boolean prerollPlayed = false;
    private boolean postrollPlayed = false;

    // Flag set when the ad break manager was destroyed
    private boolean wasDestroyed = false;

    // offset
    private long offset = -1;
    // interval
    private long interval = -1;
    /**
     * -1 means no interval countdown has been computed yet; the re-arm check in the
     * unknown-duration branch skips comparisons against it.
     */
    private long timeUntilNextAdBreak = -1;
    /**
     * Counts only the monitoring ticks that pass the not-playing guard, in TIME_INTERVAL steps. It
     * drives scheduling when the content duration is unknown.
     */
    long playbackTime = 0;
    /**
     * Allows one midroll load per interval. It is cleared when a load is attempted and set again
     * when a new interval starts.
     */
    private boolean allowMidrollCall = true;

    // listener on ad call events coming from this ad break manager
    private SVSAdBreakManagerListener adBreakManagerListener;

    // the reference to the content player plugin
    private SVSContentPlayerPlugin contentPlayerPlugin;

    /**
     * Constructor
     *
     * @param adBreakManagerListener : the SVSAdBreakManagerListener on which ad rules are provided
     */
    SVSAdBreakManager(SVSAdBreakManagerListener adBreakManagerListener, SVSContentPlayerPlugin contentPlayerPlugin) {
        this.adBreakManagerListener = adBreakManagerListener;
        this.contentPlayerPlugin = contentPlayerPlugin;
    }

    //! ------- Public Ad Break Lifecycle Methods -------

    /**
     * Notifies the ad break manager that an ad break has completed.
     *
     * @param adBreakType the type of the completed ad break
     * @param adCount the last ad break time is only updated when this value is greater than 0
     */
    synchronized void onAdBreakComplete(SVSAdBreakType adBreakType, int adCount) {
        // An ad break with no ads does not restart the minimum-delay clock.
        if (adCount > 0) {
            // store last ad break playing time
            lastAdBreakTime = System.currentTimeMillis();
        }
        // search next pod to play
        selectNextCuePoint(contentPlayerPlugin.getCurrentPosition(), true);
        // With afterAdBreakPlayed true, cue points whose ad call time has already passed are
        // skipped. Example: with a call time of 55000 and a break time of 60000, a break ending at
        // 60000 does not reselect that cue point.
        playingAdBreak = false;
        loadingAdBreak = false;
        if (adBreakType == SVSAdBreakType.POSTROLL) {
            postrollPlayed = true;
        }
    }


    /**
     * When the content video is done playing the ad break manager must play its postroll if need be.
     */
    synchronized void notifyContentHasCompleted() {

        // prevent multiple notifyContentHasCompleted calls
        if (!contentHasCompleted && !wasDestroyed) {
            // Both the player and the monitoring tick can report completion, so the flag makes
            // every call after the first a no-op.
            contentHasCompleted = true;

            // stop monitoring
            stopMonitoringContent();

            // postroll in needed ?
            if (!postrollPlayed && shouldDisplayPostRoll()) {
                // The monitoring tick may already have started the postroll load during the
                // anticipation window. In that case only the play request is sent.
                if (!loadingPostRoll) {
                    triggerAdBreakLoad(SVSAdBreakType.POSTROLL, 0);
                }

                triggerAdBreakPlay(SVSAdBreakType.POSTROLL);
                loadingPostRoll = false;
                postrollPlayed = true;
            }
        }
    }

    /**
     * Called when the SVSAdBreakManager has to release all its ressources: stops the content monitoring.
     * The ad break manager can not be used anymore afterwards.
     */
    public synchronized void onDestroy() {
        SVSLog.getSharedInstance().logDebug(TAG, "SVSAdBreakManager onDestroy()");

        // reset ad break manager
        stopMonitoringContent();
        // After this, all timer-driven work and every load or play trigger return early.
        wasDestroyed = true;
    }

    boolean hasContentCompleted() {
        return contentHasCompleted;
    }

    //! ------- Story Walk on Content -------

    /**
     * This method is the way the ad manager selects the next pod to play.
     * It is based on content playback position.
     * It sets the nextCuePointToPlay attribute.
     *
     * @param playbackPosition   the playback position from which we should search the next ad break
     * @param afterAdBreakPlayed true when this method is called directly after an adbreak was played (ending at playbackPosition).
     *                           If false, the first cue point whose ad break time is greater or equal to playbackPosition is selected.
     *                           If true, playbackPosition must also be strictly lower than the cue point ad call time.
     */
    private synchronized void selectNextCuePoint(long playbackPosition, boolean afterAdBreakPlayed) {

        // null any previous nextCuePointToPlay
        nextCuePointToPlay = null;

        // update cache time
        nextCuePointSelectionTime = playbackPosition;

        // browse the cue point list from current position
        if (cuePointList != null) {
            for (SVSCuePoint cuePoint : cuePointList) {
                long adBreakTime = cuePoint.getAdBreakTime();

                // The list is sorted, so the first match is the earliest eligible cue point.
                if (adBreakTime >= playbackPosition) {
                    if (!afterAdBreakPlayed || playbackPosition < cuePoint.getAdCallTime()) {
                        // this cue point is a valid candidate: set it as the nextCuePointToPlay and stop walking the list
                        nextCuePointToPlay = cuePoint;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Main loop of the SVSAdBreakManager.
     * This method is called every TIME_INTERVAL ms to monitor the playback time of the content player plugin.
     */
    public void monitorContentPlugin() {

        if (wasDestroyed)
            return;

        long currentTime = contentPlayerPlugin.getCurrentPosition();
        long duration = contentPlayerPlugin.getContentDuration();

        // if the Content Player is not Playing and currentTime < duration
        // there is nothing to do, we can return
        if (!contentPlayerPlugin.isPlaying() && (currentTime < duration || duration == -1)) {
            return;
        }

        //increment timer counter
        playbackTime += TIME_INTERVAL;

        // has the content completed playing ?
        if (duration > 0 && currentTime >= duration && nextCuePointToPlay == null) {
            // content play is completed -> we call the very same method than if the video
            // really notified that its playing has completed
            notifyContentHasCompleted();
            return;
        }

        // if the cue point selection time is greater than the current playback position (the user has seeked backward),
        // we cancel the pending ad call and search the next cue point again
        boolean scrollBackward = nextCuePointSelectionTime > currentTime;
        // While an ad break is playing, a position lower than the last selection time is not
        // treated as a seek.
        if (duration > 0 && cuePointList != null && scrollBackward && !playingAdBreak) {
            adBreakManagerListener.onAdCallCancelRequested();
            loadingPostRoll = false;
            loadingAdBreak = false;
            selectNextCuePoint(currentTime, false);
        }

        // Check if it's time to play the next pod -----
        long timeSinceLastAdBreak = System.currentTimeMillis() - lastAdBreakTime;
        if (duration > 0) {

            SVSCuePoint nextCuePoint = nextCuePointToPlay;
            if (nextCuePoint != null) {
                // midroll or overlay break are possible

                if (shouldDisplayMidRoll()) {
                    // Clamped at 0, so the value reaches exactly 0 once the position passes the
                    // break time; that is what playFromStory tests.
                    long timeUntilNextAdBreak = Math.max(nextCuePoint.getAdBreakTime() - currentTime, 0);
                    boolean playFromStory = (timeUntilNextAdBreak == 0);

                    if (!loadingAdBreak) {

                        // Time since the last break plus the wait still to come. Example: a break
                        // 20 s ago and 5 s left gives 25 s, which is compared against the minimum
                        // delay. With lastAdBreakTime at 0 the sum is huge, so the first break is
                        // never discarded.
                        long timeBeforeNextBreaking = timeSinceLastAdBreak + Math.max(0, nextCuePoint.getAdBreakTime() - currentTime);

                        // Loading starts only after the cue point's ad call time, which is the
                        // break time minus the anticipation time.
                        if (currentTime > nextCuePoint.getAdCallTime()) {
                            if (timeBeforeNextBreaking < minimumTimeBetweenAdBreaks) {
                                // not enough time since the last ad break -> discard this cue point
                                // and select the next one
                                SVSLog.getSharedInstance().logDebug(TAG, "minimumTimeBetweenAdBreaks not reached -> Discard next cue point:" + nextCuePoint);
                                nextCuePointToPlay = null;
                                selectNextCuePoint(currentTime, false);
                            } else {
                                triggerAdBreakLoad(SVSAdBreakType.MIDROLL, timeUntilNextAdBreak);
                            }
                        }
                    }

                    // minimum time to play the ad break requested
                    long timeSinceLastAdBreakPlayed = System.currentTimeMillis() - lastAdBreakTime;
                    // Checked again at play time, because a break may have ended after the load
                    // was triggered.
                    boolean allowAdBreak = timeSinceLastAdBreakPlayed > minimumTimeBetweenAdBreaks;

                    // Plays only once the break time is reached, a load has been triggered, and no
                    // break is already playing.
                    if (playFromStory && loadingAdBreak && !playingAdBreak) {

                        if (allowAdBreak) {
                            triggerAdBreakPlay(SVSAdBreakType.MIDROLL);
                        } else {
                            // minimum time since the last ad break not reached, cancel the ad break
                            adBreakManagerListener.onAdCallCancelRequested();
                            loadingPostRoll = false;
                            loadingAdBreak = false;
                            selectNextCuePoint(currentTime, false);
                        }
                    }
                }
            }

            // Check if it's time to play the post-roll if not already played

            if (!postrollPlayed && shouldDisplayPostRoll() && nextCuePointToPlay == null) {
                // Example: a duration of 600000 and an anticipation of 5000 start the postroll
                // load at 595000.
                long postrollLoadTime = duration - adBreakManagerListener.getAdBreakRequestAnticipationTime();
                if (!loadingPostRoll && currentTime >= postrollLoadTime) {

                    // postroll is loaded when the content player reaches the adBreakRequestAnticipationTime value before the duration,
                    // and only when no midroll cue point remains to be played
                    triggerAdBreakLoad(SVSAdBreakType.POSTROLL, Math.max(duration - currentTime, 0));

                    // Marks the load as started so that notifyContentHasCompleted requests play
                    // without loading a second time.
                    loadingPostRoll = true;
                }
            }

        } else {
            // content without known duration: ad breaks are scheduled with offset and interval

            if (shouldDisplayMidRoll()) {
                // An offset of 0 is moved to one interval, so the first break comes after one
                // interval rather than at once.
                if (offset == 0) {
                    offset = interval;
                }

                // compute timeUntilNextAdBreak in case we are before offset or between offset and the next trigger offset + n* interval

                long remain;
                if (interval > 0 && playbackTime >= offset) {
                    // Example: offset 60000, interval 300000 and playbackTime 100000 give 300000 -
                    // 40000 = 260000. The interval must be non-zero here, or the modulo throws
                    // ArithmeticException.
                    remain = interval - (playbackTime - offset) % interval;
                } else {
                    remain = offset - playbackTime;
                }

                // next remaining time until next ad break
                long oldValue = timeUntilNextAdBreak;
                timeUntilNextAdBreak = remain;

                // remain jumps upward only when a new interval begins, so the next load is allowed
                // again.
                if (oldValue != -1 && remain > oldValue) {
                    allowMidrollCall = true;
                }

                // compute countDownTimer diff
                long timeBeforeNextBreaking = timeSinceLastAdBreak + remain;
                boolean allowAdBreak = timeBeforeNextBreaking > minimumTimeBetweenAdBreaks;

                // call load
                if (timeUntilNextAdBreak - adBreakManagerListener.getAdBreakRequestAnticipationTime() <= TIME_INTERVAL && allowMidrollCall) {
                    // Cleared even when the break is discarded, so a discarded interval is not
                    // retried before the next one.
                    allowMidrollCall = false;
                    if (allowAdBreak) {
                        triggerAdBreakLoad(SVSAdBreakType.MIDROLL, remain);
                    } else {
                        SVSLog.getSharedInstance().logDebug(TAG, "minimumTimeBetweenAdBreaks not reached -> Discard next interval ad break");
                    }
                }

                // play if loaded
                if ((timeUntilNextAdBreak <= TIME_INTERVAL) && loadingAdBreak && !playingAdBreak) {
                    // Plays when the break is less than one tick away and a load was triggered.
                    triggerAdBreakPlay(SVSAdBreakType.MIDROLL);
                }
            }
        }
    }

    //! ------- Manage Ad Break Starting -------

    /**
     * Starts the ad break manager: generates the cue points and triggers the preroll if needed.
     */
    synchronized void start() {

        if (wasDestroyed) {
            return;
        }

        // All state is reset, so start can run again on the same instance.
        lastAdBreakTime = 0;
        contentHasCompleted = false;
        playingAdBreak = false;
        loadingAdBreak = false;
        loadingPostRoll = false;
        prerollPlayed = false;
        postrollPlayed = false;

        offset = -1;
        interval = -1;
        playbackTime = 0;

        // reset cue point list
        cuePointList = new ArrayList<>();

        // content duration
        long videoDuration = contentPlayerPlugin.getContentDuration();


        // ad call ad break
        SVSAdRule currentAdRule = adBreakManagerListener.getCurrentAdRule();
        if (currentAdRule != null) {
            SVSAdRuleData[] adRuleArray = currentAdRule.getAdRuleDatas();
            if (adRuleArray != null) {
                for (SVSAdRuleData rowData : adRuleArray) {
                    SVSAdBreakType adBreakType = rowData.getType();
                    if (adBreakType == SVSAdBreakType.MIDROLL || adBreakType == SVSAdBreakType.OVERLAY) {

                        // With an unknown duration, each midroll or overlay row overwrites offset
                        // and interval, so the last such row wins.
                        if (videoDuration == -1) {
                            offset = rowData.getOffset();
                            interval = rowData.getInterval();

                        } else {
                            long[] absoluteTimesFromRule = rowData.getAbsoluteTimes(videoDuration);

                            // create a cue point for each position of the ad rule
                            for (int i = 0; i < absoluteTimesFromRule.length; i++) {

                                // The ad call time is floored at 0. Example: a break at 3000 with
                                // an anticipation of 5000 gives an ad call time of 0.
                                SVSCuePoint cuePoint = new SVSCuePoint(Math.max(0, absoluteTimesFromRule[i] - adBreakManagerListener.getAdBreakRequestAnticipationTime()), absoluteTimesFromRule[i]);
                                cuePointList.add(cuePoint);
                            }

                            // and order it
                            Collections.sort(cuePointList);
                        }
                    }
                }

            }

            // Sent whenever an ad rule exists, even if the list is empty.
            adBreakManagerListener.onCuePointsGenerated(cuePointList);
            // used to prevent from playing ad breaks too close to each other
            minimumTimeBetweenAdBreaks = currentAdRule.getMinimumDelayBetweenAdBreaks();
        }

        // preroll
        if (shouldDisplayPreRoll() && !prerollPlayed) {
            // Load and play are requested back to back; the content start request is made only in
            // the else branch.
            triggerAdBreakLoad(SVSAdBreakType.PREROLL, 0);
            triggerAdBreakPlay(SVSAdBreakType.PREROLL);
            prerollPlayed = true;

        } else {
            // With no preroll, the content start is requested right away, still tagged with
            // PREROLL.
            adBreakManagerListener.onStartContentPlayerRequested(SVSAdBreakType.PREROLL);
        }

    }

    /**
     * @return true if a preRoll must be displayed
     */
    private boolean shouldDisplayPreRoll() {
        SVSAdRule currentAdRule = adBreakManagerListener.getCurrentAdRule();
        return (currentAdRule != null) && (currentAdRule.hasAdBreak(SVSAdBreakType.PREROLL));
    }

    /**
     * @return true if a midRoll ad break must be displayed
     */
    private boolean shouldDisplayMidRoll() {
        SVSAdRule currentAdRule = adBreakManagerListener.getCurrentAdRule();
        return (currentAdRule != null) && (currentAdRule.hasAdBreak(SVSAdBreakType.MIDROLL));
    }

    /**
     * @return true if a postRoll must be displayed
     */
    private boolean shouldDisplayPostRoll() {
        SVSAdRule currentAdRule = adBreakManagerListener.getCurrentAdRule();
        return (currentAdRule != null) && (currentAdRule.hasAdBreak(SVSAdBreakType.POSTROLL));
    }

    /**
     * Triggers an ad call request for the given ad break type.
     * Callback onAdCallRequested will be called on the SVSAdBreakManagerListener.
     *
     * @param adBreakType      the type of the ad break to display
     * @param timeUntilAdBreak the time before the ad break begins
     */
    private synchronized void triggerAdBreakLoad(SVSAdBreakType adBreakType, long timeUntilAdBreak) {

        SVSLog.getSharedInstance().logDebug(TAG, "triggerAdBreakLOAD : " + adBreakType);

        // After destroy, neither the flag nor the listener is touched.
        if (!wasDestroyed) {
            loadingAdBreak = true;
            // trigger ad call part 1: ad call request

            adBreakManagerListener.onAdCallRequested(adBreakType, timeUntilAdBreak);
        }
    }

    /**
     * Asks the play of the ad break. Callback onAdBreakPlayRequested will be called on the SVSAdBreakManagerListener.
     *
     * @param adBreakType : the type of the ad break to play.
     */
    private synchronized void triggerAdBreakPlay(SVSAdBreakType adBreakType) {

        SVSLog.getSharedInstance().logDebug(TAG, "triggerAdBreakPLAY : " + adBreakType);

        if (!wasDestroyed) {
            adBreakManagerListener.onAdBreakPlayRequested(adBreakType);
            // Set only after the listener has been called.
            playingAdBreak = true;
        }
    }

    //! ------- helper methods -------

    /**
     * Starts the content plugin monitoring by running a timer.
     * This is the way we implement a player listener system for players which have no listener capability.
     */
    void startMonitoringContent() {
        // Calling this again while a timer exists does nothing.
        if (contentMonitoringTimer == null) {
            SVSLog.getSharedInstance().logDebug(TAG, "START monitoring content");
            contentMonitoringTimer = new Timer();
            MonitoringTask monitoringTask = new MonitoringTask();

            // A cue point is selected before scheduling, because the first tick runs immediately
            // (delay 0) on the timer thread.
            selectNextCuePoint(contentPlayerPlugin.getCurrentPosition(), false);
            contentMonitoringTimer.schedule(monitoringTask, 0, TIME_INTERVAL);
        }
    }

    /**
     * Stops the content plugin monitoring
     */
    void stopMonitoringContent() {
        if (contentMonitoringTimer != null) {
            SVSLog.getSharedInstance().logDebug(TAG, "STOP monitoring content");
            // A cancelled Timer cannot be rescheduled, so it is dropped and the next start creates
            // a new one.
            contentMonitoringTimer.cancel();
            contentMonitoringTimer = null;
        }
    }

    public SVSCuePoint getNextCuePointToPlay() {
        return nextCuePointToPlay;
    }

    /**
     * Class used to schedule periodic ad call monitoring.
     */
    private class MonitoringTask extends TimerTask {
        /**
         * Calls monitorContentPlugin.
         */
        @Override
        public synchronized void run() {
            // This locks the manager, so the tick and the manager's synchronized methods do not
            // interleave.
            synchronized (SVSAdBreakManager.this) {
                monitorContentPlugin();
            }
        }
    }
}
