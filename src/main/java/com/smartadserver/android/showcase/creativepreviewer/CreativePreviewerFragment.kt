/*
 * Lets the user type or scan a creative id, fetch that creative's preview from a web server, and
 * show it either as a banner inside BannerInListActivity or as a full-screen interstitial. loadAd
 * marks the fragment LOADING and asks CreativePreviewerLoaderManager for the ad. Its listener
 * sends banners to startBannerActivity and interstitials to startInterstitialManager. When auto
 * refresh is checked, instantiateSocketIO starts the shared SocketIOManager, whose callbacks
 * update the live-update status and can call loadAd again. Most state changes end in updateUi,
 * which posts to the main looper and redraws the views from creativePreviewerStatus and
 * currentLiveUpdateStatus.
 */
package com.smartadserver.android.showcase.creativepreviewer

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.ui.SASInterstitialManager
import com.smartadserver.android.library.util.SASUtil
import com.smartadserver.android.showcase.BannerInListActivity
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.qrcode.QrCodeManager

class CreativePreviewerFragment : Fragment() {
    /**
     * Id of the creative to load. loadAd copies it from the edit text, onActivityCreated can set
     * it from the arguments, and onCreateView puts it back into a freshly inflated edit text.
     */
    private var adGeneratedId = ""
    /**
     * Server base URL passed to the loader, to SocketIOManager and to the banner list intent.
     * onCreateView sets a default and onActivityCreated may replace it from the arguments.
     */
    private var webserverUrl = ""
    /**
     * Selects the branch drawn by updateUi. loadAd ignores calls while it is LOADING.
     */
    private var creativePreviewerStatus = CreativePreviewerStatus.NONE
    /**
     * Text shown in adStatusText only while the status is FAILED.
     */
    private var errorMessage = ""
    /**
     * Passed to startActivityForResult for the banner list; it must differ from the QR scanner
     * code ([QrCodeManager.REQUEST_CODE_SCANNER]) checked in onActivityResult.
     */
    private val requestCodeBannerInList = 1

    /**
     * Indexed by literal numbers elsewhere: 0 is unknown, 1 is banner and 2 is interstitial, which
     * matches the order of AdType.
     */
    private val adTypeList = arrayOf(
        R.string.unknown_ad_type,
        R.string.banner_ad_type,
        R.string.interstitial_ad_type
    )

    private lateinit var adStatusText: TextView
    private lateinit var adTypeText: TextView
    private lateinit var adIDTextEdit: EditText
    private lateinit var autoRefreshCheckBox: CheckBox
    private lateinit var loadButton: Button
    private lateinit var qrCodeButton: Button
    private lateinit var liveUpdateLayoutGroup: LinearLayout
    private lateinit var liveUpdateText: TextView
    private lateinit var liveUpdateConnectedSymbol: ImageView
    private lateinit var liveUpdateReconnectingSymbol: ProgressBar
    /**
     * Changed only by the SocketIOManager callbacks in instantiateSocketIO, and read only by
     * updateUi.
     */
    private var currentLiveUpdateStatus: SocketIOManager.LiveUpdateStatus =
        SocketIOManager.LiveUpdateStatus.DISCONNECTED

    /**
     * Replaced in startInterstitialManager after the previous manager is destroyed, and destroyed
     * when a banner loads successfully.
     */
    var interstitialManager: SASInterstitialManager? = null

    enum class AdType {
        UNKNOWN,
        BANNER,
        INTERSTITIAL
    }

    // hold creative previewer loader manager
    private val creativePreviewerLoaderManager = CreativePreviewerLoaderManager()
    /**
     * Built lazily on first use, from the scan button or from onActivityResult. The callback only
     * reports errors, as a toast, and does nothing for other results.
     */
    private val qrCodeManager: QrCodeManager by lazy {
        QrCodeManager(this) { scannerResult ->
            // when scanner returns, check for errors
            if (scannerResult is QrCodeManager.ScannerResult.Error) {
                Toast.makeText(context, scannerResult.description, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView =
            inflater.inflate(R.layout.fragment_creativeviewer, container, false)

        // Default server. onActivityCreated runs after this, so a URL passed in the arguments
        // takes precedence.
        webserverUrl = "https://previewsdk.smartadserverapis.com"

        // get views
        adStatusText = rootView.findViewById(R.id.adStatusText)
        adTypeText = rootView.findViewById(R.id.adTypeText)
        adIDTextEdit = rootView.findViewById(R.id.adIDEditText)
        autoRefreshCheckBox = rootView.findViewById(R.id.autoRefreshCheckbox)
        liveUpdateLayoutGroup = rootView.findViewById(R.id.liveUpdateLayoutGroup)
        liveUpdateText = rootView.findViewById(R.id.liveUpdateText)
        liveUpdateConnectedSymbol = rootView.findViewById(R.id.liveUpdateConnectedSymbol)
        liveUpdateReconnectingSymbol = rootView.findViewById(R.id.liveUpdateReconnectingSymbol)

        // The animation is started once here and keeps running; updateUi only toggles whether the
        // symbol is visible.
        val liveUpdateDrawable =
            ContextCompat.getDrawable(
                rootView.context,
                R.drawable.liveupdate_running_anim
            ) as AnimatedVectorDrawable
        liveUpdateConnectedSymbol.setImageDrawable(liveUpdateDrawable)
        liveUpdateDrawable.start()

        // The field outlives the view, so a recreated view gets the last id back.
        if (adGeneratedId.isNotEmpty()) {
            adIDTextEdit.setText(adGeneratedId)
        }

        loadButton = rootView.findViewById(R.id.loadButton)
        qrCodeButton = rootView.findViewById(R.id.qrCodeButton)

        adIDTextEdit.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Editing the id so that it no longer matches the id followed by the running session
            // stops that session. The button is then re-enabled or disabled according to whether
            // the text is empty.
            override fun afterTextChanged(s: Editable?) {
                if (SocketIOManager.isInstanceRunning && SocketIOManager.adId != adIDTextEdit.text.toString()) {
                    SocketIOManager.reset()
                }
                updateUi()
            }
        })


        // Unchecking stops a running session, but checking does not start one. A session starts
        // only after a load, from onActivityResult or onSuccessInter.
        autoRefreshCheckBox.setOnCheckedChangeListener { _, _ ->
            run {
                if (SocketIOManager.isInstanceRunning && !autoRefreshCheckBox.isChecked) {
                    SocketIOManager.reset()
                }
                updateUi()
            }
        }

        // set loadPreview button click listener
        loadButton.setOnClickListener {
            loadAd()
        }
        loadButton.isActivated = false

        // set QR code scanner button click listener
        qrCodeButton.setOnClickListener {
            // Any running session is stopped before the scanner opens, so it does not keep
            // refreshing the old id.
            SocketIOManager.reset()
            updateUi()
            qrCodeManager.startActivity(null, null, null)
        }

        setHasOptionsMenu(true)

        // define UI according to current status
        updateUi()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val bundle = this.arguments
        // Arguments take effect only when they contain the URL key. For example, a URL with an
        // empty id replaces webserverUrl and loads nothing, while a URL with id "42" fills the
        // field and loads at once.
        if (bundle != null) {
            if (bundle.containsKey("creativePreviewerWebserverUrl")) {
                webserverUrl = bundle.getString("creativePreviewerWebserverUrl").toString()
                val creativeId = bundle.getString("creativePreviewerId")

                if (!creativeId.isNullOrEmpty()) {
                    adGeneratedId = creativeId
                    adIDTextEdit.setText(adGeneratedId)
                    updateUi()
                    loadAd()
                }
            }
        }
    }

    /**
     * Handles the results of the QR code scanner and of the banner list activity.
     * @param requestCode   integer sent to the startActivityForResult() method (used to identify the delegation to apply)
     * @param resultCode    integer returned by the child activity through its setResult()
     * @param data          an Intent, which can return result data to the caller (various data can be attached to Intent "extras")
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatches on the request code: scanner results go to qrCodeManager, and banner list
        // results may restart a session or load an interstitial.
        when (requestCode) {
            QrCodeManager.REQUEST_CODE_SCANNER -> {
                // if QRCode Scanning went well
                if (resultCode == Activity.RESULT_OK) qrCodeManager.handleScannerResult(data)
            }
            // loadAd is reached only when a session is running and the result intent carries
            // loadInterstitial=true. A null intent, a missing extra or no running session all lead
            // to the first branch.
            requestCodeBannerInList -> {
                // Check for an OK result from the banner list activity
                if (resultCode == Activity.RESULT_OK) {
                    // an interstitial ad is loaded when the result asks for it
                    if (!SocketIOManager.isInstanceRunning || (data == null || !data.getBooleanExtra(
                            "loadInterstitial",
                            false
                        ))
                    ) {
                        // A banner session is restarted only if auto refresh is on and the
                        // session's adId still equals the typed id.
                        if (autoRefreshCheckBox.isChecked && SocketIOManager.adId == adIDTextEdit.text.toString()) {
                            instantiateSocketIO(AdType.BANNER)
                        }
                        updateUi()
                    } else {
                        // Reloads the same id; the loader then decides between banner and
                        // interstitial.
                        loadAd()
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the shared session when the fragment is destroyed, so it does not go on calling
        // back into this fragment.
        if (SocketIOManager.isInstanceRunning) {
            SocketIOManager.reset()
        }
    }

    /**
     * Loads an ad using creative previewer. If available, stars the banner activity or interstitial.
     */
    private fun loadAd() {
        // Guards against overlapping requests, for example a double tap or a socket-triggered
        // reload arriving during a load.
        if (creativePreviewerStatus != CreativePreviewerStatus.LOADING) {
            creativePreviewerStatus = CreativePreviewerStatus.LOADING
            updateUi()

            // The id is read once per load, so edits made while a request is pending do not affect
            // it.
            adGeneratedId = adIDTextEdit.text.toString()

            creativePreviewerLoaderManager.loadAd(
                Uri.parse(webserverUrl),
                adGeneratedId,
                object : CreativePreviewerLoaderListener {
                    override fun onSuccessBanner(adBidding: SASBiddingAdResponse) {
                        // Results are applied on the UI thread. If the fragment has no activity,
                        // the result is dropped.
                        activity?.runOnUiThread {
                            // A previous interstitial is torn down before switching to banner
                            // mode.
                            if (interstitialManager != null) {
                                interstitialManager?.onDestroy()
                            }
                            startBannerActivity(adBidding)
                        }
                    }

                    override fun onSuccessInter(adBidding: SASBiddingAdResponse) {
                        activity?.runOnUiThread {
                            startInterstitialManager(adBidding)

                            // A session is started only if the current one is not already for
                            // interstitials, so each refresh does not start another session.
                            if (autoRefreshCheckBox.isChecked && SocketIOManager.adType !=
                                AdType.INTERSTITIAL
                            ) {
                                instantiateSocketIO(AdType.INTERSTITIAL)
                            }
                        }
                    }

                    override fun onFailure(errorMessage: String) {
                        // Not wrapped in runOnUiThread; displayError's updateUi posts its view
                        // work to the main looper.
                        displayError(errorMessage)
                    }
                })
        }
    }

    /**
     * Starts banner activity
     * Save ad bidding response in shared preferences
     */
    private fun startBannerActivity(biddingAdResponse: SASBiddingAdResponse) {
        adTypeText.text = getString(adTypeList[1])
        // Set to LOADING while the activity launches and to LOADED after it. No updateUi follows
        // the LOADED, so it appears on the next redraw, for example after the activity result.
        creativePreviewerStatus = CreativePreviewerStatus.LOADING
        updateUi()

        // The bidding response is saved as JSON under "creativePreviewerAdBidding" in the default
        // preferences. If there is no context, nothing is saved.
        var sharedPreferences = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val gson: Gson = GsonBuilder().create()
        sharedPreferences?.edit()?.putString(
            "creativePreviewerAdBidding",
            gson.toJson(biddingAdResponse)
        )?.apply()

        // store informations for BannerInListActivity
        val listBannerIntent =
            Intent(context, BannerInListActivity::class.java).also {
                // The URL, id and auto-refresh flag are passed as extras with the same key names
                // that onActivityCreated reads from its arguments.
                it.putExtra("creativePreviewerWebserverUrl", webserverUrl)
                it.putExtra("creativePreviewerId", adGeneratedId)
                it.putExtra("creativePreviewerAutoRefresh", autoRefreshCheckBox.isChecked)
            }
        // The result comes back in onActivityResult under requestCodeBannerInList.
        startActivityForResult(listBannerIntent, requestCodeBannerInList)

        creativePreviewerStatus = CreativePreviewerStatus.LOADED
    }

    /**
     * Interstitial listener
     */
    private val interstitialListener: SASInterstitialManager.InterstitialListener by lazy {
        // Created once and shared by every SASInterstitialManager this fragment builds.
        object : SASInterstitialManager.InterstitialListener {
            override fun onInterstitialAdLoaded(
                sasManager: SASInterstitialManager,
                adElement: SASAdElement
            ) {
                // LOADED is set first, so that a failure to show (reported from show()) is the status left.
                creativePreviewerStatus = CreativePreviewerStatus.LOADED
                interstitialManager?.show()
                updateUi()
            }

            override fun onInterstitialAdFailedToLoad(
                sasManager: SASInterstitialManager,
                e: Exception
            ) {
                // Both failure callbacks go through displayError, which sets FAILED and stops any
                // live-update session.
                displayError("Interstitial ad failed to load. Reason: ${e.message}")
            }


            override fun onInterstitialAdFailedToShow(
                sasManager: SASInterstitialManager,
                e: Exception
            ) {
                displayError("Interstitial ad failed to show. Reason: ${e.message}")
            }

            override fun onInterstitialAdClicked(sasManager: SASInterstitialManager) {}

            override fun onInterstitialAdShown(sasManager: SASInterstitialManager) {}

            override fun onInterstitialAdDismissed(sasManager: SASInterstitialManager) {}

            override fun onInterstitialAdVideoEvent(
                sasManager: SASInterstitialManager,
                videoEvent: Int
            ) {
            }
        }
    }

    /**
     * Starts a full SASInterstitialManager using the AdBidDing you created
     */
    private fun startInterstitialManager(adBiddingResponse: SASBiddingAdResponse) {
        // Index 2 is the interstitial label.
        adTypeText.text = getString(adTypeList[2])

        // Without a context no manager is created, and the status stays LOADING.
        context?.let {
            // The previous manager is destroyed before the reference is overwritten.
            interstitialManager?.onDestroy()
            interstitialManager = SASInterstitialManager(it, adBiddingResponse)
            // The !! cannot fail because the field was assigned on the line above.
            interstitialManager!!.setInterstitialListener(interstitialListener)
            interstitialManager?.loadAd()
        }
    }

    /**
     * Updates UI according to current state
     */
    fun updateUi() {
        (SASUtil.getMainLooperHandler()).post {
            // The view is refreshed from the saved state in onCreateView when the fragment is attached again.
            if (!isAdded) return@post
            // The live-update row is shown only while a session runs. Its text and symbols follow
            // currentLiveUpdateStatus.
            if (SocketIOManager.isInstanceRunning) {
                liveUpdateLayoutGroup.visibility = View.VISIBLE

                // update live update layout
                when (currentLiveUpdateStatus) {
                    SocketIOManager.LiveUpdateStatus.CONNECTED -> liveUpdateText.text =
                        getString(R.string.live_update_specific, SocketIOManager.adId)
                    SocketIOManager.LiveUpdateStatus.RECONNECTING -> liveUpdateText.text =
                        getString(
                            R.string.live_update_reconnecting
                        )
                    SocketIOManager.LiveUpdateStatus.DISCONNECTED -> liveUpdateText.text =
                        getString(
                            R.string.live_update_disconnected
                        )
                    else -> {}
                }
                // The connected animation shows only for CONNECTED and the spinner only for
                // RECONNECTING; DISCONNECTED hides both.
                liveUpdateConnectedSymbol.visibility =
                    if ((currentLiveUpdateStatus == SocketIOManager.LiveUpdateStatus.CONNECTED)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                liveUpdateReconnectingSymbol.visibility =
                    if ((currentLiveUpdateStatus == SocketIOManager.LiveUpdateStatus.RECONNECTING)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            } else {
                liveUpdateLayoutGroup.visibility = View.GONE
            }

            //update other UI elements
            when (creativePreviewerStatus) {
                CreativePreviewerStatus.NONE -> {
                    // For example, an empty field disables the button and a single character
                    // enables it.
                    loadButton.isEnabled = adIDTextEdit.text.length > 0
                    loadButton.text = getString(R.string.load_button_text)
                    adStatusText.text = getString(R.string.none_ad_status)
                    adTypeText.text = getString(adTypeList[0])
                    adStatusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                CreativePreviewerStatus.LOADING -> {
                    // The button is always disabled while loading; together with loadAd's guard,
                    // this stops a second request.
                    loadButton.isEnabled = false
                    loadButton.text = getString(R.string.loading_button_text)
                    adStatusText.text = getString(R.string.loading_ad_status)
                    adStatusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                // adTypeText is left as set by startBannerActivity or startInterstitialManager.
                // The check icon is tinted with the accent color.
                CreativePreviewerStatus.LOADED -> {
                    loadButton.isEnabled = adIDTextEdit.text.length > 0
                    loadButton.text = getString(R.string.load_button_text)
                    context?.let {
                        val icon =
                            ContextCompat.getDrawable(it, R.drawable.ic_baseline_check_circle_24)
                        adStatusText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                        adStatusText.compoundDrawables[0]?.setTint(
                            resources.getColor(
                                R.color.colorAccent,
                                it.theme
                            )
                        )
                    }
                    adStatusText.text = getString(R.string.loaded_ad_status)
                }

                // Shows the stored errorMessage with a red error icon, and resets the type label
                // to unknown.
                CreativePreviewerStatus.FAILED -> {
                    loadButton.isEnabled = adIDTextEdit.text.length > 0
                    loadButton.text = getString(R.string.load_button_text)
                    context?.let {
                        val icon = ContextCompat.getDrawable(it, R.drawable.ic_baseline_error_24)
                        adStatusText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                        adStatusText.compoundDrawables[0]?.setTint(
                            resources.getColor(
                                R.color.redIconColor,
                                it.theme
                            )
                        )
                    }
                    adStatusText.text = errorMessage
                    adTypeText.text = getString(adTypeList[0])
                }
            }
        }
    }

    /**
     * Display an error message
     */
    fun displayError(message: String) {
        errorMessage = message
        // The fields are set before updateUi, so the posted block reads FAILED.
        creativePreviewerStatus = CreativePreviewerStatus.FAILED

        // Called on every error, whether or not a session is running.
        SocketIOManager.reset()
        updateUi()
    }

    /**
     * Instantiates SocketIO
     */
    private fun instantiateSocketIO(adType: AdType) {
        // First callback: marks LOADED and CONNECTED. Second: a DISCONNECTED update is also
        // reported as an error, and the new status is stored after that. Third: starts a fresh
        // loadAd.
        SocketIOManager.startInstance(adGeneratedId,
            adType,
            webserverUrl,
            {
                creativePreviewerStatus = CreativePreviewerStatus.LOADED
                currentLiveUpdateStatus =
                    SocketIOManager.LiveUpdateStatus.CONNECTED
                updateUi()
            }, { updatedStatus: SocketIOManager.LiveUpdateStatus ->
                if (updatedStatus == SocketIOManager.LiveUpdateStatus.DISCONNECTED) {
                    displayError(getString(R.string.live_update_disconnected))
                }

                currentLiveUpdateStatus = updatedStatus
                updateUi()
            }, {
                loadAd()
            })

    }

    /**
     * Starts as NONE. loadAd sets LOADING. A shown banner or interstitial, or a socket connection,
     * sets LOADED, and displayError sets FAILED.
     */
    enum class CreativePreviewerStatus {
        NONE,
        LOADING,
        LOADED,
        FAILED
    }
}
