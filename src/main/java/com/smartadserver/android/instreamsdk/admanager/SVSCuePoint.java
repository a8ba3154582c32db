package com.smartadserver.android.instreamsdk.admanager;

import androidx.annotation.NonNull;

/**
 * A point of the content at which an ad break plays, with the time at which its ad call is made.
 * Cue points are ordered by ad break time.
 */
public class SVSCuePoint implements Comparable<SVSCuePoint> {

    // content position (ms) at which the ad call is made
    private final long adCallTime;

    // content position (ms) at which the ad break plays
    private final long adBreakTime;

    /**
     * @param adCallTime  the content position (ms) at which the ad call is made
     * @param adBreakTime the content position (ms) at which the ad break plays
     */
    public SVSCuePoint(long adCallTime, long adBreakTime) {
        this.adCallTime = adCallTime;
        this.adBreakTime = adBreakTime;
    }

    /**
     * @return the content position (ms) at which the ad call is made
     */
    public long getAdCallTime() {
        return adCallTime;
    }

    /**
     * @return the content position (ms) at which the ad break plays
     */
    public long getAdBreakTime() {
        return adBreakTime;
    }

    @Override
    public int compareTo(@NonNull SVSCuePoint other) {
        // Ties on ad break time are broken by ad call time, so the result is 0 only when both
        // times match. Long.compare avoids the overflow of subtracting the values.
        return adBreakTime != other.adBreakTime ? Long.compare(adBreakTime, other.adBreakTime) : Long.compare(adCallTime, other.adCallTime);
    }

    @NonNull
    @Override
    public String toString() {
        return "Cue point at " + adBreakTime + " ms (ad call at " + adCallTime + " ms)";
    }
}
