package com.smartadserver.android.coresdk.components.trackingeventmanager;

/**
 * Viewability tracking event interface. Define viewability trigger criteria and tracking url.
 */
public interface SCSViewabilityTrackingEvent extends SCSTrackingEvent {

    /** Viewability trigger criteria, expressed as the time (in ms) that is needed to remain exposed to be tracked. */
    long getEventExpositionTime();

    /** Viewability trigger criteria, expressed as the exposed area percentage needed to be tracked. */
    double getEventArea();


}
