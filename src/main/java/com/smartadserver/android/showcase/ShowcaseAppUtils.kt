package com.smartadserver.android.showcase

import android.text.Html
import android.text.Spanned
import java.text.DateFormat
import java.util.Date

object ShowcaseAppUtils {

    /**
     * The time-only format uses the default locale, captured once when the object is created.
     */
    private val dateFormat: DateFormat = DateFormat.getTimeInstance()
    /**
     * A single shared slot, so only one load can be timed at a time; a new start overwrites the
     * previous one.
     */
    private var loadingStartTime: java.util.Date? = null

    /**
     * Generate an info log from a string.
     *
     * @param text the string to display.
     * @return a spannable formatted.
     */
    fun generateInfoLog(text: String): Spanned {
        val date: String = dateFormat.format(Date())
        // The text is parsed as HTML, so characters such as < or & in it are treated as markup.
        return Html.fromHtml("<small>$date: $text</small><br>", Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Generate an error log from a string.
     *
     * @param text the string to display.
     * @return a spannable formatted.
     */
    fun generateErrorLog(text: String): Spanned {
        val date: String = dateFormat.format(Date())
        return Html.fromHtml("<small><font color=\"#ff0000\">$date: $text</small><br>", Html.FROM_HTML_MODE_LEGACY)
    }


    /**
     * Generate a log that indicates an event on the video player.
     *
     * @param format the ad format where the event occurred.
     * @param event  the type of the event that occurred.
     * @return a spannable formatted.
     */
    fun generateVideoEventLog(format: String, event: Int): Spanned {
        val eventName: String

        // Codes 0 to 11 have names; any other value is logged as "Unknown".
        eventName = when (event) {
            0 -> {
                "VIDEO_START"
            }
            1 -> {
                "VIDEO_PAUSE"
            }
            2 -> {
                "VIDEO_RESUME"
            }
            3 -> {
                "VIDEO_REWIND"
            }
            4 -> {
                "VIDEO_FIRST_QUARTILE"
            }
            5 -> {
                "VIDEO__MIDPOINT"
            }
            6 -> {
                "VIDEO_THIRD_QUARTILE"
            }
            7 -> {
                "VIDEO_COMPLETE"
            }
            8 -> {
                "VIDEO_SKIP"
            }
            9 -> {
                "VIDEO_ENTER_FULLSCREEN"
            }
            10 -> {
                "VIDEO_EXIT_FULLSCREEN"
            }
            11 -> {
                "VIDEO_END_CARD_DISPLAYED"
            }
            else -> "Unknown"
        }

        // For example, format "Interstitial" with event 7 gives "Interstitial video event :
        // VIDEO_COMPLETE".
        val logText = "$format video event : $eventName"
        return generateInfoLog(logText)
    }


    /**
     * Records the start time of an ad loading in the viewer.
     */
    fun adViewerAdStartLoading() {
        loadingStartTime = Date()
    }

    /**
     * Computes the time elapsed since the recorded loading start and resets it.
     * @return the total ad loading time in millis
     */
    fun adViewerAdDidLoad(): Long {
        val endTime = Date().time
        val duration: Long = endTime - (loadingStartTime?.time ?: 0L)
        // The start time is cleared so each start is measured once; call adViewerAdStartLoading
        // before every load.
        loadingStartTime = null
        return duration
    }
}
