package com.smartadserver.android.instreamsdk.components;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventFactory;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSVideoTrackingEventManager;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.util.SCSAppUtil;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.vast.SCSVastManager;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConstants;
import com.smartadserver.android.instreamsdk.util.SVSLibraryInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of an {@link SVSVideoTrackingEventManager}: the tracking URLs get the default VAST macros and
 * the position of the ad in its ad break ([ABPOS]).
 */
public class SVSVideoTrackingEventManagerDefault extends SCSVideoTrackingEventManager implements SVSVideoTrackingEventManager {

    // position of the ad in its ad break (1 for the first ad), 0 if unknown
    private int currentAdPodPosition = 0;

    /**
     * @param trackingEventFactory the factory providing the tracking events of the ad
     */
    public SVSVideoTrackingEventManagerDefault(@NonNull SCSTrackingEventFactory trackingEventFactory) {
        // The parent gets an empty macro map. This class supplies its macros through
        // getAdditionalMacros.
        super(trackingEventFactory, new HashMap<String, String>());
    }

    /**
     * @param currentAdPodPosition the position of the ad in its ad break, 1 for the first ad
     */
    public void setCurrentAdPodPosition(int currentAdPodPosition) {
        // Only a positive position adds ABPOS; 0 or a negative value leaves it out.
        this.currentAdPodPosition = currentAdPodPosition;
    }

    @Override
    public void trackVideoEvent(@NonNull SCSConstants.VideoEvent videoEvent) {
        // An empty map means no macros specific to this event.
        trackVideoEvent(videoEvent, new HashMap<String, String>());
    }

    /**
     * The video tracking events do not depend on the viewability of the player: the status is not used.
     */
    @Override
    public void viewabilityUpdated(@Nullable SCSViewabilityStatus viewabilityStatus) {
    }

    @Override
    public void playbackProgressedToTime(long playbackTime) {
        playbackProgressedToTime(playbackTime, new HashMap<String, String>());
    }

    /**
     * {@inheritDoc}
     * @return the default VAST macros, with ABPOS once the position of the ad is known
     */
    @Override
    public Map<String, String> getAdditionalMacros() {
        // The map is rebuilt on each call, so a position set after construction is taken into
        // account.
        return SVSVideoTrackingEventManagerDefault.macros(currentAdPodPosition);
    }

    /**
     * @return the default VAST macros of the instream library, with ABPOS when the position is known
     */
    static Map<String, String> macros(int adPodPosition) {
        // Without a known application context, the package name is passed as null.
        Context context = SCSUtil.getLastKnownApplicationContext();
        Map<String, String> macros = SCSVastManager.generateDefaultVastMacrosMap(
                (context != null) ? SCSAppUtil.getSharedInstance(context).getPackageName() : null,
                SVSConstants.OpenMeasurement.PARTNER_NAME,
                SVSLibraryInfo.getSharedInstance().getVersion(),
                SVSConfiguration.getSharedInstance().getIabFrameworksIfAny());
        // For the third ad of a break, [ABPOS] becomes 3. Without a known position the macro is
        // absent.
        if (adPodPosition > 0) {
            macros.put(SVSConstants.EventTracking.AB_POS_MACRO, String.valueOf(adPodPosition));
        }
        return macros;
    }
}
