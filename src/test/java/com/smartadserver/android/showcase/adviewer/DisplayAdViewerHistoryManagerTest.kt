/*
 * Saves placements for pages 1 to 11, then page 5 again, and checks the history both in the
 * manager that saved them and in a new manager built on the same application. The expected order
 * follows from the rules: page 1, the oldest, drops out when an eleventh placement is added.
 * Saving 5 again moves it to the front instead of adding a second entry, so the list stays at ten.
 */
package com.smartadserver.android.showcase.adviewer

import com.smartadserver.android.showcase.model.ShowcasePlacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Ad Viewer's history: the ten newest placements, newest first, with no duplicate, kept across launches.
 */
@RunWith(RobolectricTestRunner::class)
class DisplayAdViewerHistoryManagerTest {

    private fun placement(page: Int) = ShowcasePlacement("AdViewer", "", 0, 1, "$page", 101, "")

    @Test
    fun keepsTheTenNewestPlacementsNewestFirstAcrossLaunches() {
        val app = RuntimeEnvironment.getApplication()
        val manager = DisplayAdViewerHistoryManager(app)
        (1..11).forEach { manager.savePlacement(placement(it)) }
        manager.savePlacement(placement(5))

        val pages = listOf("5", "11", "10", "9", "8", "7", "6", "4", "3", "2")
        assertEquals(pages, manager.historyList.map { it.showcasePlacement.pageId })
        assertEquals(pages, DisplayAdViewerHistoryManager(app).historyList.map { it.showcasePlacement.pageId })
    }
}
