/*
 * Checks under Robolectric that the Showcase tab lists the categories of the configuration at
 * config with their icon drawables, and that pulling to refresh fetches that configuration again.
 * A second test makes the configuration fetch fail across three launches. The first launch shows
 * the warning. The second shows the categories. The third fails again but still shows the
 * categories and no warning.
 */
package com.smartadserver.android.showcase.showcase

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.smartadserver.android.StandIn
import com.smartadserver.android.showcase.AppHost
import com.smartadserver.android.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Showcase tab: the categories of the configuration that the stand-in serves.
 */
@RunWith(RobolectricTestRunner::class)
class ShowcaseFragmentTest {

    private val config = "/sdk/showcase/v2.1/showcaseunits.json"
    private val warning = "The showcase could not be loaded. Pull down to try again."

    private fun launch() = AppHost().launch()

    /**
     * Finds the laid-out cell whose name text equals category and returns the drawable resource id
     * its icon background was created from. first throws if no attached cell matches, so a
     * category scrolled out of view is not found.
     */
    private fun AppHost.icon(category: String): Int {
        val cell = top.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView?>(R.id.nameTextView)?.text == category }
        }
        return shadowOf(cell.findViewById<ImageView>(R.id.iconImageView).background).createdFromResId
    }

    @Test
    fun categoriesAreShownWithTheirIconsAndPullToRefreshFetchesAgain() {
        StandIn.clear()
        val host = launch()
        host.until("the categories") { host.texts().containsAll(listOf("Banners", "Interstitials", "Rewarded video", "Native ads", "Instream")) }
        assertEquals(R.drawable.ic_web, host.icon("Banners"))
        assertEquals(R.drawable.ic_video, host.icon("Rewarded video"))
        assertEquals(R.drawable.ic_seemore, host.icon("Native ads"))

        // Two requests means the fetch made at launch plus the one the pull started.
        host.pull().until("a second fetch") { StandIn.requests(config).size == 2 }
    }

    @Test
    fun aFailedFetchShowsTheSavedConfigurationOrTheWarning() {
        StandIn.fail(config, 1)
        val first = launch().click("OK")
        first.until("the warning") { first.texts().contains(warning) }

        val second = launch()
        second.until("the categories") { second.texts().contains("Banners") }

        StandIn.fail(config, 1)
        val third = launch()
        // A fixed idle rather than until, because the asserts check that the warning stays absent,
        // which no condition can wait for.
        third.idle(2000)
        assertTrue(third.texts().contains("Banners"))
        assertFalse(third.texts().contains(warning))
    }
}
