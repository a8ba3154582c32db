package com.smartadserver.android.instreamsdk.model.adobjects.media;

import com.smartadserver.android.coresdk.vast.SCSVastTrackingEvent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Object used to hold media data for VPAID or video ads.
 */
public class SVSMediaAdObject {

    /**
     * Media click URL
     */
    private final String clickUrl;
    /**
     * Media click pixels URL
     */
    private final ArrayList<String> clickPixels;
    /**
     * Media VAST tracking events
     */
    private final ArrayList<SCSVastTrackingEvent> trackingEvents;

    /**
     * Creates new {@link SVSMediaAdObject}
     */
    public SVSMediaAdObject(String clickUrl, ArrayList<String> clickPixels, ArrayList<SCSVastTrackingEvent> trackingEvents) {
        // The lists are kept as the same references the caller passed, so later changes to them by
        // the caller show up in this object and in its equals() and hashCode().
        this.clickUrl = clickUrl;
        this.clickPixels = clickPixels;
        this.trackingEvents = trackingEvents;
    }

    /**
     * Equality covers click URL, click pixels and tracking events, so subclasses must call
     * super.equals() to include them.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof SVSMediaAdObject))
            return false;

        SVSMediaAdObject mediaAdObject = (SVSMediaAdObject)o;

        // The click URL comparison is null-safe, but clickPixels and trackingEvents are
        // dereferenced directly, so they must be non-null on this object or equals() throws.
        return !(this.clickUrl != null ? !this.clickUrl.equals(mediaAdObject.clickUrl) : mediaAdObject.clickUrl != null)
                && this.clickPixels.equals(mediaAdObject.clickPixels)
                && this.trackingEvents.equals(mediaAdObject.trackingEvents);

    }

    @Override
    public int hashCode() {
        // Arrays.hashCode delegates to each list's hashCode, so the result depends on list
        // contents and order, in line with List.equals.
        return Arrays.hashCode(new Object[]{this.clickUrl, this.clickPixels, this.trackingEvents});
    }

    /**
     * Returns media click URL
     * @return {@link #clickUrl}
     */
    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * Returns media click pixels URL
     * @return {@link #clickPixels}
     */
    public ArrayList<String> getClickPixels() {
        return clickPixels;
    }

    /**
     * Returns list of tracking events
     * @return {@link #trackingEvents}
     */
    public ArrayList<SCSVastTrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }
}
