package com.smartadserver.android.showcase

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): runs MainActivity under Robolectric as a launcher would, or from a VIEW intent with the
 * URI in -Duri=..., then clicks the texts given in -Dclicks=text1>text2>... one after the other ("Back" presses Back,
 * "Scroll" scrolls the list on the screen down by a screen, "Hold" presses and holds the first web view (an ad) for
 * 3 s, "label=value" types the value into the field whose hint is the label, or picks it in the drop-down list showing
 * the label). After the start and after each click it waits -Dwait=ms (3000) while the app works, prints the texts on the screen and saves a
 * screenshot of the window to target/run/step-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShowcaseRun {

    @Test
    fun run() {
        val uri = System.getProperty("uri")
        // A -Dwait that is not a number throws before any step runs.
        val wait = (System.getProperty("wait") ?: "3000").toLong()
        // Step 0 is the start. Empty texts from "a>>b" or a trailing '>' are dropped, so
        // -Dclicks=OK>Back gives the steps "", "OK", "Back".
        val steps = listOf("") + (System.getProperty("clicks") ?: "").split('>').filter { it.isNotEmpty() }
        val host = AppHost()
        steps.forEachIndexed { index, text ->
            when {
                // A missing or empty -Duri starts the app as the launcher does.
                index == 0 && uri.isNullOrEmpty() -> host.launch()
                index == 0 -> host.start(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
                // "Back", "Scroll" and "Hold" are never clicked as texts, even where a view shows
                // them.
                text == "Back" -> host.back()
                text == "Scroll" -> host.scroll()
                text == "Hold" -> host.hold(3000)
                // The split is at the first '=': "Site=1=2" types "1=2" into the field with hint
                // "Site".
                text.contains('=') -> host.enter(text.substringBefore('='), text.substringAfter('='))
                else -> host.click(text)
            }
            host.idle(wait)
            // The path is relative to the working directory, and step-0.png is the screen after
            // the start.
            val shot = File("target/run/step-$index.png")
            host.screenshot(shot)
            println("=== ${if (index == 0) "start" else "click \"$text\""}: ${host.top.javaClass.simpleName}, screenshot $shot")
            host.texts().forEach { println("  $it") }
        }
    }
}
