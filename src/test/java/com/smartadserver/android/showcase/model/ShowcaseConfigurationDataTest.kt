package com.smartadserver.android.showcase.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/**
 * The configuration that the stand-in server serves is read by the showcase's Gson models, with a category for each
 * ad type that the app handles.
 */
class ShowcaseConfigurationDataTest {

    @Test
    fun servedConfigurationHasACategoryForEachAdType() {
        val type = object : TypeToken<List<ShowcaseCategory>>() {}.type
        val categories: List<ShowcaseCategory> = Gson().fromJson(File("stubs/data/showcaseunits.json").readText(), type)

        val types = categories.flatMap { category -> category.placements.map { ShowcasePlacement.Type.fromInt(it.type) } }
        assertEquals(ShowcasePlacement.Type.values().toSet(), types.toSet())
        categories.forEach { category -> assertEquals(1, category.placements.map { it.type }.distinct().size) }
    }
}
