package com.smartadserver.android.library.components.viewability;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventFactory;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEvent;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSViewabilityTrackingEventManager;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.util.SCSAppUtil;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.vast.SCSVastManager;
import com.smartadserver.android.library.ui.SASNativeVideoLayer;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.SASLibraryInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of an {@link SCSViewabilityTrackingEventManager}.
 * This component can be configured with a list of {@link SCSViewabilityTrackingEvent}.
 * The events will be fired when the proper @{@link SCSViewabilityTrackingEvent} is reported.
 */
public class SASViewabilityTrackingEventManagerDefault extends SCSViewabilityTrackingEventManager implements SASViewabilityTrackingEventManager  {

    private SASNativeVideoLayer nativeVideoLayer;
    /**
     * Guards nativeVideoLayer and previousPlaybackTime across the setter, the macro computation
     * and the interval computation.
     */
    private Object nativeVideoLayerLock = new Object();
    /**
     * -1 means no playback time has been sampled yet for the current layer or tracking session.
     */
    private long previousPlaybackTime = -1L;


    public SASViewabilityTrackingEventManagerDefault(@NonNull SCSTrackingEventFactory trackingEventFactory, @Nullable SASNativeVideoLayer nativeVideoLayer) {
        super(trackingEventFactory, new HashMap<String, String>());
        setNativeVideoLayer(nativeVideoLayer);
    }

    /**
     * Add or remove the reference to the @{@link SASNativeVideoLayer} which is used as the video player in
     * the ad view.
     * @param nativeVideoLayer - @{@link SASNativeVideoLayer} to add or remove, or null to remove a previously added @{@link SASNativeVideoLayer}
     */
    public void setNativeVideoLayer(@Nullable SASNativeVideoLayer nativeVideoLayer) {
        synchronized (nativeVideoLayerLock) {
            // Setting the same layer again keeps the stored time, so the next interval is still
            // measured.
            if (this.nativeVideoLayer != nativeVideoLayer) {
                /* video layer changed, reset the stored playback time */
                previousPlaybackTime = -1L;
                this.nativeVideoLayer = nativeVideoLayer;
            }
        }
    }

    @Override
    public void startViewabilityTracking() {
        // Reset so the first interval after a restart is not measured from a time sampled in an
        // earlier session.
        previousPlaybackTime = -1L;
        super.startViewabilityTracking();
    }

    @Override
    public void stopViewabilityTracking() {
        super.stopViewabilityTracking();
    }

    /**
     * Informs the @{@link SCSViewabilityTrackingEventManager} of an updated viewability status of the ad.
     * Should be called only if viewability tracking has been started.
     * @param viewabilityStatus - @{@link SCSViewabilityStatus} that contains important informations about the ad view and its exposure.
     */
    public void viewabilityUpdated(@Nullable SCSViewabilityStatus viewabilityStatus) {
        super.viewabilityUpdated(viewabilityStatus);
    }

    /**
     * Viewable and viewcount events are specific player events: the current playback time is added to each of those events.
     * @param trackingEvent - @{@link SCSViewabilityTrackingEvent} the event to serve
     * @return overriden variables
     */
    @Override
    public Map<String, String> getVariablesForEvent(SCSViewabilityTrackingEvent trackingEvent) {
        Map<String, String> variables = super.getVariablesForEvent(trackingEvent);
        synchronized (nativeVideoLayerLock) {
            if (nativeVideoLayer != null &&
                    (SCSConstants.ViewabilityEvent.VIEWABLE.toString().equals(trackingEvent.getEventName()) ||
                    SCSConstants.SmartMetric.VIEWCOUNT.toString().equals(trackingEvent.getEventName()))) {
                // The key is the literal URL text substituted. Negative positions become 0, and
                // milliseconds become seconds, e.g. 4200 gives "4.2".
                variables.put("num1={0}&", String.valueOf(Math.max(this.nativeVideoLayer.getCurrentPosition(), 0L) / 1000.0));
            }
        }

        return variables;
    }

    /**
     *
     * @return time interval for viewability events
     */
    @Override
    protected long getTimestampInterval() {
        // -1 is returned when no interval can be measured: on the first sample, or when playback
        // did not move forward.
        long trackingInterval = -1L;
        synchronized (nativeVideoLayerLock) {
            if (nativeVideoLayer != null) {
                long currentPlaybackTime = nativeVideoLayer.getCurrentPosition();
                // For example, previous 3000 and current 3500 give 500. A current of 2800 gives
                // -1, but 2800 still becomes the new previous time.
                if (previousPlaybackTime != -1L && currentPlaybackTime > previousPlaybackTime) {
                    trackingInterval = currentPlaybackTime - previousPlaybackTime;
                }
                previousPlaybackTime = currentPlaybackTime;
            } else {
                // Without a video layer, the interval comes from the parent rather than from
                // playback time.
                return super.getTimestampInterval();
            }
        }
        return trackingInterval;
    }


    /**
     * {@inheritDoc}
     * @return the map
     */
    @Override
    public Map<String, String> getAdditionalMacrosForEvent(SCSViewabilityTrackingEvent trackingEvent) {
        Context context = SCSUtil.getLastKnownApplicationContext();




        // Same default VAST macros as the video tracking manager. The package name is null when no
        // application context is known.
        return SCSVastManager.generateDefaultVastMacrosMap(
                (context != null) ? SCSAppUtil.getSharedInstance(context).getPackageName() : null,
                "Smartadserver",
                SASLibraryInfo.getSharedInstance().getVersion(),
                SASConfiguration.getSharedInstance().getIabFrameworksIfAny()
        );
    }
}
