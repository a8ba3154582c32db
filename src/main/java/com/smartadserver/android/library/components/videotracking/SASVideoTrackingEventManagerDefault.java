package com.smartadserver.android.library.components.videotracking;

import android.content.Context;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventFactory;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSVideoTrackingEventManager;
import com.smartadserver.android.coresdk.util.SCSAppUtil;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.vast.SCSVastManager;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.SASLibraryInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of an {@link com.smartadserver.android.coresdk.components.trackingeventmanager.SCSVideoTrackingEventManager}.
 * This component can be configured with a list of {@link SCSVideoTrackingEvent}.
 * The events will be fired when the proper @{@link SCSConstants.VideoEvent} is reported, or at given playback time offset, if applicable (@{@link SCSConstants.VideoEvent#MILESTONE_25},
 * @{@link SCSConstants.VideoEvent#MILESTONE_50}, etc.)
 */
public class SASVideoTrackingEventManagerDefault extends SCSVideoTrackingEventManager implements SASVideoTrackingEventManager {

    /** latest playback position, in milliseconds*/
    private long latestPosition = 0L;
    /**
     * When true, the playback-time macro is always sent as "-1" instead of the latest position.
     */
    private final boolean isVPAID;

    /**
     * Constructor.
     * @param trackingEventFactory   The {@link SCSTrackingEventFactory} used to create the tracking events.
     * @param isVPAID  true if the video is VPAID, else false.
     */
    public SASVideoTrackingEventManagerDefault(@NonNull SCSTrackingEventFactory trackingEventFactory, boolean isVPAID) {
        // Starts with an empty map. Per-call macro values come from getVariables.
        super(trackingEventFactory, new HashMap<String, String>());
        this.isVPAID = isVPAID;
    }

    /**
     * Track a video ad event, such as @{@link SCSConstants.VideoEvent#START}, @{@link SCSConstants.VideoEvent#COMPLETE}...
     * @param videoEvent  the video event to track.
     */
    public void trackVideoEvent(@NonNull SCSConstants.VideoEvent videoEvent) {
        trackVideoEvent(videoEvent, getVariables());
    }

    @Override
    public void playbackProgressedToTime(long position) {
        // Stored before forwarding, so this call and later trackVideoEvent calls use the new
        // position in the macro.
        this.latestPosition = position;
        playbackProgressedToTime(position, getVariables());
    }

    /**
     * {@inheritDoc}
     * @return the map
     */
    @Override
    public Map<String, String> getAdditionalMacros() {
        // Without a known application context, the package name is passed as null.
        Context context = SCSUtil.getLastKnownApplicationContext();
        return SCSVastManager.generateDefaultVastMacrosMap(
                (context != null) ? SCSAppUtil.getSharedInstance(context).getPackageName() : null,
                "Smartadserver",
                SASLibraryInfo.getSharedInstance().getVersion(),
                SASConfiguration.getSharedInstance().getIabFrameworksIfAny()
        );
    }

    private Map<String, String> getVariables() {
        Map<String, String> variables = new HashMap<>();
        // The key is the literal text substituted in tracking URLs. The position is sent in
        // seconds, e.g. 12500 ms gives "12.5". Before any progress is reported, the value is
        // "0.0".
        variables.put("num1={[eventValue]}", isVPAID ? "-1" : latestPosition / 1000f + "");

        return variables;
    }


}
