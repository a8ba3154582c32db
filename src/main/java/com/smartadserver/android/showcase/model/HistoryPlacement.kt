/*
 * Pairs a placement with a timestamp, taken at construction by default, to form one history entry.
 */
package com.smartadserver.android.showcase.model

import java.io.Serializable
import java.util.Calendar

/**
 * Placement structure used specifically for history
 */
data class HistoryPlacement(val showcasePlacement: ShowcasePlacement, val timestamp: Calendar = Calendar.getInstance()) :
    Serializable {
    /**
     * The timestamp is ignored, so entries for the same placement made at different times compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is HistoryPlacement && showcasePlacement == other.showcasePlacement
    }

    override fun hashCode(): Int {
        return showcasePlacement.hashCode()
    }
}
