package com.smartadserver.android.coresdk.components.viewabilitymanager;

/**
 * Public interface for the SCSViewabilityManager to expose control over the viewability tracking of a view.
 */
public interface SCSViewabilityManagerInterface {

    /**
     * Start the viewability tracking of the target view.
     * This method must be called as soon as the target view has been added to a non-null parent.
     */
    void startViewabilityTracking();

    /**
     * Stops the viewability tracking of the target view.
     * This method must be called as soon as the target view is removed from its parent(s).
     */
    void stopViewabilityTracking();

    /**
     * Calculates and returns the target view viewability status at the time of the method call.
     * This can be used whether viewability tracking is enabled or not.
     * @return a SCSViewabilityStatus object representing the viewability of the target view
     */
    SCSViewabilityStatus getViewabilityStatus();

}
