package com.smartadserver.android.instreamsdk.model.adobjects;

import java.util.Arrays;

/**
 * Class holding data for a companion ad slot for VMAP. This class defines equality and hashCode for all its fields, allowing to use objects of this class inside sets and maps.
 */
public class SVSCompanionAdSlot {
    /**
     * The field is package-private and non-final. Changing it after insertion into a set or map
     * changes the hash.
     */
    String slotId;

    public SVSCompanionAdSlot(String slotId) {
        this.slotId = slotId;
    }

    // Equality methods

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof SVSCompanionAdSlot) {
            // Equal only when this slot's id is non-null and matches the other's. Two slots with
            // null ids match only if they are the same instance.
            return slotId != null && slotId.equals(((SVSCompanionAdSlot) other).slotId);
        } else {
            return false;
        }
    }
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{slotId});
    }
}
