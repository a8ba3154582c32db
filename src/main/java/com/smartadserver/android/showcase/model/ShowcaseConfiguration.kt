package com.smartadserver.android.showcase.model

import java.io.Serializable

/**
 * A class containing all the data of the ShowCase configuration.
 *
 * Data class.
 * 
 * @param categories
 * List of all categories. Think of this list as the root of a tree.
 */
data class ShowcaseConfiguration(val categories: List<ShowcaseCategory>) : Serializable {
    /**
     * Two configurations are equal only when their category lists match element by element and in
     * the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ShowcaseConfiguration) return false

        if (categories != other.categories) return false

        return true
    }

    /**
     * Delegates to the list hash so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return categories.hashCode()
    }

}
