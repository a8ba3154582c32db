package com.smartadserver.android.coresdk.vast;

import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * A VAST &lt;UniversalAdId&gt; node: the registry and the id of a creative in it.
 */
public class SCSVastUniversalAdId {

    @Nullable
    private final String idRegistry;

    @Nullable
    private final String idValue;

    SCSVastUniversalAdId(@Nullable String idRegistry, @Nullable String idValue) {
        this.idRegistry = idRegistry;
        this.idValue = idValue;
    }

    /**
     * @return true if both the registry and the id are known ("unknown" is the VAST value for an unknown one)
     */
    public boolean isValid() {
        // The comparison ignores case, so "UNKNOWN" also makes the id invalid, and an empty field
        // counts as unknown too.
        return idRegistry != null && !idRegistry.isEmpty() && !"unknown".equalsIgnoreCase(idRegistry)
                && idValue != null && !idValue.isEmpty() && !"unknown".equalsIgnoreCase(idValue);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SCSVastUniversalAdId)) {
            return false;
        }
        SCSVastUniversalAdId id = (SCSVastUniversalAdId) other;
        // Arrays.equals compares element by element and accepts null fields, so two ids with the
        // same null field are equal.
        return Arrays.equals(new String[]{idRegistry, idValue}, new String[]{id.idRegistry, id.idValue});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new String[]{idRegistry, idValue});
    }
}
