package com.smartadserver.android.instreamsdk.model.adplayerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.smartadserver.android.instreamsdk.model.adobjects.SVSCompanionAdSlot;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Defines the format options in the Ad Player configuration.
 */
public class SVSAdPlayerConfigurationFormatOptions implements Parcelable, Serializable {

    /**
     * JSON keys shared by the "overlays" object (hideDuringPause, resize) and the "companions"
     * object (remove, slot); the parent configuration reads them at package level.
     */
    static final String HIDE_DURING_PAUSE_KEY = "hideDuringPause";
    static final String RESIZE_KEY = "resize";
    static final String REMOVE_COMPANION_KEY = "remove";
    static final String COMPANION_SLOT_KEY = "slot";

    private boolean overlaysHiddenDuringPause;
    private boolean overlaysResized;
    private boolean companionsRemovedAfterAdEnds;
    private SVSCompanionAdSlot companionsAdSlot;

    /**
     * Creates a basic Format options with default values.
     */
    public SVSAdPlayerConfigurationFormatOptions() {
        resetValues();
    }

    /**
     * Creates a basic Format options with given values.
     */
    SVSAdPlayerConfigurationFormatOptions(boolean overlaysHiddenDuringPause, boolean overlaysResized,
                                          SVSCompanionAdSlot companionsAdSlot, boolean companionsRemovedAfterAdEnds) {
        // The slot is stored as given and may be null, meaning no companion slot was configured.
        this.overlaysHiddenDuringPause = overlaysHiddenDuringPause;
        this.overlaysResized = overlaysResized;
        this.companionsAdSlot = companionsAdSlot;
        this.companionsRemovedAfterAdEnds = companionsRemovedAfterAdEnds;
    }

    // Parcelable implementation

    private SVSAdPlayerConfigurationFormatOptions(Parcel in) {
        // Only the three flags are read, in the same order writeToParcel writes them;
        // companionsAdSlot is not part of the parcel data and stays null after unparceling.
        overlaysHiddenDuringPause = in.readByte() != 0;
        overlaysResized = in.readByte() != 0;
        companionsRemovedAfterAdEnds = in.readByte() != 0;
    }

    public static final Creator<SVSAdPlayerConfigurationFormatOptions> CREATOR = new Creator<SVSAdPlayerConfigurationFormatOptions>() {
        @Override
        public SVSAdPlayerConfigurationFormatOptions createFromParcel(Parcel in) {
            return new SVSAdPlayerConfigurationFormatOptions(in);
        }

        @Override
        public SVSAdPlayerConfigurationFormatOptions[] newArray(int size) {
            return new SVSAdPlayerConfigurationFormatOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three flag bytes, in the order the Parcel constructor reads them back.
        dest.writeByte((byte) (overlaysHiddenDuringPause ? 1 : 0));
        dest.writeByte((byte) (overlaysResized ? 1 : 0));
        dest.writeByte((byte) (companionsRemovedAfterAdEnds ? 1 : 0));
    }

    // Getters

    /**
     * Gets the "hide on pause" value for the overlays.
     *
     * @return the "hide on pause" value for the overlays.
     */
    public boolean isOverlaysHiddenDuringPause() {
        return overlaysHiddenDuringPause;
    }

    /**
     * Gets the "autoresize" value for the overlays.
     *
     * @return the "autoresize" value for the overlays.
     */
    public boolean isOverlaysResized() {
        return overlaysResized;
    }

    /**
     * Gets the {@link SVSCompanionAdSlot} to use for the companion ads.
     *
     * @return the {@link SVSCompanionAdSlot} to use for the companion ads.
     * <p>Can be null.</p>
     */
    public SVSCompanionAdSlot getCompanionsAdSlot() {
        return companionsAdSlot;
    }

    /**
     * Gets the "delete companion after ad play" option for companion ads.
     *
     * @return the "delete companion after ad play" option for companion ads.
     */
    public boolean isCompanionsRemovedAfterAdEnds() {
        return companionsRemovedAfterAdEnds;
    }

    // Reset methods

    /**
     * Resets the SVSAdPlayerConfigurationFormatOptions fields to their default values.
     */
    private void resetValues() {
        // Defaults: overlays hidden during pause and resized, companions removed after the ad
        // ends, and no companion slot.
        overlaysHiddenDuringPause = true;
        overlaysResized = true;
        companionsAdSlot = null;
        companionsRemovedAfterAdEnds = true;
    }

    // equals and hashCode

    @Override
    public boolean equals(Object obj) {

        boolean areEqual = (obj == this);

        if (!areEqual && obj instanceof SVSAdPlayerConfigurationFormatOptions) {
            SVSAdPlayerConfigurationFormatOptions formatOptionsObj = ((SVSAdPlayerConfigurationFormatOptions) obj);
            // The slot comparison is null-safe. Reference equality covers both slots being null,
            // and otherwise equals is called on a non-null slot.
            areEqual = this.overlaysHiddenDuringPause == formatOptionsObj.overlaysHiddenDuringPause
                    && this.overlaysResized == formatOptionsObj.overlaysResized
                    && ((this.companionsAdSlot == formatOptionsObj.companionsAdSlot) ||
                    (this.companionsAdSlot != null && this.companionsAdSlot.equals(formatOptionsObj.companionsAdSlot)))
                    && this.companionsRemovedAfterAdEnds == formatOptionsObj.companionsRemovedAfterAdEnds;
        }

        return areEqual;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode accepts a null slot, so hashing matches the null-safe comparison in
        // equals.
        return Arrays.hashCode(new Object[]{overlaysHiddenDuringPause, overlaysResized, companionsAdSlot, companionsRemovedAfterAdEnds});
    }

}
