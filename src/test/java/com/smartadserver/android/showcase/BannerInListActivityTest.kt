/*
 * Drives the Showcase through AppHost. Each test launches the app, accepts its first dialog, and
 * taps a category and placement by their on-screen text to reach a BannerInListActivity scrolled
 * so that adapter position 12 is laid out. Extension properties read that activity's RecyclerView,
 * the row-12 item view, its SASBannerView and the log as strings. awaitLog runs the host's looper
 * until some log line contains the text. Assertions combine this screen state with the requests
 * StandIn recorded.
 */
package com.smartadserver.android.showcase

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.smartadserver.android.StandIn
import com.smartadserver.android.library.ui.SASAdChoicesView
import com.smartadserver.android.library.ui.SASBannerView
import com.smartadserver.android.library.ui.SASNativeAdMediaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * BannerInListActivity opened from the Showcase's banner and native placements, against the stand-in ad server: the
 * ad at its row of the list, its log, expand and collapse, rotation, pull to refresh, no ad, and the log messages in
 * the result. The web view runs no javascript: the creative's MRAID calls are made on the controller as the bridge
 * would make them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BannerInListActivityTest {

    /**
     * JUnit builds a new test instance per test, so each test gets a host with an empty activity
     * stack.
     */
    private val host = AppHost()

    /**
     * Runs before each test, so the request counts asserted below start from that test's own
     * calls.
     */
    @Before
    fun clearStandIn() = StandIn.clear()

    /** Starts the app and accepts its data usage dialog. */
    private fun start() = host.launch().click("OK")

    /** Opens a placement of the Showcase from the start and scrolls the list to the ad's row (12). */
    private fun open(category: String, placement: String): BannerInListActivity {
        start().until("the categories") { host.texts().contains(category) }.click(category)
            .until("the placements") { host.texts().contains(placement) }.click(placement)
        // scrollToPosition only asks for a layout; idle(0) runs the looper so the holder at
        // position 12 exists before adCell reads it.
        return (host.top as BannerInListActivity).also { it.list.scrollToPosition(12); host.idle(0) }
    }

    private val BannerInListActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * The non-null assertion throws if row 12 has no view holder, that is, if it is not laid out.
     */
    private val BannerInListActivity.adCell get() = list.findViewHolderForAdapterPosition(12)!!.itemView
    private val BannerInListActivity.banner get() = adCell.findViewById<SASBannerView>(R.id.bannerView)
    private val BannerInListActivity.log get() = logMessages.map { it.toString() }

    private fun BannerInListActivity.awaitLog(text: String) =
        host.until("\"$text\" in the log") { log.any { it.contains(text) } }

    @Test
    fun bannerInTheListAdaptsItsHeightLogsItsEventsAndExpands() {
        val activity = open("Banners", "Banner")
        activity.awaitLog("Banner ad loaded")

        assertEquals("Banner", activity.supportActionBar!!.title)
        val call = StandIn.requests("/display/adcall").single()
        // The body is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(call.getString("body"), call.getString("body").contains("\"pageName\":\"1001\""))
        // a 320x50 ad across the 720 px of the screen
        host.until("the banner cell's height") { activity.banner.height == 112 }
        val controller = activity.banner.mraidController
        controller.sendMessage("hello")
        controller.expand(null)
        // Running the looper lets work posted by expand happen before isExpanded is read.
        host.idle(0)
        assertTrue(activity.banner.isExpanded)
        controller.close()
        host.idle(0)
        activity.awaitLog("Banner ad collapsed.")
        val log = activity.log.toString()
        assertTrue(log, log.contains("Banner ad received message: hello") && log.contains("Banner ad expanded."))
    }

    @Test
    fun rotatingAdaptsTheBannerHeight() {
        val activity = open("Banners", "Banner")
        host.until("the banner cell's height") { activity.banner.height == 112 }

        RuntimeEnvironment.setQualifiers("+land")
        // Changing qualifiers does not notify the activity, so the configuration change is
        // delivered by hand.
        activity.onConfigurationChanged(activity.resources.configuration)
        // the window's layout at its new size
        activity.window.decorView.requestLayout()
        // 1280 px wide
        host.until("the landscape banner height") { activity.banner.height == 200 }
    }

    @Test
    fun pullToRefreshReloadsTheBanner() {
        val activity = open("Banners", "Banner")
        activity.awaitLog("Banner ad loaded")
        host.pull()
        activity.awaitLog("Reload initiated.")
        // The row is scrolled to again so the reloaded banner's cell is laid out before the second
        // load is awaited.
        activity.list.scrollToPosition(12)
        host.until("the reloaded banner") { activity.log.count { it.contains("Banner ad loaded") } == 2 }
        // Exactly two ad calls: the first load and the one the refresh started.
        assertEquals(2, StandIn.requests("/display/adcall").size)
    }

    @Test
    fun backReturnsTheLogMessages() {
        val activity = open("Banners", "Banner")
        activity.awaitLog("Banner ad loaded")
        host.back()

        // the result as the caller gets it, through a parcel
        val parcel = Parcel.obtain()
        shadowOf(activity).resultIntent.writeToParcel(parcel, 0)
        // Rewinds the parcel so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0)
        val result = Intent.CREATOR.createFromParcel(parcel)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The list's order and content must both match the activity's log.
        assertEquals(activity.log, result.getCharSequenceArrayListExtra("logMessages")!!.map { it.toString() })
    }

    @Test
    fun noAdCollapsesTheBannerCellAndShowsTheError() {
        val activity = open("Banners", "Unknown banner")
        activity.awaitLog("Banner ad failed to load")
        host.until("the toaster") { activity.findViewById<View>(R.id.bannerStatusToasterLayout).visibility == View.VISIBLE }
        assertEquals("No ad to deliver or invalid ad request parameters", activity.findViewById<TextView>(R.id.bannerStatusToasterTextView).text.toString())
        // Layout height 0 on the banner is what collapses the row.
        assertEquals(0, activity.banner.layoutParams.height)
    }

    @Test
    fun nativeAdCellShowsTheAdAndItsClickIsLoggedAndHandledByTheAd() {
        val activity = open("Native ads", "Native ad")
        host.until("the native ad cell") { activity.adCell.visibility == View.VISIBLE }

        val cell = activity.adCell
        assertEquals("Showcase native ad", cell.findViewById<TextView>(R.id.titleTextView).text)
        assertEquals("Rendered by the app", cell.findViewById<TextView>(R.id.subtitleTextView).text)
        assertEquals("Open", cell.findViewById<Button>(R.id.actionButton).text)
        assertTrue(cell.findViewById<ImageView>(R.id.posterImageView).drawable != null)
        assertTrue(cell.findViewById<ImageView>(R.id.coverImageView).drawable != null)
        // The pattern matches both image paths, so this counts the icon and the cover together.
        assertEquals(2, StandIn.requests("/display/media/display-(icon|cover).png").size)
        assertTrue(cell.findViewById<SASAdChoicesView>(R.id.adChoicesView).nativeAdElement != null)
        // One child only; with a media placement the media view is the second child, as the next
        // test reads.
        assertEquals(1, cell.findViewById<FrameLayout>(R.id.coverContainer).childCount)

        // the call to action, a button of the app's, takes the touch: it is the ad's click
        host.click("Open")
        activity.awaitLog("Native Ad Element clicked: https://")
        // Matches the click pixel request by its insertionId query value.
        StandIn.awaitRequest("/display/pixel/click") { it.optJSONObject("query")!!.optString("insertionId") == "5004" }
    }

    @Test
    fun nativeAdWithMediaShowsTheMediaView() {
        val activity = open("Native ads", "Native ad with media")
        host.until("the native ad cell") { activity.adCell.visibility == View.VISIBLE }
        val media = activity.adCell.findViewById<FrameLayout>(R.id.coverContainer).getChildAt(1) as SASNativeAdMediaView
        assertEquals("Showcase native video", media.nativeAdElement!!.title)
    }

    @Test
    fun nativePlacementWithNoAdToastsIt() {
        val placement = """{"name":"No native ad","type":3,"siteId":1,"pageId":"1999","formatId":104,"target":""}"""
        // start() is chained first, so the app is launched and its dialog accepted before the
        // activity from this JSON placement is pushed on the host's stack.
        start().start(Intent(RuntimeEnvironment.getApplication(), BannerInListActivity::class.java).putExtra("placement", placement))
        (host.top as BannerInListActivity).list.scrollToPosition(12)
        // The failure shows only as a toast, which texts() reports with a "toast: " prefix.
        host.until("the toast") { host.texts().contains("toast: Unable to load native ad!") }
    }
}
