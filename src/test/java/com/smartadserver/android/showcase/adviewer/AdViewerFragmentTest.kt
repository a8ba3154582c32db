/*
 * Tests the Ad Viewer tab end to end, with two AppHost extensions that the QR scanner tests also
 * import. openAdViewer resets state that lives as long as the process, launches the app, accepts
 * the dialog and selects the drawer item. fill writes every form field, so any field not passed is
 * cleared to its default. Each test reads the console TextView of the MainActivity kept in main,
 * polls it through awaitConsole, and checks the ad calls StandIn recorded after the clear in the
 * @Before step.
 */
package com.smartadserver.android.showcase.adviewer

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.inmobi.sdk.InMobiSdk
import com.smartadserver.android.StandIn
import com.smartadserver.android.coresdk.util.SCSLibraryInfo
import com.smartadserver.android.coresdk.util.SCSUtil
import com.smartadserver.android.library.ui.SASInterstitialActivity
import com.smartadserver.android.library.util.SASLibraryInfo
import com.smartadserver.android.showcase.AppHost
import com.smartadserver.android.showcase.BannerInListActivity
import com.smartadserver.android.showcase.MainActivity
import com.smartadserver.android.showcase.R
import com.tapjoy.Tapjoy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** Starts the app, accepts its data usage dialog and opens the Ad Viewer tab, with no history. */
fun AppHost.openAdViewer(): AppHost {
    // the history manager and the SDK's context live as long as the process: each test starts anew, with its application
    ReflectionHelpers.setStaticField(DisplayAdViewerHistoryManager::class.java, "sharedInstance", null)
    // The flag is set to false before initSDK so that a value left by an earlier test in the
    // process does not stand for this test's application.
    SCSUtil.initSDKCalled = false
    SCSUtil.initSDK(RuntimeEnvironment.getApplication())
    launch().click("OK")
    // the drawer's item, as a tap on it does
    top.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_adviewer, 0)
    // until returns the host once the console view exists, which is the sign that the Ad Viewer
    // fragment is in place.
    return until("the Ad Viewer") { top.findViewById<View>(R.id.consoleTextView) != null }
}

/** Fills the Ad Viewer's form and picks the ad type (its position in the spinner). */
fun AppHost.fill(site: String, page: String, format: String, type: Int = 0, targeting: String = "", baseUrl: String = "", consent: String = ""): AppHost {
    // All six fields are set on every call, each from its parameter or an empty string. A second
    // fill therefore also clears what the first one typed: targeting k=v is gone after fill("1",
    // "1999", "102", type = 2).
    mapOf(R.id.siteIdEditText to site, R.id.pageIdEditText to page, R.id.formatIdEditText to format, R.id.targetingEditText to targeting,
        R.id.baseUrlEditText to baseUrl, R.id.consentStringEditText to consent).forEach { (id, value) -> view<EditText>(id).setText(value) }
    view<Spinner>(R.id.adTypeSpinner).setSelection(type)
    // idle(0) lets queued main-thread work run, so the Load and Show buttons reflect the new
    // values before the caller checks them.
    return idle(0)
}

/**
 * The Ad Viewer tab opened from the start against the stand-in ad server: its form, the load and show of each ad type
 * with its log in the console, the custom base URL and consent string of the ad call, and the history.
 */
@RunWith(RobolectricTestRunner::class)
class AdViewerFragmentTest {

    /**
     * One AppHost per test instance, and JUnit creates a new instance for each test.
     */
    private val host = AppHost()
    private lateinit var main: MainActivity

    @Before
    fun openAdViewer() {
        StandIn.clear()
        main = host.openAdViewer().top as MainActivity
    }

    /**
     * Read afresh on each access, so awaitConsole's polling sees text appended after it started.
     */
    private val console get() = main.findViewById<TextView>(R.id.consoleTextView).text.toString()

    private fun awaitConsole(text: String) = host.until("\"$text\" in the console") { console.contains(text) }

    @Test
    fun interstitialIsLoadedThenShown() {
        // The SDK versions come from the libraries' own info classes, while the app version is
        // written out in full.
        assertTrue(console, console.contains("Showcase 7.19.1 - Display SDK ${SASLibraryInfo.getSharedInstance().version} - Core SDK ${SCSLibraryInfo.getSharedInstance().version}"))
        assertTrue(console, console.contains("Mediation adapters available: Google, InMobi (${InMobiSdk.getVersion()}), Tapjoy (${Tapjoy.getVersion()}), Vungle (6.10.3)"))
        // Load is enabled only once fill has put values in the form. Show is visible for an
        // interstitial but stays disabled until an ad has loaded.
        assertFalse(host.view<View>(R.id.loadButton).isEnabled)

        host.fill("1", "1002", "102", type = 1)
        assertTrue(host.view<View>(R.id.loadButton).isEnabled)
        assertEquals(View.VISIBLE, host.view<View>(R.id.showButton).visibility)
        assertFalse(host.view<View>(R.id.showButton).isEnabled)

        host.click("Load")
        awaitConsole("Interstitial ad loaded in ")
        // until returns the host, so Show is clicked only after the load has finished and enabled
        // the button.
        host.until("Show enabled") { host.view<View>(R.id.showButton).isEnabled }.click("Show")
        host.until("the interstitial") { host.top is SASInterstitialActivity }
        awaitConsole("Interstitial ad shown.")
    }

    @Test
    fun rewardedVideoIsShownAndItsRewardLogged() {
        host.fill("1", "1003", "103", type = 2).click("Load")
        awaitConsole("Rewarded ad loaded in ")
        host.until("Show enabled") { host.view<View>(R.id.showButton).isEnabled }.click("Show")
        host.until("the rewarded video") { host.top is SASInterstitialActivity }
        // The reward is logged only at the video's end, hence the longer wait of 20000 ms.
        host.until("the reward at the video's end", 20000) { console.contains("Reward received") }
        // The exact line, amount 5.0 in coins, ends with a newline, so nothing else follows it on
        // that line.
        assertTrue(console, console.contains("Reward received: 5.0 coins\n"))
    }

    @Test
    fun bannerOpensTheListWhoseLogIsReplayedInTheConsole() {
        // fill returns the host, so the Show button can be checked in the same expression. With
        // type 0, the default, it is gone.
        assertEquals(View.GONE, host.fill("1", "1001", "101").view<View>(R.id.showButton).visibility)
        host.click("Load").until("the banner list") { host.top is BannerInListActivity }
        val list = host.top as BannerInListActivity
        // the ad is on the list's 13th row
        list.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(12)
        host.until("the banner") { list.logMessages.any { it.contains("Banner ad loaded in ") } }

        // Back on MainActivity, the list's log messages must appear in the Ad Viewer console too.
        host.back()
        host.until("the Ad Viewer") { host.top is MainActivity }
        awaitConsole("Banner ad loaded in ")
    }

    @Test
    fun customBaseUrlAndConsentStringGoWithTheAdCallAndAnInvalidUrlIsIgnored() {
        host.fill("1", "1002", "102", type = 1, baseUrl = "https://ads.example", consent = "CONSENT-1").click("Load")
        awaitConsole("Interstitial ad loaded in ")
        // single() fails unless exactly one ad call was recorded since StandIn.clear.
        val call = StandIn.requests("/display/adcall").single()
        assertEquals("ads.example", call.getString("host"))
        // The consent string travels in the JSON body as tcfString, and the raw body is used as
        // the failure message.
        assertEquals(call.getString("body"), "CONSENT-1", JSONObject(call.getString("body")).optString("tcfString"))
        // It is also written to the default shared preferences under the IABTCF_TCString key, the
        // name the IAB TCF standard uses.
        assertEquals("CONSENT-1", PreferenceManager.getDefaultSharedPreferences(host.top).getString("IABTCF_TCString", null))

        // no ad for this page, from the default base URL
        StandIn.clear()
        // ads example contains a space, which makes it an invalid URL. The console reports that
        // and the call goes to the default host.
        host.fill("1", "1999", "102", type = 1, baseUrl = "ads example").click("Load")
        awaitConsole("Interstitial ad failed to load. Reason: ")
        assertTrue(console, console.contains("The custom base URL is invalid. It has been ignored."))
        // The clear above leaves only this call recorded, and its host differs from the ignored
        // custom one.
        assertFalse(StandIn.requests("/display/adcall").single().getString("host") == "ads.example")
    }

    @Test
    fun aLoadThatFailsAfterTheUserHasLeftIsDropped() {
        // The ad call is made to fail through StandIn and the tab is left right after Load. The
        // 2000 ms idle lets the failure come back while the Ad Viewer is gone, and the test passes
        // as long as nothing is thrown during that time.
        StandIn.fail("/display/adcall", 1, 1000)
        host.fill("1", "1002", "102", type = 1).click("Load")
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_showcase, 0)
        host.idle(2000)
    }

    @Test
    fun historyListsTheLoadsAndAPickFillsTheForm() {
        // With a fresh history, the list shows only its empty message.
        host.click("History").until("the history") { host.top is HistoryListActivity }
        assertTrue(host.texts().toString(), host.texts().contains("No history yet."))
        host.back()

        host.fill("1", "1002", "102", type = 1, targeting = "k=v").click("Load")
        host.fill("1", "1999", "102", type = 2).click("Load")
        host.click("History").until("the history") { host.top is HistoryListActivity }
        val rows = host.texts().filter { it.startsWith("Placement") || it.startsWith("Targeting") || it.startsWith("Ad type") }
        // Newest first, so the rewarded load of page 1999 comes first. Its empty targeting shows
        // as "Targeting: " with nothing after it.
        assertEquals(listOf("Placement: 1 / 1999 / 102", "Targeting: ", "Ad type: Rewarded Video", "Placement: 1 / 1002 / 102", "Targeting: k=v", "Ad type: Interstitial"), rows)
        // with their date, e.g. "Sunday 13 Dec 2026, 09:05:03"
        assertEquals(host.texts().toString(), 2, host.texts().count { it.matches(Regex("\\w+ \\d+ \\w+\\.? \\d{4}, \\d\\d:\\d\\d:\\d\\d")) })

        // Picking a row returns to MainActivity, and idle(0) lets the form be filled before it is
        // read.
        host.click("Placement: 1 / 1002 / 102").until("the Ad Viewer") { host.top is MainActivity }.idle(0)
        // Joined with slashes, e.g. 1/1002/102/k=v, the four fields must match the older
        // interstitial entry, targeting included.
        assertEquals("1/1002/102/k=v", listOf(R.id.siteIdEditText, R.id.pageIdEditText, R.id.formatIdEditText, R.id.targetingEditText).joinToString("/") { host.text(it) })
        assertEquals("Interstitial", host.view<Spinner>(R.id.adTypeSpinner).selectedItem)
    }
}
