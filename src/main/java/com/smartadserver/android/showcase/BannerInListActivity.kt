package com.smartadserver.android.showcase

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.ui.SASAdView
import com.smartadserver.android.library.ui.SASBannerView
import com.smartadserver.android.library.util.SASUtil
import com.smartadserver.android.showcase.adapter.BannerInListAdapter
import com.smartadserver.android.showcase.adapter.NativeAdInListAdapter
import com.smartadserver.android.showcase.creativepreviewer.CreativePreviewerFragment
import com.smartadserver.android.showcase.creativepreviewer.CreativePreviewerLoaderListener
import com.smartadserver.android.showcase.creativepreviewer.CreativePreviewerLoaderManager
import com.smartadserver.android.showcase.creativepreviewer.SocketIOManager
import com.smartadserver.android.showcase.model.NativeAdLoggingHandler
import com.smartadserver.android.showcase.model.ShowcasePlacement


import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BannerInListActivity is responsible for displaying several banner ads in a [RecyclerView]
 */
class BannerInListActivity: AppCompatActivity() {

    /**
     * Shared RecyclerView adapter content size
     */
    private val itemCount = 50
    /**
     * Shared RecyclerView adapter ad item position. Must be less than [itemCount]
     */
    private val adPosition = 12

    // View variables
    /**
     * Linear layout that contains the status overlay
     */
    private lateinit var statusToasterLayout: LinearLayout
    /**
     * Text view that contains the status message that appears at the bottom of the screen
     * in case of error during Creative Previewer usage, or in case of live update mode
     */
    private lateinit var statusToasterTextView: TextView
    /**
     * Loading icon that appears while live update retries a connection
     */
    private lateinit var statusToasterLoadingIcon: ProgressBar
    /**
     * Animated drawable that shows that live update mode is currently connected
     */
    private lateinit var statusToasterLiveUpdateIcon: AnimatedVectorDrawable
    /**
     * Drawable that shows an error icon
     */
    private lateinit var statusToasterErrorIcon: Drawable

    // Adapter variables
    /**
     * Banner adapter used to load Banner ads in the RecyclerView
     */
    internal var bannerRecyclerViewAdapter: BannerInListAdapter? = null
    /**
     * Adapter used to load Native Ads in the RecyclerView
     */
    private var nativeAdRecyclerViewAdapter: NativeAdInListAdapter? = null

    // Creative previewer variables
    /**
     * In case of live update mode, creative previewer ad id
     */
    private var adId: String? = null
    /**
     * In case of live update mode, creative previewer webserver for current ad
     */
    private var webServerUrl: String? = null
    /**
     * Lazy instance of [CreativePreviewerLoaderManager] so it is loaded only in case the creative
     * previewer has been initiated
     */
    private val creativePreviewerAdLoader: CreativePreviewerLoaderManager by lazy {
        // Created lazily so a normal placement launch never builds the previewer loader.
        CreativePreviewerLoaderManager()
    }
    /**
     * Current live update status
     */
    private var currentLiveUpdateStatus: SocketIOManager.LiveUpdateStatus = SocketIOManager.LiveUpdateStatus.DISCONNECTED
    /**
     * In case of live update mode, an interstitial triggered by SocketIO must close the current
     * showcase activity.
     * This boolean is assigned "true" if a reload in live update mode receives an interstitial,
     * and is sent back in the activity result so the caller can load the interstitial.
     * It's false by default.
     */
    internal var gotInterstitialOnReload = false
    /**
     * If true, this activity has been launched from the creative previewer, and this creative
     * previewer ad has been targeted by Live Update mode
     */
    internal var isLiveUpdating = false

    /**
     * Log messages collected during the lifecycle of the activity, sent back in the activity result
     */
    internal val logMessages = ArrayList<Spanned>()

    /**
     * Unique instance of Banner listener that we can reuse throughout the lifecycle of the activity
     */
    private val bannerListener: SASBannerView.BannerListener by lazy {
        // Kept as a single lazy instance so that every banner the adapter creates or reloads
        // reports to the same log list.
        object : SASBannerView.BannerListener {
            override fun onBannerAdClicked(banner: SASBannerView) {
                logMessages.add(ShowcaseAppUtils.generateInfoLog("Banner ad clicked."))
            }

            override fun onBannerAdLoaded(
                banner: SASBannerView,
                adElement: SASAdElement
            ) {
                val loadTime = ShowcaseAppUtils.adViewerAdDidLoad()
                logMessages.add(ShowcaseAppUtils.generateInfoLog("Banner ad loaded in $loadTime ms."))
                logMessages.add(ShowcaseAppUtils.generateInfoLog("Debug String ${adElement.debugInfo}"))
                hideToasterIfNeeded()
                supportActionBar?.let {
                    // The parallax offset is the action bar height, so the banner's parallax area
                    // starts below the toolbar instead of behind it.
                    banner.executeOnUIThread {
                        banner.parallaxMarginTop = it.height
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    }
                }
            }

            override fun onBannerAdCollapsed(banner: SASBannerView) {
                logMessages.add(ShowcaseAppUtils.generateInfoLog("Banner ad collapsed."))
            }

            override fun onBannerAdClosed(banner: SASBannerView) {
                logMessages.add(ShowcaseAppUtils.generateInfoLog("Banner ad closed."))
            }

            override fun onBannerAdResized(banner: SASBannerView) {
                logMessages.add(ShowcaseAppUtils.generateInfoLog("Banner ad resized."))
            }

            override fun onBannerAdExpanded(banner: SASBannerView) {
                logMessages.add(ShowcaseAppUtils.generateInfoLog("Banner ad expanded."))
            }

            override fun onBannerAdVideoEvent(banner: SASBannerView, videoEvent: Int) {
                logMessages.add(ShowcaseAppUtils.generateVideoEventLog("Banner", videoEvent))
            }

            override fun onBannerAdFailedToLoad(
                banner: SASBannerView,
                e: Exception
            ) {
                // A null localized message shows an empty error line rather than failing.
                displayError(e.localizedMessage ?: "")
                logMessages.add(ShowcaseAppUtils.generateErrorLog("Banner ad failed to load. Reason: ${e.message}"))
                // Failure callbacks may arrive off the main thread, so stopping the refresh
                // spinner is posted to the main looper.
                SASUtil.getMainLooperHandler().post {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }
            }
        }
    }

    /**
     * Unique instance of [SASAdView.MessageHandler] that can be reused throughout the lifecycle of
     * the activity
     */
    private val messageHandler: SASAdView.MessageHandler by lazy {
        SASAdView.MessageHandler { message ->
            logMessages.add(ShowcaseAppUtils.generateInfoLog("Banner ad received message: $message"))
        }
    }

    /**
     * Unique instance of lambda function that handles the reloading of the banner ad loaded from
     * the creative previewer
     */
    private val previewerReloadHandler: ((PreviewReloadListener) -> Unit) = { previewReloadListener ->
        adId?.let {
            creativePreviewerAdLoader.loadAd(
                url = Uri.parse(webServerUrl),
                adID = it,
                object : CreativePreviewerLoaderListener {
                    override fun onSuccessBanner(adBidding: SASBiddingAdResponse) {
                        previewReloadListener.onCompleted(adBidding)
                    }

                    override fun onSuccessInter(adBidding: SASBiddingAdResponse) {
                        // An interstitial cannot render in this list, so in live update mode the
                        // activity closes and reports it through the result instead of showing it.
                        if (isLiveUpdating) {
                            // SocketIO has triggered an interstitial refresh, close the activity
                            // so the caller can load the interstitial
                            gotInterstitialOnReload = true
                            // finish() is overridden, so the result carries "loadInterstitial" =
                            // true only while isLiveUpdating is still true.
                            finish()
                        } else {
                            // Not in socketio mode, just reject interstitial load
                            previewReloadListener.onError()
                            // This runs after onError so the error text replaces whatever status
                            // the listener's failure handling left.
                            displayError("An interstitial was received")
                        }
                    }

                    override fun onFailure(errorMessage: String) {
                        previewReloadListener.onError()
                        displayError(errorMessage)
                    }
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_view_app_bar_shadow)

        statusToasterLayout = findViewById(R.id.bannerStatusToasterLayout)
        statusToasterTextView = findViewById(R.id.bannerStatusToasterTextView)
        statusToasterLoadingIcon = findViewById(R.id.bannerStatusLoadingIcon)
        statusToasterLiveUpdateIcon =
            ContextCompat.getDrawable(this, R.drawable.liveupdate_running_anim) as AnimatedVectorDrawable
        ContextCompat.getDrawable(this, R.drawable.ic_baseline_error_24)?.let { errorIcon ->
            statusToasterErrorIcon = errorIcon
            // The red tint is set on the shared drawable instance, so every later error display
            // shows it tinted without tinting again.
            errorIcon.colorFilter = PorterDuffColorFilter(resources.getColor(R.color.redIconColor, theme), PorterDuff.Mode.SRC_IN)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // setup the RecyclerView
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            DividerItemDecoration(this, (findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager).orientation))

        // Specific creative previewer case
        val creativePreviewerAdBidding =
            PreferenceManager.getDefaultSharedPreferences(this).getString("creativePreviewerAdBidding", null)
        // A stored bidding response takes priority over the "placement" extra; the nominal branch
        // runs only when the preference is absent.
        creativePreviewerAdBidding?.let {
            // We came here from the Creative Previewer module so we just need to load this Banner ad
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("creativePreviewerAdBidding").apply()
            // The key is removed before parsing so the next launch of this screen falls back to
            // the nominal placement path, even if parsing here throws.
            val bannerResponse: SASBiddingAdResponse = Gson().fromJson(it,
                object: TypeToken<SASBiddingAdResponse>() {}.type)
            bannerRecyclerViewAdapter = BannerInListAdapter(
                context = this,
                adPlacement = bannerResponse.adPlacement,
                itemCount = itemCount,
                adPosition = adPosition,
                bannerListener = bannerListener,
                messageHandler = messageHandler,
                biddingAdResponse = bannerResponse,
                previewerReloadHandler = previewerReloadHandler
            )
            findViewById<RecyclerView>(R.id.recyclerView).adapter = bannerRecyclerViewAdapter

            // Initialize socket IO live update if we did not already come from an interstitial
            val creativePreviewerId: String? = intent?.extras?.getString("creativePreviewerId")
            val creativePreviewerWebserverUrl: String? = intent?.extras?.getString("creativePreviewerWebserverUrl")
            isLiveUpdating = intent?.extras?.getBoolean("creativePreviewerAutoRefresh") ?: false
            // Reloads are possible only when both the id and the webserver URL were passed;
            // without them previewerReloadHandler does nothing because adId stays null.
            if (creativePreviewerId != null && creativePreviewerWebserverUrl != null) {
                adId = creativePreviewerId
                webServerUrl = creativePreviewerWebserverUrl
                if (isLiveUpdating) {
                    statusToasterLayout.visibility = View.VISIBLE
                    // The toaster shows CONNECTED optimistically before the socket has reported
                    // anything, so the first status is visible at once.
                    displayLiveUpdateStatus(SocketIOManager.LiveUpdateStatus.CONNECTED)
                    SocketIOManager.startInstance(
                        adId = creativePreviewerId,
                        adType = CreativePreviewerFragment.AdType.BANNER,
                        webServerUrl = creativePreviewerWebserverUrl,
                        onConnectedCallback = {
                            if (!isLiveUpdating) {
                                runOnUiThread {
                                    displayLiveUpdateStatus(SocketIOManager.LiveUpdateStatus.CONNECTED)
                                    isLiveUpdating = true
                                }
                            }
                        },
                        onErrorCallback = { socketIoStatus ->
                            runOnUiThread {
                                // Clearing the flag means a later interstitial reload is rejected
                                // with an error instead of closing the activity, and finish()
                                // leaves out the live update extras.
                                isLiveUpdating = false
                                displayLiveUpdateStatus(socketIoStatus)
                            }
                        },
                        onUpdateCallback = {
                            runOnUiThread {
                                displayLiveUpdateStatus(SocketIOManager.LiveUpdateStatus.CONNECTED)
                                // The socket asks for a refresh, so the banner is fetched again
                                // through previewerReloadHandler.
                                bannerRecyclerViewAdapter?.reload()
                            }
                        }
                    )
                }
            }
        } ?: run {
            // Nominal case, display Banner or NativeAd according to selected placement
            val placementJsonString: String? = intent?.extras?.getString("placement")
            // A missing "placement" extra leaves nothing to parse here, so this path needs the
            // extra to be present.
            val showcasePlacement: ShowcasePlacement = Gson().fromJson(placementJsonString,
                object : TypeToken<ShowcasePlacement>() {}.type)
            supportActionBar?.title = showcasePlacement.name
            val placement = SASAdPlacement(showcasePlacement.siteId, showcasePlacement.pageId,
                showcasePlacement.formatId, showcasePlacement.target)
            // A placement type that is neither banner nor native ad leaves the RecyclerView with
            // no adapter.
            if (showcasePlacement.type == ShowcasePlacement.Type.BANNER.value) {
                bannerRecyclerViewAdapter = BannerInListAdapter(
                    context = this,
                    adPlacement = placement,
                    itemCount = itemCount,
                    adPosition = adPosition,
                    bannerListener = bannerListener,
                    messageHandler = messageHandler
                )
                findViewById<RecyclerView>(R.id.recyclerView).adapter = bannerRecyclerViewAdapter
            } else if (showcasePlacement.type == ShowcasePlacement.Type.NATIVE_AD.value) {
                nativeAdRecyclerViewAdapter = NativeAdInListAdapter(
                    context = this,
                    adPlacement = placement,
                    itemCount = itemCount,
                    adPosition = adPosition,
                    nativeAdLoggingHandler = NativeAdLoggingHandler(logMessages)
                )
                findViewById<RecyclerView>(R.id.recyclerView).adapter = nativeAdRecyclerViewAdapter
            }
        }

        // Setup Swipe-To-Refresh logic: reloads Banner (if any) and RecyclerView.
        val swiperefresh: SwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swiperefresh.setOnRefreshListener {
            // stop the refresh animation here; when a banner is reloaded its listener callbacks
            // also stop it
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            bannerRecyclerViewAdapter?.reload()
            nativeAdRecyclerViewAdapter?.reload()
            // Swipe-to-refresh also reconnects the live update socket; this call is made whether
            // or not live update was started.
            SocketIOManager.restartInstance()
            logMessages.add(ShowcaseAppUtils.generateInfoLog("Reload initiated."))
            // While live updating, this restores the live status line instead of hiding the
            // toaster, so a stale error is cleared without losing the connection indicator.
            hideToasterIfNeeded()
        }
    }

    override fun finish() {
        val resultIntent = Intent()
        if (isLiveUpdating) {
            resultIntent.putExtra("loadInterstitial", gotInterstitialOnReload)
            // Transmit whether live update is currently reconnecting
            resultIntent.putExtra("isReconnecting", statusToasterLoadingIcon.visibility == View.VISIBLE)
        }

        // Send the log messages back in the result
        resultIntent.putExtra("logMessages", logMessages)

        setResult(Activity.RESULT_OK, resultIntent)
        // The result has to be set before super.finish(), or the caller would not receive it.
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Handle the Up button to finish the activity
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Force the Banner ads in the RecyclerView to adapt their heights to the new configuration.
        findViewById<RecyclerView>(R.id.recyclerView).post {
            // In order to wait that the whole RecyclerView is drawn (with new layout) we add a
            // GlobalLayoutListener just once. We can then reliably determine the new size of our
            // view, given the current device orientation
            val observer = findViewById<RecyclerView>(R.id.recyclerView).viewTreeObserver
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    // Removing the listener on its first call makes this run once per
                    // configuration change; otherwise every later layout pass would keep resizing
                    // the banners and stack up another listener each rotation.
                    findViewById<RecyclerView>(R.id.recyclerView).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Posting again defers the resize until after the current layout pass has
                    // finished, so the adapter measures the RecyclerView at its new size rather
                    // than mid-layout.
                    findViewById<RecyclerView>(R.id.recyclerView).post {
                        // we can adapt the banner height with the correct screen size
                        bannerRecyclerViewAdapter?.adaptBannerHeight()
                    }
                }
            })
        }
    }

    /**
     * Display the current socket IO status on top of the activity
     * @param status Socket IO status
     */
    private fun displayLiveUpdateStatus(status: SocketIOManager.LiveUpdateStatus) {
        currentLiveUpdateStatus = status
        statusToasterLayout.visibility = View.VISIBLE
        // Any status other than these three leaves the toaster visible with its previous text and
        // icon.
        when (currentLiveUpdateStatus) {
            SocketIOManager.LiveUpdateStatus.CONNECTED -> {
                statusToasterTextView.text = getString(R.string.live_update_connected)
                statusToasterLoadingIcon.visibility = View.GONE
                statusToasterTextView.setCompoundDrawablesWithIntrinsicBounds(statusToasterLiveUpdateIcon, null, null, null)
                statusToasterLiveUpdateIcon.start()
            }
            SocketIOManager.LiveUpdateStatus.DISCONNECTED -> {
                // DISCONNECTED shows the error icon style, so it looks like any other failure.
                displayError(getString(R.string.live_update_disconnected))
            }
            SocketIOManager.LiveUpdateStatus.RECONNECTING -> {
                statusToasterTextView.text = getString(R.string.live_update_reconnecting)
                statusToasterLoadingIcon.visibility = View.VISIBLE
                // Clearing the compound drawables hides the live icon so only the progress bar
                // shows while reconnecting.
                statusToasterTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Display any error message on the toaster of the activity
     * @param message Message to display on the toaster
     */
    internal fun displayError(message: String) {
        // displayError is called from ad and loader callbacks that may be off the UI thread, so
        // view changes are sent to the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            statusToasterLayout.visibility = View.VISIBLE
            statusToasterLoadingIcon.visibility = View.GONE
            statusToasterTextView.setCompoundDrawablesWithIntrinsicBounds(statusToasterErrorIcon, null, null, null)
            statusToasterTextView.text = message
        }
    }

    /**
     * Hide error toaster if not in live update mode
     */
    internal fun hideToasterIfNeeded() {
        // The isLiveUpdating check runs inside the main coroutine, so it reads the flag as it
        // stands when the block runs, not when it was posted.
        CoroutineScope(Dispatchers.Main).launch {
            if (!isLiveUpdating) {
                statusToasterLayout.visibility = View.GONE
            } else {
                displayLiveUpdateStatus(currentLiveUpdateStatus)
            }
        }
    }
}
