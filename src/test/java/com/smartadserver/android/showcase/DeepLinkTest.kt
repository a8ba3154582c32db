/*
 * Checks that MainActivity turns a VIEW intent into a Creative Previewer load, both when the
 * intent starts the app and when it reaches a running activity through onNewIntent. deepLink
 * builds the intent and awaitPreviewCall waits until StandIn has recorded the matching /ads
 * request. clear runs before each test so that a request from an earlier test cannot end that
 * wait.
 */
package com.smartadserver.android.showcase

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.smartadserver.android.StandIn
import com.smartadserver.android.library.ui.SASInterstitialActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * MainActivity's deep link: a VIEW intent whose URI carries an adId opens the Creative Previewer on that id, with
 * the URI's scheme and host as the preview server, and loads it.
 */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun deepLink(adId: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://preview.showcase.example/some/path?adId=$adId")).setClass(app, MainActivity::class.java)

    private fun awaitPreviewCall(adId: String) = StandIn.awaitRequest("/ads") {
        // Matches only a request to the deep link's host that carries the same adId, so a call for
        // another id or to another server does not end the wait.
        it.getString("host") == "preview.showcase.example" && it.getJSONObject("query").optString("adId") == adId
    }

    @Before
    fun clear() = StandIn.clear()

    @Test
    fun aDeepLinkAtTheStartOpensThePreviewerAndLoadsTheAd() {
        val host = AppHost().start(deepLink("1234"))
        host.until("the banner list") { host.top is BannerInListActivity }
        awaitPreviewCall("1234")
        // The banner preview opens the list on top of MainActivity, so Back returns to it before
        // its field is read.
        host.back()
        assertEquals("1234", host.text(R.id.adIDEditText))
    }

    @Test
    fun aDeepLinkWhileRunningOpensThePreviewerAndLoadsTheAd() {
        val host = AppHost().launch().click("OK")
        val main = host.top
        // Delivered to the activity already shown, not as a new start, so this covers the
        // onNewIntent path.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, deepLink("5678"))
        host.until("the interstitial") { host.top is SASInterstitialActivity }
        awaitPreviewCall("5678")
        // main was kept before the interstitial covered it, so the field is read from MainActivity
        // rather than from host.top.
        assertEquals("5678", main.findViewById<EditText>(R.id.adIDEditText).text.toString())
    }
}
