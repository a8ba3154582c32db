package com.smartadserver.android.instreamsdk.model.adbreak.event;

import androidx.annotation.NonNull;

import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

/**
 * Event of an ad break, sent to the listeners of an {@link com.smartadserver.android.instreamsdk.admanager.SVSAdManager}.
 */
public class SVSAdBreakEvent {

    /**
     * The ad break failed: no ad was played.
     */
    public static final int AD_BREAK_FAILED = 0;
    /**
     * The ad break started: its first ad plays.
     */
    public static final int AD_BREAK_STARTED = 1;
    /**
     * The ad break ended after playing at least one ad.
     */
    public static final int AD_BREAK_ENDED = 2;
    /**
     * The ad break is ready and waits for the application to start it (ad break autoplay disabled).
     */
    public static final int AD_BREAK_READY = 3;

    private final SVSAdBreakType adBreakType;
    private final int type;
    private final String label;
    private final int numberOfAds;
    private final int duration;

    /**
     * @param adBreakType the type of the ad break
     * @param type        the type of event: {@link #AD_BREAK_FAILED}, {@link #AD_BREAK_STARTED}, {@link #AD_BREAK_ENDED} or {@link #AD_BREAK_READY}
     * @param label       additional information (cue point of a midroll, reason of an end or failure)
     * @param numberOfAds the number of ads played, for an ended ad break
     * @param duration    the time (ms) of ads watched, for an ended ad break
     */
    public SVSAdBreakEvent(SVSAdBreakType adBreakType, int type, String label, int numberOfAds, int duration) {
        this.adBreakType = adBreakType;
        this.type = type;
        this.label = label;
        this.numberOfAds = numberOfAds;
        this.duration = duration;
    }

    /**
     * @return the type of the ad break
     */
    public SVSAdBreakType getAdBreakType() {
        return adBreakType;
    }

    /**
     * @return the type of event: {@link #AD_BREAK_FAILED}, {@link #AD_BREAK_STARTED}, {@link #AD_BREAK_ENDED} or {@link #AD_BREAK_READY}
     */
    public int getType() {
        return type;
    }

    /**
     * @return a description of this event, such as "preroll ad break ended: 1 ad(s) played for 2000 ms"
     */
    public String getMessage() {
        // adBreakType must not be null here, unlike in toString.
        String message = adBreakType.getName() + " ad break ";
        switch (type) {
            case AD_BREAK_FAILED:
                message += "failed";
                break;
            case AD_BREAK_STARTED:
                message += "started";
                break;
            case AD_BREAK_ENDED:
                // numberOfAds and duration appear only in ended messages. Other event types ignore
                // them.
                message += "ended: " + numberOfAds + " ad(s) played for " + duration + " ms";
                break;
            case AD_BREAK_READY:
                message += "ready to start";
                break;
            default:
                // An unknown code still gives a message, such as "midroll ad break event 7".
                message += "event " + type;
                break;
        }
        // The label is added only when it is neither null nor empty, for example "midroll ad break
        // started (label)".
        return label != null && !label.isEmpty() ? message + " (" + label + ")" : message;
    }

    @NonNull
    @Override
    public String toString() {
        // This prints the numeric code and the enum constant rather than getMessage(), for example
        // "SVSAdBreakEvent 2 (PREROLL)".
        return "SVSAdBreakEvent " + type + " (" + adBreakType + ")";
    }
}
