/*
 * Drives MainActivity through AppHost as a user would: the first-launch data usage dialog, the
 * remote configuration that both ad libraries fetch at start, and the screens of the navigation
 * drawer. Each test gets its own launch from the private launch helper. The dialog has to be
 * dismissed with OK before the drawer can be used, which is why the drawer test clicks it first.
 * The configuration test empties the libraries' shared instances and StandIn's record before
 * launching, so the fetch happens inside the test and is seen.
 */
package com.smartadserver.android.showcase

import android.webkit.WebView
import com.smartadserver.android.StandIn
import com.smartadserver.android.instreamsdk.util.SVSConfiguration
import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger
import com.smartadserver.android.library.util.SASConfiguration
import com.smartadserver.android.showcase.contact.ContactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.URL

/**
 * The app's start: MainActivity as a launcher starts it, with its drawer and the screens it opens.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch() = AppHost().launch()

    @Test
    fun dataUsageDialogShowsOnTheFirstLaunchOnly() {
        val first = launch()
        assertTrue(first.texts().contains("Data usage"))
        first.click("OK")
        // The second launch in the same test shows no dialog, so the OK answer lasts beyond the
        // first launch.
        assertFalse(launch().texts().contains("Data usage"))
    }

    @Test
    fun bothLibrariesFetchAndApplyTheirRemoteConfiguration() {
        // a fresh process: the libraries' configurations are not made yet
        listOf(SASConfiguration::class.java, SVSConfiguration::class.java).forEach { ReflectionHelpers.setStaticField(it, "sharedInstance", null) }
        StandIn.clear()
        launch()
        // Each library asks its own host for its configuration. The predicate accepts any request
        // on the path, so only the host is checked.
        assertEquals("mobileconfig.cdn.example", StandIn.awaitRequest("/api/config/3061/1") { true }.getString("host"))
        assertEquals("config.videoads.example", StandIn.awaitRequest("/api/config/3059/1") { true }.getString("host"))

        val display = SASConfiguration.getSharedInstance()
        val instream = SVSConfiguration.getSharedInstance()
        // the display library configures its remote logger first, its ad call parameters last
        StandIn.await("the remote configurations applied", 10000) {
            SASRemoteLogger.getSharedInstance().endPointUrl == "https://mobileconfig.cdn.example/log/intake?site=1"
                    && display.adCallAdditionalParametersGET.containsKey("configsite") && instream.adCallAdditionalParametersGET.containsKey("configsite")
        }
        assertEquals(listOf(1, "https://mobileconfig.cdn.example", "1"), listOf(display.networkId, display.baseUrl, display.adCallAdditionalParametersGET["configsite"]))
        assertEquals(listOf(1, "https://config.videoads.example", "1"), listOf(instream.networkId, instream.baseUrl, instream.adCallAdditionalParametersGET["configsite"]))
    }

    @Test
    fun drawerOpensEachScreen() {
        val host = launch().click("OK").click("Open navigation drawer")
        assertTrue(host.texts().containsAll(listOf("Showcase", "Ad Viewer", "Creative Previewer", "VAST Inspector", "Contact")))

        // Each screen is recognised by a text that only it shows, waited for with until rather
        // than asserted at once.
        host.click("VAST Inspector").until("the VAST Inspector") { host.texts().contains("This is VAST Inspector Fragment") }
        host.click("Open navigation drawer").click("Ad Viewer").until("the Ad Viewer") { host.texts().contains("Load") }
        host.click("Open navigation drawer").click("Creative Previewer").until("the Creative Previewer") { host.texts().contains("No ad loaded") }

        host.click("Open navigation drawer").click("Contact")
        assertTrue(host.top is ContactActivity)
        // The web view's URL is read through its Robolectric shadow and then fetched with
        // URL.readText, so the page must be reachable from the test run.
        val url = shadowOf(host.view<WebView>(R.id.webview)).lastLoadedUrl
        assertTrue(URL(url).readText().contains("Contact"))
        // The toolbar's up button must bring back MainActivity rather than close the app.
        host.click("Navigate up")
        assertTrue(host.top is MainActivity)
    }
}
