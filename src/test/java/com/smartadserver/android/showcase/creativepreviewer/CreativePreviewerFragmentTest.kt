/*
 * Tests the Creative Previewer tab. Each test starts with StandIn cleared, the app launched, the
 * dialog accepted and the drawer item selected, and each ends by resetting SocketIOManager. load
 * types an id and presses Load, ticking Live update first when asked. A shown ad is detected by
 * waiting for the impression request of its insertion id. Previews uses StandIn's control routes
 * to set what the service returns for an id and to read the live update state, its followers and
 * refused counts, which the tests poll.
 */
package com.smartadserver.android.showcase.creativepreviewer

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.smartadserver.android.StandIn
import com.smartadserver.android.library.ui.SASBannerView
import com.smartadserver.android.library.ui.SASInterstitialActivity
import com.smartadserver.android.showcase.AppHost
import com.smartadserver.android.showcase.BannerInListActivity
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.qrcode.QrCodeManagerActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Creative Previewer tab against the stand-in preview service (stubs/routes/preview.js): a preview loaded by its
 * id, its live updates over socket.io and the QR button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CreativePreviewerFragmentTest {

    private lateinit var host: AppHost
    /**
     * Kept from the setup because host.top may later be an interstitial or the banner list, while
     * the form's views live in this activity.
     */
    private lateinit var main: Activity

    @Before
    fun startOnThePreviewer() {
        StandIn.clear()
        host = AppHost().launch().click("OK")
        main = host.top
        // the drawer's item, as a tap on it does
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_creativepreviewer, 0)
        host.idle(0)
    }

    @After
    fun stopTheSocket() = SocketIOManager.reset()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun load(adId: String, liveUpdate: Boolean = false) {
        // Live update is ticked before the id is typed, so the load starts with it on.
        if (liveUpdate) host.click("Live update")
        main.findViewById<EditText>(R.id.adIDEditText).setText(adId)
        // idle(0) lets the text change be handled before Load is clicked.
        host.idle(0).click("Load")
    }

    private fun awaitImpression(insertionId: Int) = host.until("the impression of $insertionId") {
        // An impression is recognised by the insertionId query parameter that Previews.ad puts
        // into the impression URL.
        StandIn.requests("/display/pixel/impression").any { it.getJSONObject("query").optString("insertionId") == "$insertionId" }
    }

    /** Waits for the banner list and scrolls it to the ad's row, as the user does. */
    private fun awaitBannerList(): RecyclerView {
        host.until("the banner list") { host.top is BannerInListActivity }
        // Scrolling to position 12 makes the RecyclerView bind the ad's row, and idle(0) lets that
        // binding run.
        return host.top.findViewById<RecyclerView>(R.id.recyclerView).also { it.scrollToPosition(12); host.idle(0) }
    }

    @Test
    fun aBannerPreviewOpensTheBannerListWithItsAd() {
        load("1234")
        awaitBannerList()
        awaitImpression(7001)
        host.back()
        // Back from the list shows the previewer again, whose status and type texts describe the
        // loaded banner.
        assertEquals(listOf("Ad loaded", "Banner"), listOf(text(R.id.adStatusText), text(R.id.adTypeText)))
    }

    @Test
    fun anInterstitialPreviewIsShownAsAnInterstitial() {
        load("5678")
        // Both conditions must hold together: the interstitial is on top and the previewer's
        // status has reached Ad loaded.
        host.until("the interstitial") { host.top is SASInterstitialActivity && text(R.id.adStatusText) == "Ad loaded" }
        awaitImpression(7002)
        assertEquals("Interstitial", text(R.id.adTypeText))
    }

    @Test
    fun anInterstitialThatCanNoLongerBeShownShowsTheError() {
        // The preview served for the id expired has timeToLive 0 instead of the default 3600000,
        // and showing it fails.
        Previews.change("expired", Previews.ad(1, 7401, timeToLive = 0))
        load("expired")
        host.until("the error") { text(R.id.adStatusText).startsWith("Interstitial ad failed to show.") }
    }

    @Test
    fun anUnknownIdShowsTheError() {
        load("404404")
        // The service's 404 is reported with its status and reason phrase, and the type stays
        // Unknown.
        host.until("the error") { text(R.id.adStatusText) == "Error 404 while retrieving ad data: Not Found" }
        assertEquals("Unknown", text(R.id.adTypeText))
    }

    @Test
    fun anErrorAfterTheUserHasLeftIsDropped() {
        // The /ads call is made to fail, and the tab is left right after Load. The 2000 ms idle
        // lets the failure arrive after the previewer is gone, and the test passes if nothing is
        // thrown meanwhile.
        StandIn.fail("/ads", 1, 1000)
        load("1234")
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_showcase, 0)
        host.idle(2000)
    }

    @Test
    fun liveUpdatesReloadTheInterstitialUntilTheServiceStops() {
        Previews.change("live-inter", Previews.ad(1, 7101))
        load("live-inter", liveUpdate = true)
        host.until("the live update") { text(R.id.liveUpdateText) == "Live update connected on ad live-inter" }
        awaitImpression(7101)

        // Changing the served preview while connected must make the app reload and fire the new
        // insertion's impression.
        Previews.change("live-inter", Previews.ad(1, 7102))
        awaitImpression(7102)
        // finally runs a stop with 0 ms, so the 60000 ms stop is undone even when an assertion
        // fails.
        try {
            Previews.stop("live-inter", 60000)
            // With the service stopped, the app first shows that it is reconnecting. Within 30000
            // ms it gives up and hides the live update group, and by then it has been refused five
            // times.
            host.until("the reconnection") { text(R.id.liveUpdateText) == "Live update reconnecting…" }
            host.until("the error", 30000) { text(R.id.adStatusText) == "Live update disconnected" }
            assertEquals(View.GONE, main.findViewById<View>(R.id.liveUpdateLayoutGroup).visibility)
            assertEquals(5, Previews.state("live-inter").getInt("refused"))
        } finally {
            Previews.stop("live-inter", 0)
        }
    }

    @Test
    fun liveUpdatesReloadTheOpenBannerList() {
        Previews.change("live-banner", Previews.ad(0, 7201))
        load("live-banner", liveUpdate = true)
        val list = awaitBannerList()
        awaitImpression(7201)
        // For a banner the list is on top, so the connection is checked on the service's side:
        // followers 1 means one socket is open.
        host.until("the live update") { Previews.state("live-banner").getInt("followers") == 1 }
        assertTrue(host.texts().toString(), "Live update connected" in host.texts())

        Previews.change("live-banner", Previews.ad(0, 7202))
        awaitImpression(7202)
        // The row at position 12 holds the ad. Its banner's web view must have received the new
        // HTML, which contains Creative 7202 as Previews.ad builds it.
        val banner = list.findViewHolderForAdapterPosition(12)!!.itemView.findViewById<SASBannerView>(R.id.bannerView)
        assertTrue(shadowOf(banner.webView).lastLoadDataWithBaseURL.data.contains("Creative 7202"))
    }

    @Test
    fun changingTheIdOrUntickingLiveUpdateClosesTheSocket() {
        Previews.change("live-reset", Previews.ad(1, 7301))
        load("live-reset", liveUpdate = true)
        host.until("the live update") { Previews.state("live-reset").getInt("followers") == 1 }
        // Back leaves the interstitial, and clicking Live update again unticks it, which must
        // bring followers down to 0.
        host.back().click("Live update")
        host.until("the socket closed") { Previews.state("live-reset").getInt("followers") == 0 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.liveUpdateLayoutGroup).visibility)

        load("live-reset", liveUpdate = true)
        host.until("the live update") { Previews.state("live-reset").getInt("followers") == 1 }
        host.back()
        // Changing the id from live-reset to live-reset2 must also close the socket.
        main.findViewById<EditText>(R.id.adIDEditText).append("2")
        host.until("the socket closed") { Previews.state("live-reset").getInt("followers") == 0 }
    }

    @Test
    fun theQrButtonOpensTheScannerAndAnErrorResultShowsItsToast() {
        host.click("Scan a QR code")
        val scanner = host.top as QrCodeManagerActivity
        // what the scanner view hands over once it has decoded a code
        scanner.decodedString = "not a placement"
        // Finishing the scanner after setting decodedString hands that text back. A text that is
        // neither a URL nor a placement gives the toast.
        scanner.finish()
        host.idle(0)
        assertTrue(host.texts().toString(), "toast: No valid URL or placement were found." in host.texts())
    }

    /** The stand-in preview service's control routes. */
    private object Previews {
        /**
         * Builds the JSON body that change posts: formatType 0 for the banners and 1 for the
         * interstitials these tests use, the insertion id in both the HTML and the impression URL,
         * and a timeToLive that defaults to 3600000.
         */
        fun ad(formatType: Int, insertionId: Int, timeToLive: Int = 3600000): String = JSONObject().put("ad", JSONObject()
            .put("formatType", formatType).put("insertionId", insertionId).put("timeToLive", timeToLive)
            .put("html", "<div style=\"background:#2e9e5b;color:#fff;height:50px\">Creative $insertionId</div>")
            .put("impressionUrls", JSONArray().put("https://{host}/display/pixel/impression?insertionId=$insertionId"))).toString()

        fun change(adId: String, preview: String) = StandIn.control("POST", "/_stub/preview?adId=$adId", preview)

        /**
         * The live update test stops for 60000 ms, and a stop with 0 ms in its finally block
         * undoes it.
         */
        fun stop(adId: String, ms: Int) = StandIn.control("POST", "/_stub/live-update/stop?adId=$adId&ms=$ms", "")

        /**
         * A GET with no body. The returned JSON carries the followers and refused counts that the
         * tests read.
         */
        fun state(adId: String) = StandIn.control("GET", "/_stub/live-update?adId=$adId", null)
    }
}
