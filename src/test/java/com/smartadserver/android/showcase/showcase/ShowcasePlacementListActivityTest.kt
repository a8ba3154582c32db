/*
 * Opens a category of the Showcase tab and checks what tapping one of its placements leads to. The
 * interstitial placement brings up SASInterstitialActivity. The rewarded video ends in a reward
 * toast. Preroll opens InstreamAdActivity, and an unknown placement shows a failure toast.
 */
package com.smartadserver.android.showcase.showcase

import com.smartadserver.android.library.ui.SASInterstitialActivity
import com.smartadserver.android.showcase.AppHost
import com.smartadserver.android.showcase.InstreamAdActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A category of the Showcase tab and what each of its placements opens.
 */
@RunWith(RobolectricTestRunner::class)
class ShowcasePlacementListActivityTest {

    /**
     * Launches the app, waits until name is shown, taps it and checks that the placement list is
     * on top, returning the host so the caller can tap a placement.
     */
    private fun category(name: String): AppHost {
        val host = AppHost().launch().click("OK")
        host.until("the categories") { host.texts().contains(name) }.click(name)
        assertTrue(host.top is ShowcasePlacementListActivity)
        return host
    }

    @Test
    fun interstitialPlacementLoadsAndShowsTheInterstitial() {
        val host = category("Interstitials").click("Interstitial")
        host.until("the interstitial") { host.top is SASInterstitialActivity }
    }

    @Test
    fun rewardedPlacementShowsTheVideoAndItsReward() {
        val host = category("Rewarded video").click("Video with a reward")
        // The reward toast comes only after the video plays, so this wait gets a larger limit,
        // 20000, than the other waits.
        host.until("the reward", 20000) { host.texts().contains("toast: Congrats! You received 5.0 coins.") }
    }

    @Test
    fun instreamPlacementOpensTheInstreamScreen() {
        val host = category("Instream").click("Preroll")
        // Checked straight after the tap with no wait, so the instream screen must be on top once
        // the click returns.
        assertTrue(host.top is InstreamAdActivity)
    }

    @Test
    fun unknownPlacementShowsTheFailure() {
        val host = category("Interstitials").click("Unknown interstitial")
        host.until("the failure") { host.texts().contains("toast: Unable to load ad!") }
    }
}
