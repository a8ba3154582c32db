package com.smartadserver.android.coresdk.components.viewabilitymanager;

import android.graphics.Rect;

import java.util.Arrays;

/**
 * Class representing the viewability status of a View at a given point in time.
 */
public class SCSViewabilityStatus {

    private boolean viewable;
    private double percentage;
    private Rect relativeVisibleBounds;

    /**
     * Deprecated constructor.
     * @param viewable will be set to true if the view was considered viewable at the time of calculation, false otherwise.
     * @param percentage the percentage of the overall view surface that was considered visible at the time of calculation.
     * @deprecated use the new constructor {@link #SCSViewabilityStatus(boolean, double, Rect)}
     */
    @Deprecated
    public SCSViewabilityStatus(final boolean viewable, final double percentage) {
        // An empty Rect stands in for the bounds so that equals and hashCode never meet a null
        // rectangle.
        this(viewable, percentage, new Rect());
    }

    /**
     * Constructor.
     * @param viewable will be set to true if the view was considered viewable at the time of calculation, false otherwise.
     * @param percentage the percentage of the overall view surface that was considered visible at the time of calculation.
     * @param rect the viewable rectangle relative to the ViewabilityManager's reference view.
     */
    public SCSViewabilityStatus(final boolean viewable, final double percentage, final Rect rect) {
        this.viewable = viewable;
        this.percentage = percentage;
        // The rect is copied so that later changes to the caller's Rect cannot change a stored
        // status or its equality.
        this.relativeVisibleBounds = new Rect(rect);
    }

    /**
     * Getter for viewable.
     * @return true if the view was considered viewable at the time of calculation, false otherwise.
     */
    public boolean isViewable() {
        return viewable;
    }

    /**
     * Getter for percentage.
     * @return the percentage of the overall view surface that was considered visible at the time of calculation.
     */
    public double getPercentage() {
        return percentage;
    }

    /**
     * Getter for relativeVisibleBounds.
     * @return the bounds of the visible rectangle representing the visible content in the global viewport.
     */
    public Rect getRelativeVisibleBounds() {
        return relativeVisibleBounds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SCSViewabilityStatus)) return false;
        SCSViewabilityStatus status = (SCSViewabilityStatus) o;
        // Double.compare makes two NaN percentages equal, so a view whose bounds keep a zero
        // surface does not fire the listener on every tick.
        return viewable == status.viewable &&
                Double.compare(status.percentage, percentage) == 0 &&
                relativeVisibleBounds.equals(status.relativeVisibleBounds);
    }

    @Override
    public int hashCode() {
        // The values are boxed into an array so the hash uses the same three fields as equals.
        return Arrays.hashCode(new Object[]{viewable, percentage, relativeVisibleBounds});
    }

}
