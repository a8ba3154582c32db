/*
 * Turns native ad events into log entries appended to the list passed in at construction. Three
 * listeners are exposed: one for the native ad manager, one for the banner view showing the ad and
 * one for element clicks. Each is built by lazy on first access, and the same instance is returned
 * afterwards. All of them write into the one shared list, so entries from every listener appear in
 * the order their callbacks ran, and the list is only ever appended to.
 */
package com.smartadserver.android.showcase.model

import android.text.Spanned
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASNativeAdElement
import com.smartadserver.android.library.model.SASNativeAdManager
import com.smartadserver.android.library.ui.SASBannerView
import com.smartadserver.android.showcase.ShowcaseAppUtils
import com.smartadserver.android.showcase.ShowcaseAppUtils.generateErrorLog
import com.smartadserver.android.showcase.ShowcaseAppUtils.generateInfoLog

/**
 * A handler able to generate loggings on native ads. To be use with native ads listener and other native ad object expecting listeners.
 *
 * @param logMessages
 * The list to write logs in.
 */
class NativeAdLoggingHandler(private val logMessages: ArrayList<Spanned>) {
    /**
     * Lazy initialized SASNativeAdManager.NativeAdListener that generates loggings for the native ad's events.
     */
    val nativeAdListener: SASNativeAdManager.NativeAdListener by lazy {
        object : SASNativeAdManager.NativeAdListener {
            /**
             * If the exception has no message, the string template prints null after "Reason:".
             */
            override fun onNativeAdFailedToLoad(e: java.lang.Exception) {
                logMessages.add(
                    generateErrorLog("Native ad failed to load. Reason: ${e.message}")
                )
            }

            override fun onNativeAdLoaded(adElement: SASNativeAdElement) {
                // The value returned by ShowcaseAppUtils.adViewerAdDidLoad() is reported as the
                // load time in milliseconds; the banner listener's load callback logs no such
                // time.
                val loadTime = ShowcaseAppUtils.adViewerAdDidLoad()
                logMessages.add(
                    generateInfoLog("Native ad loaded in $loadTime ms.")
                )
                // A successful load therefore adds two entries: the timing line, then the
                // element's debug info.
                logMessages.add(
                    generateInfoLog("Debug String ${adElement.debugInfo}")
                )
            }
        }
    }

    /**
     * Lazy initialized SASBannerView.BannerListener that generates loggings for the native ad's events.
     */
    val bannerListener: SASBannerView.BannerListener by lazy {
        object : SASBannerView.BannerListener {
            override fun onBannerAdClicked(view: SASBannerView) {
                logMessages.add(
                    generateInfoLog("Native Ad clicked.")
                )
            }

            override fun onBannerAdLoaded(view: SASBannerView, adElement: SASAdElement) {
                logMessages.add(
                    generateInfoLog("Native Ad loaded.")
                )
            }

            override fun onBannerAdCollapsed(view: SASBannerView) {
                logMessages.add(
                    generateInfoLog("Native Ad collapsed.")
                )
            }

            override fun onBannerAdClosed(view: SASBannerView) {
                logMessages.add(
                    generateInfoLog("Native Ad closed.")
                )
            }

            override fun onBannerAdResized(view: SASBannerView) {
                logMessages.add(
                    generateInfoLog("Native Ad resized.")
                )
            }

            override fun onBannerAdExpanded(view: SASBannerView) {
                logMessages.add(
                    generateInfoLog("Native Ad expanded.")
                )
            }

            /**
             * The raw event code is handed to generateVideoEventLog unchanged, labelled as a
             * native ad.
             */
            override fun onBannerAdVideoEvent(view: SASBannerView, event: Int) {
                logMessages.add(
                    ShowcaseAppUtils.generateVideoEventLog("Native Ad", event)
                )
            }

            /**
             * This is logged as an error entry rather than info, like the manager listener's load
             * failure.
             */
            override fun onBannerAdFailedToLoad(view: SASBannerView, e: java.lang.Exception) {
                logMessages.add(
                    generateErrorLog("Native Ad failed to load. Reason: ${e.message}")
                )
            }
        }
    }

    /**
     * Lazy initialized SASNativeAdElement.OnClickListener that generates loggings for the native ad's events.
     */
    val onClickListener: SASNativeAdElement.OnClickListener by lazy {
        // Only the first callback argument is written into the log; the second is ignored.
        SASNativeAdElement.OnClickListener { s, _ ->
            logMessages.add(
                generateInfoLog("Native Ad Element clicked: $s")
            )
        }
    }
}
