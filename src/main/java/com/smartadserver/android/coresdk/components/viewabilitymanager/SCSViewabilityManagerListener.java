package com.smartadserver.android.coresdk.components.viewabilitymanager;

/**
 * Listener used to report viewability updates of views managed by SCSViewabilityManager instances.
 */
public interface SCSViewabilityManagerListener {
    /**
     * Called once the viewability status of a managed View changes.
     * @param viewabilityStatus new viewability status
     */
    void onViewabilityStatusChange(SCSViewabilityStatus viewabilityStatus);
}
