package com.smartadserver.android.instreamsdk.adplayer;

import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;

/**
 * Represents an event occurring during the ad playback process.
 */
public class SVSAdPlaybackEvent {

    /**
     * Value for an event signaling ad started successfully.
     */
    public static final int AD_PLAYBACK_STARTED = 0;
    /**
     * Value for an event signaling a failure to start an ad.
     */
    public static final int AD_PLAYBACK_FAILED_TO_START = 1;
    /**
     * Value for an event signaling an error occurred during ad playback and and playback is stopped.
     */
    public static final int AD_PLAYBACK_COULD_NOT_COMPLETE = 2;
    /**
     * Value for an event signaling ad completed successfully.
     */
    public static final int AD_PLAYBACK_COMPLETED = 3;
    /**
     * Value for an event signaling ad paused
     */
    public static final int AD_PLAYBACK_PAUSED = 4;
    /**
     * Value for an event signaling ad stalled
     */
    public static final int AD_PLAYBACK_STALLED = 5;
    /**
     * Value for an event signaling ad resumed
     */
    public static final int AD_PLAYBACK_RESUMED = 6;
    /**
     * Value for an event signaling ad playback progress
     */
    public static final int AD_PLAYBACK_PROGRESS = 7;
    /**
     * Value for an event signaling ad is ready to start.
     */
    public static final int AD_PLAYBACK_READY_TO_START = 8;
    /**
     * Value for an event signaling ad skip
     */
    public static final int AD_PLAYBACK_SKIP = 9;
    /**
     * Value for currentProgress when the timout has been reached.
     */
    public static final int TIMEOUT_DEFAULT_PROGRESS = -1;
    /**
     * Value for currentProgress when the associated VAST document has been rejected.
     */
    public static final int UNIVERSAL_AD_ID_POLICY_REJECTED_PROGRESS = -2;
    /**
     * Type of event. One of {@link #AD_PLAYBACK_STARTED}, {@link #AD_PLAYBACK_FAILED_TO_START}, {@link #AD_PLAYBACK_COULD_NOT_COMPLETE},
     * {@link #AD_PLAYBACK_COMPLETED}, {@link #AD_PLAYBACK_PAUSED}, {@link #AD_PLAYBACK_STALLED}, {@link #AD_PLAYBACK_READY_TO_START} {@link #AD_PLAYBACK_PROGRESS}
     */
    private final int type;
    /**
     * Ad object on which the event is linked.
     */
    private final SVSAdObject adObject;
    /**
     * Expiration date UTC timestamp (in millis) associated with this event.
     */
    private final long expirationDate;
    /**
     * Current progress value (millis) of the ad on which the event is linked.
     */
    private final long currentProgress;

    /**
     * Default/internal constructor of {@link SVSAdPlaybackEvent}.
     *
     * @param type            event type, one of {@link #AD_PLAYBACK_STARTED}, {@link #AD_PLAYBACK_FAILED_TO_START}, {@link #AD_PLAYBACK_COULD_NOT_COMPLETE},
     *                        {@link #AD_PLAYBACK_COMPLETED}, {@link #AD_PLAYBACK_PAUSED}, {@link #AD_PLAYBACK_STALLED}, {@link #AD_PLAYBACK_READY_TO_START} {@link #AD_PLAYBACK_PROGRESS}
     * @param adObject        ad object that triggered event
     * @param expirationDate  timestamp when the SVSAdObject is expected to expire
     * @param currentProgress current progress in ms of the ad on which the event occurred
     */
    public SVSAdPlaybackEvent(int type, SVSAdObject adObject, long expirationDate, long currentProgress) {
        // Nothing here checks the arguments: any int is kept as the type, and the ad object may be
        // null. Callers must pass one of the AD_PLAYBACK_* constants.
        this.type = type;
        this.adObject = adObject;
        this.expirationDate = expirationDate;
        // The progress may also be one of the negative markers, TIMEOUT_DEFAULT_PROGRESS (-1) or
        // UNIVERSAL_AD_ID_POLICY_REJECTED_PROGRESS (-2), rather than a real position.
        this.currentProgress = currentProgress;
    }

    /**
     * Return the type of event.
     *
     * @return SVSAdPlaybackEvent.AD_PLAYBACK_STARTED, SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, SVSAdPlaybackEvent.AD_PLAYBACK_COULD_NOT_COMPLETE, SVSAdPlaybackEvent.AD_PLAYBACK_COMPLETED, SVSAdPlaybackEvent.AD_PLAYBACK_PAUSED, SVSAdPlaybackEvent.AD_PLAYBACK_STALLED
     */
    public int getType() {
        // The value can also be AD_PLAYBACK_RESUMED, AD_PLAYBACK_PROGRESS,
        // AD_PLAYBACK_READY_TO_START or AD_PLAYBACK_SKIP, so a switch over this value should
        // handle all ten constants.
        return type;
    }

    /**
     * Return the ad object linked to the event.
     *
     * @return {@link SVSAdObject}
     */
    public SVSAdObject getAdObject() {
        // The same object reference that was passed to the constructor is returned.
        return adObject;
    }

    /**
     * Return the timestamp expiration date linked to the event.
     *
     * @return millis UTC timestamp
     */
    public long getExpirationDate() {
        // The value is stored exactly as given, so its unit and time zone depend on the caller,
        // and an ad counts as expired once the current UTC millis exceed it.
        return expirationDate;
    }

    /**
     * Returns the current progress of the ad when the event occurred.
     *
     * @return the current progress of the ad, expressed in milliseconds
     */
    public long getCurrentProgress() {
        // Check for values below zero before using this as a position: -1 means the timeout was
        // reached and -2 means the VAST document was rejected.
        return currentProgress;
    }

    /**
     * Simple interface to be implement to listener to {@link SVSAdPlaybackEvent}
     */
    public interface OnAdPlaybackEventListener {
        /**
         * Method called when an {@link SVSAdPlaybackEvent} was generated
         *
         * @param playbackEvent the ad event
         */
        void onAdPlaybackEvent(SVSAdPlaybackEvent playbackEvent);

        /**
         * Method called when the user has a clicked on the ad
         *
         * @param clickThroughUrl url associated to the ad.
         */
        void onAdPlaybackClickThroughEvent(String clickThroughUrl);

    }

}
