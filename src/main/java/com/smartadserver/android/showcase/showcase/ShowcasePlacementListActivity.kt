/*
 * Shows the placements of one showcase category in a list and opens or loads the ad behind each
 * tapped placement. The category arrives as JSON in the "category" intent extra and is turned back
 * into an object with Gson. A tap is sent to onItemClick, which picks a path by placement type.
 * Banner, native and instream placements start another activity and pass the placement as JSON in
 * the "placement" extra. Interstitial and rewarded placements load inside this activity: an
 * overlay loader is shown until the ad appears or fails. The managers for these ads are kept in
 * fields and released when the user goes up or back.
 */
package com.smartadserver.android.showcase.showcase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.model.SASReward
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager
import com.smartadserver.android.library.ui.SASInterstitialManager
import com.smartadserver.android.library.ui.SASRotatingImageLoader
import com.smartadserver.android.library.util.SASUtil
import com.smartadserver.android.showcase.BannerInListActivity
import com.smartadserver.android.showcase.InstreamAdActivity
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.model.ShowcaseCategory
import com.smartadserver.android.showcase.model.ShowcasePlacement
import com.smartadserver.android.showcase.showcase.adapter.ShowcasePlacementListAdapter

/**
 * Activity displaying the list of placements of a ShowcaseCategory
 */
class ShowcasePlacementListActivity: AppCompatActivity(), ShowcasePlacementListAdapter.ItemClickListener {

    /**
     * Set once in onCreate from the intent JSON; onItemClick reads its placements by list
     * position.
     */
    private lateinit var category: ShowcaseCategory
    /**
     * Overlay shown only while an interstitial or rewarded ad is loading; it is toggled through
     * showLoaderView.
     */
    private lateinit var loader: SASRotatingImageLoader

    // loaded resources
    private var interstitialManager: SASInterstitialManager? = null
    /**
     * Each field keeps the latest manager, and through it its listener, alive after the load call
     * returns, so that resetManagers can later release it.
     */
    private var rewardedVideoManager: SASRewardedVideoManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_view_app_bar_no_shadow)

        val context: Context = this

        // create overlay loader for interstitial and video placements
        loader = SASRotatingImageLoader(context).apply {

            // Starts hidden (GONE) and is only made visible when a load begins.
            setBackgroundColor(getColor(R.color.transparentBackgroundColor))
            visibility = View.GONE

            // The qualified this is needed because, inside apply, this is the loader. It is added
            // after the children already in the container, so by default it draws above them.
            this@ShowcasePlacementListActivity.findViewById<RelativeLayout>(R.id.recyclerViewContainer).addView(this)
        }

        // toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Must come before supportActionBar is used; the up arrow enabled below reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // category
        val jsonString = intent.extras?.getString("category")
        // The anonymous TypeToken subclass captures the full type for Gson. The JSON is expected
        // under the "category" extra.
        val showcaseCategoryType = object : TypeToken<ShowcaseCategory>() {}.type
        this.category = Gson().fromJson(jsonString, showcaseCategoryType)

        // list view
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)

            // The divider uses the same orientation as the layout manager, which is vertical by
            // default.
            addItemDecoration(DividerItemDecoration(context, (layoutManager as LinearLayoutManager).orientation))

            // The activity is passed as the ItemClickListener, so row taps come back to
            // onItemClick with the row position.
            adapter = ShowcasePlacementListAdapter(context, category, this@ShowcasePlacementListActivity)
        }

        // log screen
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            // The ktx logEvent builder collects these params into the SCREEN_VIEW event, along
            // with the category name.
            param(FirebaseAnalytics.Param.SCREEN_NAME, "ShowcasePlacementList")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "ShowcasePlacementListActivity")
            param("ShowcaseCategory", category.name)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id is the up arrow. Managers are released before finish so that no ad callbacks
        // reach a closing activity.
        return if (item.itemId == android.R.id.home) {

            // reset managers
            resetManagers()

            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Releases managers the same way as the up arrow does, then lets the default back handling
     * close the activity.
     */
    override fun onBackPressed() {
        // reset managers
        resetManagers()

        super.onBackPressed()
    }

    override fun onItemClick(itemView: View, position: Int) {

        // The position indexes placements directly, which relies on the adapter listing them in
        // the same order as the category.
        val placement = category.placements[position]

        // depending on placement type, load and display according activity/ad/video
        val type = placement.type
        // Matches on raw Int values. A type that matches none of the branches does nothing, but
        // the event below is still logged. Native ads open BannerInListActivity, just as banners
        // do.
        when (type) {
            ShowcasePlacement.Type.BANNER.value -> startActivity(BannerInListActivity::class.java, placement)
            ShowcasePlacement.Type.INTERSTITIAL.value -> loadAndShowInterstitial(placement)
            ShowcasePlacement.Type.REWARDED.value -> loadAndShowRewarded(placement)
            ShowcasePlacement.Type.NATIVE_AD.value -> startActivity(BannerInListActivity::class.java, placement)
            ShowcasePlacement.Type.INSTREAM.value -> startActivity(InstreamAdActivity::class.java, placement)
        }

        // log event
        FirebaseAnalytics.getInstance(this).logEvent("showcase_placement_loaded") {
            // fromInt maps the stored Int back to the enum, so that the event records a readable
            // type name.
            param("ShowcasePlacementType", ShowcasePlacement.Type.fromInt(placement.type).name)
            param("ShowcasePlacementName", placement.name)
            param("ShowcaseCategory", category.name)
        }
    }

    /**
     * Reset and nullify managers
     */
    private fun resetManagers() {

        // reset is called and the listener is detached, so that no further callbacks reach this
        // activity. Setting the field to null ends the reference.
        interstitialManager?.apply {
            reset()
            setInterstitialListener(null)
        }
        interstitialManager = null

        rewardedVideoManager?.apply {
            reset()
            setRewardedVideoListener(null)
        }
        rewardedVideoManager = null
    }

    /**
     * Starts the activity in parameter with the passed ShowcasePlacement as parameter.
     * @param activityClass The class of the activity to start
     * @param showcasePlacement the ShowcasePlacement to pass as parameter.
     */
    private fun startActivity(activityClass: Class<*>, showcasePlacement: ShowcasePlacement) {
        // This private overload takes a class and a placement, so it does not clash with the
        // framework's startActivity(Intent), which it calls below. The target activity reads the
        // placement JSON back from the "placement" extra.
        val intent = Intent(this, activityClass).apply {
            putExtra("placement", GsonBuilder().create().toJson(showcasePlacement))
        }
        startActivity(intent)
    }

    /**
     * Show/Hide overlay loader view
     * @param show true to show the loader, false to hide it.
     */
    private fun showLoaderView(show: Boolean) {
        // The change is posted to the main looper's handler because views must be changed on the
        // main thread, and this method is also called from ad listener callbacks.
        SASUtil.getMainLooperHandler().post { loader.visibility = if (show) View.VISIBLE else View.GONE }
    }

    /**
     * Display passed text in a toast.
     * @param message The message to display.
     */
    private fun showToast(message: String) {
        // The toast is posted to the main looper for the same reason as the loader toggle.
        SASUtil.getMainLooperHandler().post { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Load and show interstitial ad within this activity.
     * @param showcasePlacement The ShowcasePlacement description of the ad to load and show.
     */
    private fun loadAndShowInterstitial(showcasePlacement: ShowcasePlacement) {
        showLoaderView(true)
        // The placement's site, page and format ids and its target are passed through to the ad
        // placement without change.
        val adPlacement = SASAdPlacement(showcasePlacement.siteId, showcasePlacement.pageId,
            showcasePlacement.formatId, showcasePlacement.target)
        // A new manager is built on each tap and replaces the one stored in the field.
        interstitialManager = SASInterstitialManager(this, adPlacement).apply {
            // set listener for interstitial, notably to check when it's ready and get best offer
            interstitialListener = object : SASInterstitialManager.InterstitialListener {

                // The loader stays visible here and is hidden only by the shown or failure
                // callbacks that follow.
                override fun onInterstitialAdLoaded(interstitialManager: SASInterstitialManager, bestOffer: SASAdElement) {
                    // The ad has been successfully loaded, show it.
                    interstitialManager.show()
                }

                override fun onInterstitialAdFailedToLoad(interstitialManager: SASInterstitialManager, e: Exception) {
                    showLoaderView(false)
                    showToast("Unable to load ad!")
                }

                override fun onInterstitialAdShown(interstitialManager: SASInterstitialManager) {
                    showLoaderView(false)
                }

                // The loader is hidden without a toast, unlike a failed load.
                override fun onInterstitialAdFailedToShow(interstitialManager: SASInterstitialManager, e: Exception) {
                    showLoaderView(false)
                }

                override fun onInterstitialAdClicked(interstitialManager: SASInterstitialManager) {}
                override fun onInterstitialAdDismissed(interstitialManager: SASInterstitialManager) {}
                override fun onInterstitialAdVideoEvent(interstitialManager: SASInterstitialManager, i: Int) {}
            }

            // The load is started only after the listener is set, so its result is delivered to
            // the callbacks above.
            loadAd()
        }
    }

    /**
     * Load and show rewarded video ad within this activity.
     * @param showcasePlacement The ShowcasePlacement description of the ad to load and show.
     */
    private fun loadAndShowRewarded(showcasePlacement: ShowcasePlacement) {
        showLoaderView(true)
        val adPlacement = SASAdPlacement(showcasePlacement.siteId, showcasePlacement.pageId,
            showcasePlacement.formatId, showcasePlacement.target)
        // This path mirrors the interstitial one, but uses the rewarded video manager and
        // listener.
        rewardedVideoManager = SASRewardedVideoManager(this, adPlacement).apply {
            // set listener for rewarded video, notably to check when it's ready and get best offer
            rewardedVideoListener = object : SASRewardedVideoManager.RewardedVideoListener {

                override fun onRewardedVideoAdLoaded(rewardedVideoManager: SASRewardedVideoManager, bestOffer: SASAdElement) {
                    // The ad has been successfully loaded, show it.
                    rewardedVideoManager.showRewardedVideo()
                }

                // A failed load hides the overlay and tells the user, because the show callbacks
                // will never fire.
                override fun onRewardedVideoAdFailedToLoad(rewardedVideoManager: SASRewardedVideoManager, e: Exception) {
                    showLoaderView(false)
                    showToast("Unable to load ad!")
                }

                override fun onRewardedVideoAdShown(rewardedVideoManager: SASRewardedVideoManager) {
                    showLoaderView(false)
                }

                override fun onRewardedVideoAdFailedToShow(rewardedVideoManager: SASRewardedVideoManager, e: Exception) {
                    showLoaderView(false)
                    showToast("Unable to show ad!")
                }

                // The reward is reported as amount then currency; for example, an amount of 10
                // with currency "coins" gives "Congrats! You received 10 coins."
                override fun onRewardReceived(rewardedVideoManager: SASRewardedVideoManager, reward: SASReward) {
                    showToast("Congrats! You received ${reward.amount} ${reward.currency}.")
                }

                override fun onRewardedVideoEvent(rewardedVideoManager: SASRewardedVideoManager, i: Int) {}
                override fun onRewardedVideoAdClicked(rewardedVideoManager: SASRewardedVideoManager) {}
                override fun onRewardedVideoAdClosed(rewardedVideoManager: SASRewardedVideoManager) {}
                override fun onRewardedVideoEndCardDisplayed(rewardedVideoManager: SASRewardedVideoManager, viewGroup: ViewGroup) {}
            }

            // The load is started after the listener is in place; a loaded result triggers
            // showRewardedVideo above.
            loadRewardedVideo()
        }
    }
}
