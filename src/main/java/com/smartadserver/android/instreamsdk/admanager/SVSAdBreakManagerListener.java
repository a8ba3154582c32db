package com.smartadserver.android.instreamsdk.admanager;

import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

import java.util.ArrayList;

/**
 * Listener of an {@link SVSAdBreakManager}: loads and plays the ad breaks it asks for, and tells it the ad rule in use.
 */
interface SVSAdBreakManagerListener {

    /**
     * The ad break of the given type must be loaded.
     *
     * @param adBreakType      the type of the ad break
     * @param timeUntilAdBreak the time (ms) before the ad break plays
     */
    void onAdCallRequested(SVSAdBreakType adBreakType, long timeUntilAdBreak);

    /**
     * The ad break of the given type must be played.
     */
    void onAdBreakPlayRequested(SVSAdBreakType adBreakType);

    /**
     * The ad call in progress must be cancelled.
     */
    void onAdCallCancelRequested();

    /**
     * The content player must be started (no ad break plays before it).
     */
    void onStartContentPlayerRequested(SVSAdBreakType adBreakType);

    /**
     * The cue points of the content were generated from the ad rule.
     */
    void onCuePointsGenerated(ArrayList<SVSCuePoint> cuePoints);

    /**
     * @return the time (ms) by which an ad call precedes its ad break
     */
    long getAdBreakRequestAnticipationTime();

    /**
     * @return the ad rule selected for the content, or null
     */
    SVSAdRule getCurrentAdRule();
}
