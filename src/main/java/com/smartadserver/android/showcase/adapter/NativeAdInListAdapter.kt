/*
 * Fills a RecyclerView with itemCount rows of content cells and puts one native ad cell at
 * adPosition. The ad is fetched lazily: the first bind of the ad row while the status is NONE
 * hides the row and starts a load. The load listener stores the element and its poster and cover
 * bitmaps, sets LOADED and posts notifyItemChanged, so the next bind renders it into the row. One
 * media view is shared and moved into whichever ad row is rendered. Recycling unregisters the ad
 * from the old view, and reload() resets the status so the next bind fetches a fresh ad.
 */
package com.smartadserver.android.showcase.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.model.SASNativeAdElement
import com.smartadserver.android.library.model.SASNativeAdManager
import com.smartadserver.android.library.ui.SASAdChoicesView
import com.smartadserver.android.library.ui.SASNativeAdMediaView
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.ShowcaseAppUtils
import com.smartadserver.android.showcase.model.NativeAdLoggingHandler
import com.smartadserver.android.showcase.viewholder.ContentViewHolder
import java.io.IOException
import java.io.InputStream
import java.net.URL

class NativeAdInListAdapter(
        private val context: Context,
        private val adPlacement: SASAdPlacement,
        private val itemCount: Int,
        private val adPosition: Int,
        private val nativeAdLoggingHandler: NativeAdLoggingHandler) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Moves from NONE to LOADING when a load starts. It becomes LOADED on success and returns to
     * NONE on failure or reload().
     */
    enum class AdStatus(value: Int) {
        NONE(0),
        LOADING(1),
        LOADED(2)
    }

    /**
     * These two ids are the only values getItemViewType returns, and onCreateViewHolder and
     * onBindViewHolder branch on them.
     */
    private var viewTypeContent = 0
    private val viewTypeAd = 1
    private var adStatus = AdStatus.NONE

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    /**
     * Built with the placement on the first load and reused for every later load, including loads
     * after reload().
     */
    private val nativeAdManager: SASNativeAdManager by lazy {
        SASNativeAdManager(context, adPlacement)
    }

    /**
     * The ad and its bitmaps are kept across binds, so rendering the row again does not download
     * the images again.
     */
    private var nativeAd: SASNativeAdElement? = null
    private var nativeAdPosterBitmap: Bitmap? = null
    private var nativeAdCoverBitmap: Bitmap? = null
    /**
     * A single instance serves the whole adapter, so renderNativeAd detaches it from its old
     * parent before adding it again.
     */
    private val nativeAdMediaView : SASNativeAdMediaView by lazy {
        SASNativeAdMediaView(context).apply {
            setBannerListener(nativeAdLoggingHandler.bannerListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeAd) {
            val itemView =  inflater.inflate(R.layout.list_native_ad_cell, parent, false)
            NativeAdViewHolder(itemView)
        } else {
            val itemView =  inflater.inflate(R.layout.list_content_cell, parent, false)
            ContentViewHolder(itemView, context)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only one position is the ad row. For example, with itemCount 20 and adPosition 4, row 4
        // is the ad and rows 0–3 and 5–19 are content. If adPosition is outside 0 until itemCount,
        // no ad row appears.
        return if (position == adPosition) {
            viewTypeAd
        } else {
            viewTypeContent
        }
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // Passes true only for row 0.
            viewTypeContent -> (holder as ContentViewHolder).configureText(position == 0)
            viewTypeAd -> when(adStatus) {
                AdStatus.NONE -> {
                    // load ad
                    loadNativeAd(holder as NativeAdViewHolder, position)
                    // The row stays hidden until renderNativeAd makes it visible. On a failed load
                    // it stays hidden until the row is bound again, and that bind retries the
                    // load.
                    holder.itemView.visibility = View.GONE
                }
                // While LOADING, the ad row is left as it is. If the status is LOADED but no ad is
                // stored, nothing is rendered.
                AdStatus.LOADED -> nativeAd?.let {
                    // render ad
                    renderNativeAd(holder as NativeAdViewHolder, it)
                }
                else -> {  }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        // Detaches the ad's elements from this view, because the view may later be rebound to
        // another position.
        nativeAd?.unregisterView(holder.itemView)
    }

    private fun loadNativeAd(holder: NativeAdViewHolder, position: Int) {
        // A new listener replaces the previous one on every load. It captures this holder and
        // position, which are later used for the bitmap size and for notifyItemChanged.
        nativeAdManager.setNativeAdListener(object : SASNativeAdManager.NativeAdListener {
            override fun onNativeAdLoaded(nativeAdElement: SASNativeAdElement) {
                nativeAdLoggingHandler.nativeAdListener.onNativeAdLoaded(nativeAdElement)

                nativeAdElement.setOnClickListener(nativeAdLoggingHandler.onClickListener)

                // The poster is scaled to the poster ImageView's current size. If that view has
                // not been laid out yet, its width and height are 0 and the bitmap is left
                // unscaled. The cover passes -1 and is never scaled.
                val posterBitmap = nativeAdElement.icon?.let { scaledBitmapFromUrl(it.url, holder.itemView.findViewById<ImageView>(R.id.posterImageView).width, holder.itemView.findViewById<ImageView>(R.id.posterImageView).height) }
                val coverBitmap = nativeAdElement.coverImage?.let { scaledBitmapFromUrl(it.url, -1, -1) }

                // Ad loaded => store it
                nativeAd = nativeAdElement
                nativeAdPosterBitmap = posterBitmap
                nativeAdCoverBitmap = coverBitmap
                adStatus = AdStatus.LOADED
                // Posting runs the change notification on the view's UI thread, which triggers a
                // new bind that now sees LOADED.
                holder.itemView.post {
                    // then reload item
                    notifyItemChanged(position)
                }
            }

            override fun onNativeAdFailedToLoad(exception: Exception) {
                nativeAdLoggingHandler.nativeAdListener.onNativeAdFailedToLoad(exception)

                // Ad failed to load
                adStatus = AdStatus.NONE
                // The toast is posted to the UI thread for the same reason.
                holder.itemView.post {
                    Toast.makeText(context, "Unable to load native ad!", Toast.LENGTH_LONG).show()
                }
            }
        })

        // ask for an ad
        ShowcaseAppUtils.adViewerAdStartLoading()
        nativeAdManager.loadNativeAd()
        // While this status holds, binds of the ad row do nothing, so scrolling does not start
        // duplicate loads.
        adStatus = AdStatus.LOADING
    }

    private fun renderNativeAd(holder: NativeAdViewHolder, nativeAd: SASNativeAdElement) {

        val itemView = holder.itemView
        // Undoes the GONE that was set when the load started.
        itemView.visibility = View.VISIBLE

        itemView.findViewById<TextView>(R.id.titleTextView).text = nativeAd.title
        itemView.findViewById<TextView>(R.id.subtitleTextView).text = nativeAd.subtitle
        itemView.findViewById<Button>(R.id.actionButton).text = nativeAd.calltoAction
        itemView.findViewById<SASAdChoicesView>(R.id.adChoicesView).nativeAdElement = nativeAd

        // Each image view is only set when its bitmap was fetched and decoded.
        nativeAdPosterBitmap?.let {
            itemView.findViewById<ImageView>(R.id.posterImageView).setImageBitmap(nativeAdPosterBitmap)
        }
        nativeAdCoverBitmap?.let {
            itemView.findViewById<ImageView>(R.id.coverImageView).setImageBitmap(nativeAdCoverBitmap)
        }

        // Set the media view if in the native ad
        nativeAdMediaView.parent?.let {
            (it as ViewGroup).removeView(nativeAdMediaView)
        }
        // The shared media view was first removed from any earlier parent, because a view can have
        // only one parent. It is added to the cover container only when the ad has a media
        // element.
        if(nativeAd.mediaElement != null) {
            holder.itemView.findViewById<FrameLayout>(R.id.coverContainer).addView(nativeAdMediaView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            nativeAdMediaView.nativeAdElement = nativeAd
        }

        // Register the ad's elements to the views inside the list item view
        nativeAd.registerView(holder.itemView)
    }

    /**
     * Downloads and decodes the image synchronously. It returns null if the stream cannot be
     * decoded or an IOException occurs. With positive targets it keeps the aspect ratio by using
     * the smaller ratio: a 400×200 image with a 100×100 target gives ratios 0.25 and 0.5, so the
     * result is 100×50.
     */
    private fun scaledBitmapFromUrl(url: String, targetWidth: Int, targetHeight: Int): Bitmap? {
        var imageBitmap: Bitmap? = null
        try {
            val imageUrl = URL(url)
            val imageContent = imageUrl.content
            imageBitmap = BitmapFactory.decodeStream(imageContent as InputStream)

            if (imageBitmap != null && targetWidth > 0 && targetHeight > 0) {
                val widthRatio = targetWidth / imageBitmap.width.toDouble()
                val heightRatio = targetHeight / imageBitmap.height.toDouble()
                val ratio = widthRatio.coerceAtMost(heightRatio)

                val scaledWidth = imageBitmap.width * ratio
                val scaledHeight = imageBitmap.height * ratio

                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, scaledWidth.toInt(), scaledHeight.toInt(), true)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return imageBitmap
    }

    /**
     * The stored ad and bitmaps stay in place, but the next bind of the ad row sees NONE, hides
     * the row and loads again.
     */
    fun reload() {
        adStatus = AdStatus.NONE
        notifyDataSetChanged()
    }

    /**
     * A plain holder, so renderNativeAd looks its views up by id on each render.
     */
    inner class NativeAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
