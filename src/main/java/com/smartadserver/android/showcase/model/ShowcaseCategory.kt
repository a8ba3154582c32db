package com.smartadserver.android.showcase.model

import java.io.Serializable

/**
 * A class representing a category of placements in the Showcase app.
 *
 * Data class.
 *
 * @param name
 * The name of the category.
 *
 * @param description
 * The description of the category.
 *
 * @param icon
 * The icon of the category.
 *
 * @param placements
 * the list of placements belonging to this category.
 *
 * Instantiates a new Showcase category.
 */
data class ShowcaseCategory(
    val name: String,
    val description: String,
    val icon: String,
    val placements: List<ShowcasePlacement>
) : Serializable {
    /**
     * Compares all four fields, so two categories with the same name but different placements are
     * not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ShowcaseCategory) return false

        if (name != other.name) return false
        if (description != other.description) return false
        if (icon != other.icon) return false
        // List equality is element by element in order, so it depends on placement equality and on
        // the order of the placements.
        if (placements != other.placements) return false

        return true
    }

    /**
     * Uses the standard 31-multiplier combination over the same fields that equals compares, so
     * equal categories hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + placements.hashCode()
        return result
    }

}
