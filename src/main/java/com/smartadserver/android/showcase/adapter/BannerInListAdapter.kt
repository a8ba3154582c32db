/*
 * Shows a RecyclerView list of text rows with one banner ad row at a fixed position. The first
 * time the ad row is bound, the adapter takes the banner view from that cell, attaches a listener
 * that forwards every event to the caller's listener, and starts loading the ad. A finished load
 * triggers adaptBannerHeight, which works out a bounded height on the main thread and hands it to
 * resizeBannerCell to animate. A failed load shrinks the cell to zero. The bannerView, isAdLoaded
 * and adaptBannerHeightNeeded fields are shared by the binding, resizing and reload paths, and
 * reload clears isAdLoaded so that the next bind loads again.
 */
package com.smartadserver.android.showcase.adapter

import android.animation.ValueAnimator
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.ui.SASAdView
import com.smartadserver.android.library.ui.SASBannerView
import com.smartadserver.android.library.ui.SASBannerView.BannerListener
import com.smartadserver.android.library.util.SASUtil
import com.smartadserver.android.showcase.PreviewReloadListener
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.ShowcaseAppUtils
import com.smartadserver.android.showcase.viewholder.ContentViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Exactly one position, adPosition, gets the ad view type. If adPosition is outside 0 until
 * itemCount, the list has no ad row at all.
 */
class BannerInListAdapter(private val context: Context,
                          private val adPlacement: SASAdPlacement,
                          private val itemCount: Int,
                          private val adPosition: Int,
                          private val bannerListener: BannerListener,
                          private val messageHandler: SASAdView.MessageHandler,
                          private var biddingAdResponse: SASBiddingAdResponse? = null,
                          private val previewerReloadHandler: ((PreviewReloadListener) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var bannerView: SASBannerView? = null
    private var bannerHolder: BannerViewHolder? = null
    /**
     * Stops the ad from loading again each time RecyclerView rebinds the ad row while scrolling.
     * Only reload sets it back to false.
     */
    private var isAdLoaded = false

    // RecyclerView settings
    private var viewTypeContent = 0
    private val viewTypeAd = 1

    // banner cell height settings
    private var adaptBannerHeightNeeded = false
    /**
     * Lower and upper bounds in pixels for the height computed in adaptBannerHeight.
     */
    private var defaultBannerHeight = 0
    private val maxBannerHeight = 1000

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == viewTypeAd) {
                val view = inflater.inflate(R.layout.list_banner_cell, parent, false)
                BannerViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.list_content_cell, parent, false)
                ContentViewHolder(view, context)
            }

    override fun getItemCount(): Int = itemCount

    override fun getItemViewType(position: Int): Int = if (position == adPosition) viewTypeAd else viewTypeContent

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        if (viewType == viewTypeContent) {
            (viewHolder as ContentViewHolder).configureText(position == 0)

        } else if (viewType == viewTypeAd) {
            // On later binds the ad row is left alone, so the banner already loaded stays in
            // place.
            if (!isAdLoaded) {
                bannerHolder = viewHolder as BannerViewHolder
                // If the cell has no banner view, bannerView keeps its earlier value, and the safe
                // calls below then skip configuring and loading.
                viewHolder.itemView.findViewById<SASBannerView>(R.id.bannerView)?.let {
                    bannerView = it
                }

                // Wraps the caller's listener so the adapter can react to load, failure and
                // collapse events and still forward every callback unchanged.
                viewHolder.configureViewHolder(
                        object : BannerListener {
                            override fun onBannerAdLoaded(view: SASBannerView, adElement: SASAdElement) {
                                bannerListener.onBannerAdLoaded(view, adElement)
                                adaptBannerHeight()
                            }

                            override fun onBannerAdFailedToLoad(view: SASBannerView, exception: Exception) {
                                bannerListener.onBannerAdFailedToLoad(view, exception)
                                // Shrinking to 0 hides the empty ad cell when nothing was
                                // delivered.
                                resizeBannerCell(0)
                            }

                            override fun onBannerAdClicked(view: SASBannerView) {
                                bannerListener.onBannerAdClicked(view)
                            }

                            override fun onBannerAdCollapsed(view: SASBannerView) {
                                bannerListener.onBannerAdCollapsed(view)
                                // Carries out a resize that adaptBannerHeight put off because the
                                // banner was expanded at the time.
                                if (adaptBannerHeightNeeded) {
                                    adaptBannerHeight()
                                    adaptBannerHeightNeeded = false
                                }
                            }

                            override fun onBannerAdClosed(view: SASBannerView) {
                                bannerListener.onBannerAdClosed(view)
                            }

                            override fun onBannerAdResized(view: SASBannerView) {
                                bannerListener.onBannerAdResized(view)
                            }

                            override fun onBannerAdExpanded(view: SASBannerView) {
                                bannerListener.onBannerAdExpanded(view)
                            }

                            override fun onBannerAdVideoEvent(view: SASBannerView, videoEvent: Int) {
                                bannerListener.onBannerAdVideoEvent(view, videoEvent)
                            }
                        }, SASAdView.MessageHandler { message -> messageHandler.handleMessage(message) })

                ShowcaseAppUtils.adViewerAdStartLoading()
                // A bidding response, when present, is preferred over loading from the placement.
                if (biddingAdResponse != null && bannerView != null)
                    bannerView?.loadAd(biddingAdResponse!!)
                else
                    bannerView?.loadAd(adPlacement)

                // Set as soon as the load starts, not when it finishes, so a failed or slow load
                // is not started again by a rebind.
                isAdLoaded = true
            }
        }
    }

    /**
     * Resizes the cell to fit the loaded creative. If the banner is expanded, it only records that
     * a resize is needed and returns.
     */
    fun adaptBannerHeight() {
        // Use main looper Handler to post measure event in main thread
        bannerView?.let { adSmartBannerView ->
            if (adSmartBannerView.isExpanded) {
                adaptBannerHeightNeeded = true

            } else {
                // Posting to the main looper keeps the measuring work on the UI thread, whichever
                // thread delivered the listener callback.
                SASUtil.getMainLooperHandler().post {

                    val displayMetrics = DisplayMetrics()
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.defaultDisplay.getMetrics(displayMetrics)

                    // Asks the banner for its best height at the full display width. A result of 0
                    // or less falls back to 50dp, for example 100px at density 2.
                    var height = adSmartBannerView.getOptimalHeight(displayMetrics.widthPixels)
                    if (height <= 0) {
                        height = (50 * context.resources.displayMetrics.density).toInt()
                    }

                    // Clamps the height to the range defaultBannerHeight..maxBannerHeight. For
                    // example, an optimal height of 1200 becomes 1000.
                    height = max(defaultBannerHeight, min(maxBannerHeight, height))
                    resizeBannerCell(height)
                }
            }
        }
    }

    /**
     * Animates the banner's height from its measured height to the target. When the target is 0,
     * the row collapses.
     */
    private fun resizeBannerCell(height: Int) {
        // Use a Coroutine to schedule code execution on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            bannerView?.let {
                val params = it.layoutParams

                // animate resizing the banner cell
                val animation = ValueAnimator.ofInt(it.measuredHeight, height)
                // Each frame writes the interpolated height into the same params object and asks
                // the parent to lay out again, so the row grows or shrinks along with the banner.
                animation.addUpdateListener { valueAnimator ->
                    params.height = valueAnimator.animatedValue as Int
                    it.layoutParams = params
                    it.parent.requestLayout()
                }
                // The animation runs for 300 ms.
                animation.duration = 300
                animation.start()

                // set the new banner cell height
                params.height = height
                // Sets the target height right away, so the layout params hold the final value
                // even before the first animation frame. The last frame also ends at this value.
                it.layoutParams = params
            }
        }
    }

    /**
     * Clearing isAdLoaded means the next bind of the ad row loads a fresh ad.
     */
    fun reload() {
        isAdLoaded = false

        // With a previewer handler, the refresh waits for a new bidding response, which is stored
        // and then triggers a rebind on the main thread. An error instead collapses the cell.
        // Without a handler, the list refreshes right away and reloads from the placement or the
        // last bidding response.
        previewerReloadHandler?.let { handler ->
            handler.invoke(object : PreviewReloadListener {
                override fun onCompleted(adBidding: SASBiddingAdResponse) {
                    biddingAdResponse = adBidding

                    // refresh the list on the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        notifyDataSetChanged()
                    }
                }

                override fun onError() {
                    resizeBannerCell(0)
                }
            })
        } ?: notifyDataSetChanged()
    }

    /**
     * An inner class, so it can set up the adapter's current bannerView rather than a view of its
     * own.
     */
    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun configureViewHolder(bannerListener: BannerListener, messageHandler: SASAdView.MessageHandler) {
            bannerView?.setExpandParentContainer(null)
            bannerView?.setBannerListener(bannerListener)
            bannerView?.setMessageHandler(messageHandler)
        }
    }
}
