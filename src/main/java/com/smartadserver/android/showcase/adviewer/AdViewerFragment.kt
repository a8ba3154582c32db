/*
 * Drives a screen where the user types a site id, page id, format id, targeting, consent string
 * and optional base URL, then loads and shows a test ad of the chosen type. Banner and native ads
 * are handed to BannerInListActivity as a JSON placement, and that activity's log messages come
 * back through onActivityResult. Interstitial and rewarded ads are loaded here through SDK
 * managers, whose listeners set adStatus and refresh the buttons. Fields can also be filled from
 * the history list, from a QR code scan, or from the last saved placement and preferences. Console
 * output is posted to the main looper and prepended, so the newest line is on top.
 */
package com.smartadserver.android.showcase.adviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.gson.GsonBuilder
import com.smartadserver.android.coresdk.util.SCSLibraryInfo
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.model.SASReward
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager.RewardedVideoListener
import com.smartadserver.android.library.ui.SASAdView
import com.smartadserver.android.library.ui.SASInterstitialManager
import com.smartadserver.android.library.ui.SASInterstitialManager.InterstitialListener
import com.smartadserver.android.library.util.SASConfiguration
import com.smartadserver.android.library.util.SASLibraryInfo
import com.smartadserver.android.library.util.SASUtil
import com.smartadserver.android.showcase.BannerInListActivity
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.ShowcaseAppConstants
import com.smartadserver.android.showcase.ShowcaseAppUtils
import com.smartadserver.android.showcase.adapter.ScannerMultiChoiceAdapter
import com.smartadserver.android.showcase.model.HistoryPlacement
import com.smartadserver.android.showcase.model.ShowcasePlacement
import com.smartadserver.android.showcase.qrcode.QrCodeManager
import com.smartadserver.android.showcase.qrcode.QrCodeManager.ScannerResult
import com.smartadserver.android.showcase.qrcode.QrCodeManager.ScannerResult.ContentType

class AdViewerFragment : Fragment() {
    // UI Components

    private lateinit var siteIdEditText: EditText
    /**
     * Together with the site id and format id fields, a non-empty page id is required before the
     * load button is enabled (see isPlacementValid).
     */
    private lateinit var pageIdEditText: EditText
    private lateinit var formatIdEditText: EditText
    private lateinit var targetingEditText: EditText
    private lateinit var consentStringEditText: EditText
    /**
     * An empty field means the SDK default base URL. A non-empty value is used only if
     * getCustomBaseUrlIfValid accepts it.
     */
    private lateinit var baseUrlEditText: EditText
    private lateinit var loadButton: Button
    /**
     * Visible only for interstitial and rewarded ads. It is enabled only while the matching
     * manager exists and adStatus is LOADED.
     */
    private lateinit var showButton: Button

    /**
     * A position in this spinner is also read as a ShowcasePlacement type number in
     * updatePlacementUiComponents, so adTypeList's order matters.
     */
    private lateinit var adTypeSpinner: Spinner

    // Request Code

    private val requestCodeBannerInList: Int = 1
    /**
     * Tags the history list activity's result so onActivityResult can route it.
     * requestCodeBannerInList does the same for the banner/native activity.
     */
    private val requestCodeHistory: Int = 2

    // Ad Type

    private val adTypeList: Array<String> =
        arrayOf("Banner", "Interstitial", "Rewarded", "Native Ad")
    /**
     * Set only by the spinner listener. It chooses the branch in loadAd, showAd and updateUi.
     */
    private var selectedAdType: ShowcasePlacement.Type = ShowcasePlacement.Type.BANNER

    // SDK Components
    private var interstitialManager: SASInterstitialManager? = null
    /**
     * Kept across loads and replaced only when the placement changes
     * (setupRewardedVideoManagerIfNecessary). interstitialManager follows the same rule.
     */
    private var rewardedVideoManager: SASRewardedVideoManager? = null

    // Ad Status

    enum class AdStatus(value: Int) { NONE(0), LOADING(1), LOADED(2), FAILED(3) }

    /**
     * Reset to NONE on a type change, after show, and when the banner activity returns. Set to
     * LOADED or FAILED by the manager listeners, and to LOADING before the banner activity starts.
     */
    var adStatus: AdStatus = AdStatus.NONE

    // Scanner

    private val qrCodeManager by lazy {
        // Created lazily on first use, which is the scanner menu item or a scanner activity
        // result. Only PlacementSuccess and Error results are acted on; any other result type is
        // ignored.
        QrCodeManager(
            this,
            { result -> if (result is ScannerResult.PlacementSuccess) handleScannerResult(result) else if (result is ScannerResult.Error) Toast.makeText(context, result.description, Toast.LENGTH_LONG).show() }
        )
    }

    // Life Cycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching it to container, because the fragment framework
        // attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_adviewer, container, false)
        setHasOptionsMenu(true)

        siteIdEditText = view.findViewById(R.id.siteIdEditText)
        pageIdEditText = view.findViewById(R.id.pageIdEditText)
        formatIdEditText = view.findViewById(R.id.formatIdEditText)
        targetingEditText = view.findViewById(R.id.targetingEditText)
        baseUrlEditText = view.findViewById(R.id.baseUrlEditText)
        consentStringEditText = view.findViewById(R.id.consentStringEditText)
        loadButton = view.findViewById(R.id.loadButton)
        showButton = view.findViewById(R.id.showButton)


        // Each of the three id watchers re-runs updateUi, so the load button follows
        // isPlacementValid as the user types.
        siteIdEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateUi()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        pageIdEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateUi()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        formatIdEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateUi()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        loadButton.setOnClickListener { loadAd() }

        showButton.setOnClickListener { showAd() }

        val adTypeAdapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, adTypeList)
        adTypeSpinner = view.findViewById(R.id.adTypeSpinner)
        adTypeSpinner.adapter = adTypeAdapter
        adTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // These labels must match adTypeList entries exactly, or the selection leaves
                // selectedAdType unchanged.
                when (adTypeList[position]) {
                    "Banner" -> {
                        selectedAdType = ShowcasePlacement.Type.BANNER
                    }
                    "Interstitial" -> {
                        selectedAdType = ShowcasePlacement.Type.INTERSTITIAL

                    }
                    "Rewarded" -> {
                        selectedAdType = ShowcasePlacement.Type.REWARDED

                    }
                    "Native Ad" -> {
                        selectedAdType = ShowcasePlacement.Type.NATIVE_AD

                    }
                }

                // Update button
                adStatus = AdStatus.NONE
                // A loaded interstitial or rewarded ad belongs to the previous type, so the status
                // is cleared and the show button is disabled.
                updateUi()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        // updateUi and cleanConsole both post to the main looper. They run after this method
        // returns, when the fragment's view is set, so their view lookups succeed.
        updateUi(DisplayAdViewerHistoryManager.getInstance(requireContext()).latestPlacement)
        cleanConsole()

        return view
    }

    override fun onResume() {
        super.onResume()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // Records a screen view each time the fragment resumes, not only on first creation.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "AdViewerDisplay")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "AdViewerFragment")
        }
    }

    // Scanner

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Provides the scanner and history items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.fragment_adviewer_display_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_scanner -> {
                // The current fields are passed to the scanner only when all three ids are filled.
                // The base URL is passed only when valid; the consent string is passed as typed,
                // even if empty.
                val placement: ShowcasePlacement? =
                    if (isPlacementValid()) createShowcasePlacement() else null
                qrCodeManager.startActivity(
                    placement,
                    getCustomBaseUrlIfValid(),
                    consentStringEditText.text.toString()
                )
                true
            }

            R.id.action_history -> {
                startActivityForResult(
                    Intent(context, HistoryListActivity::class.java),
                    requestCodeHistory
                )
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Routes three kinds of results by request code. Unknown codes go to the superclass.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestCodeBannerInList) {
            adStatus = AdStatus.NONE

            // Each returned message is prepended on its own, so messages [a, b] end up with b
            // above a, above the older console lines.
            data?.getCharSequenceArrayListExtra("logMessages")?.let { messages ->
                messages.forEach { logCharSequenceToConsole(it) }
            }
        } else if (requestCode == requestCodeHistory) {
            // If the extra is missing or is not a HistoryPlacement, the safe cast yields null and
            // the fields are left as they are.
            val selectedPlacement = data?.extras?.get("selectedPlacement") as? HistoryPlacement
            selectedPlacement?.let { placement ->
                updateUi(placement.showcasePlacement)
            }
        } else if (requestCode == QrCodeManager.REQUEST_CODE_SCANNER) {
            if (resultCode == Activity.RESULT_OK) {
                // Only successful scans are parsed. The parsed result then reaches the lazy
                // callback above.
                qrCodeManager.handleScannerResult(data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Ui

    private fun isPlacementValid(): Boolean {
        // Only checks that the fields are non-empty. Text that is not numeric still passes, and
        // createAdPlacement then falls back to 0.
        return siteIdEditText.text.isNotEmpty() && pageIdEditText.text.isNotEmpty() && formatIdEditText.text.isNotEmpty()
    }

    /**
     * Posts to the main looper so SDK listener callbacks can call it directly. With a placement it
     * first fills the fields and the saved preferences, and then refreshes the buttons from the
     * new text.
     */
    private fun updateUi(initialPlacement: ShowcasePlacement? = null) {
        SASUtil.getMainLooperHandler().post {
            initialPlacement?.let { placement -> initializeUiComponents(placement) }

            // Update load button availability
            loadButton.isEnabled = isPlacementValid()

            // Update show button status
            when (selectedAdType) {
                ShowcasePlacement.Type.INTERSTITIAL -> {
                    showButton.visibility = View.VISIBLE
                    showButton.isEnabled =
                        interstitialManager != null && adStatus == AdStatus.LOADED
                }

                ShowcasePlacement.Type.REWARDED -> {
                    showButton.visibility = View.VISIBLE
                    showButton.isEnabled =
                        rewardedVideoManager != null && adStatus == AdStatus.LOADED
                }

                else -> {
                    showButton.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Besides the placement, restores the consent string and base URL that loadAd last saved.
     * Fields are kept when no value was ever saved.
     */
    private fun initializeUiComponents(placement: ShowcasePlacement) {
        updatePlacementUiComponents(placement)

        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(requireContext())

        val lastConsent = sharedPreferences.getString("IABTCF_TCString", null)
        // The key is the IAB TCF consent string preference key, so the SDK can read the value from
        // the same default SharedPreferences.
        lastConsent?.let { consentStringEditText.setText(it) }

        val lastBaseUrl = sharedPreferences.getString("lastBaseUrlSet", null)
        lastBaseUrl?.let { baseUrlEditText.setText(it) }
    }

    /**
     * Setting the text fires the id watchers, and a changed spinner selection runs the spinner
     * listener. That updates selectedAdType and resets adStatus.
     */
    private fun updatePlacementUiComponents(placement: ShowcasePlacement) {
        siteIdEditText.setText(placement.siteId.toString())
        pageIdEditText.setText(placement.pageId)
        formatIdEditText.setText(placement.formatId.toString())
        targetingEditText.setText(placement.target)

        // Any type outside 0..3 is shown as the first entry, so a bad stored value can't go past
        // the four spinner positions.
        if (placement.type in 0..3) {
            adTypeSpinner.setSelection(placement.type)
        } else {
            adTypeSpinner.setSelection(0) // Banner
        }
    }

    /**
     * Applies only the keys that are present. The casts depend on the types stored by
     * handleScannerResult or returned by ScannerMultiChoiceAdapter.getChoices.
     */
    private fun updateScannerResultUiComponent(map: Map<ContentType, Any?>) {
        map[ContentType.Placement]?.let { placement -> updatePlacementUiComponents(placement as ShowcasePlacement) }
        map[ContentType.BaseUrl]?.let { baseUrl -> baseUrlEditText.setText(baseUrl as String) }
        map[ContentType.ConsentString]?.let { consent -> consentStringEditText.setText(consent as String) }
    }

    // Ad management

    private fun loadAd() {
        // Steps run in this order: reset console, resolve the base URL, configure the SDK, save
        // preferences, save history, start loading by type, log analytics.
        cleanConsole()

        // Prepare base Url

        var baseUrl: String? = null
        // Three cases: a valid URL is used; non-empty but invalid text is logged and dropped;
        // empty text is dropped silently. In the last two cases the SDK gets null.
        if (getCustomBaseUrlIfValid() != null) {
            baseUrl = baseUrlEditText.text.toString()
        } else {
            if (baseUrlEditText.text.isNotEmpty()) {
                logErrorToConsole("The custom base URL is invalid. It has been ignored.")
            }

        }

        // Prepare SDK

        SASConfiguration.getSharedInstance().setManualBaseUrl(baseUrl)

        // Save preferences
        val context = context
        // context is null when the fragment is detached; preferences are then skipped, but the
        // load still goes on.
        if (context != null) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPreferences.edit()

            val consentString = consentStringEditText.text.toString()
            editor.putString("IABTCF_TCString", consentString)

            // When baseUrl is null, SharedPreferences treats putString as a removal, so the next
            // initializeUiComponents keeps the field as it is.
            editor.putString("lastBaseUrlSet", baseUrl)

            editor.apply()
        }

        // Load the ad
        val adPlacement = createAdPlacement()
        // Built from the same fields as adPlacement, so the history entry and the requested ad
        // share ids and targeting.
        val showcasePlacement = createShowcasePlacement()

        // Save to history
        DisplayAdViewerHistoryManager.getInstance(requireContext()).savePlacement(showcasePlacement)

        // Do manager creation / banner activity creation - update button state
        when (selectedAdType) {
            // Banner and native ads load inside BannerInListActivity, so this branch does not use
            // the timer or the managers.
            ShowcasePlacement.Type.BANNER -> {
                logInfoToConsole("Loading banner…")
                startBannerActivity(showcasePlacement)
            }

            ShowcasePlacement.Type.INTERSTITIAL -> {
                logInfoToConsole("Loading interstitial…")
                setupInterstitialManagerIfNecessary(adPlacement)
                // Starts the load timer that the listener's onInterstitialAdLoaded reads back
                // through adViewerAdDidLoad.
                ShowcaseAppUtils.adViewerAdStartLoading()
                interstitialManager?.loadAd()
            }

            ShowcasePlacement.Type.REWARDED -> {
                logInfoToConsole("Loading rewarded…")
                setupRewardedVideoManagerIfNecessary(adPlacement)
                ShowcaseAppUtils.adViewerAdStartLoading()
                // If the context was null, setup created nothing, and this call goes to the
                // previous manager or is skipped when there is none.
                rewardedVideoManager?.loadRewardedVideo()
            }

            ShowcasePlacement.Type.NATIVE_AD -> {
                logInfoToConsole("Loading native ad…")
                startBannerActivity(showcasePlacement)
            }

            else -> {
                logErrorToConsole("Unable to load this type of ad.")
            }
        }

        // Analytics
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // Records the selected type's enum name, even when the ad type could not be loaded.
        firebaseAnalytics.logEvent("adviewer_display_load_ad") {
            param("AdType", selectedAdType.name)
        }
    }

    /**
     * The status is reset right after show, so each load can be shown only once from this screen.
     */
    private fun showAd() {
        when (selectedAdType) {
            ShowcasePlacement.Type.INTERSTITIAL -> {
                interstitialManager?.show()
                adStatus = AdStatus.NONE
                updateUi()
            }

            ShowcasePlacement.Type.REWARDED -> {
                rewardedVideoManager?.showRewardedVideo()
                adStatus = AdStatus.NONE
                updateUi()
            }

            else -> {
                logErrorToConsole("Unable to show this type of ad.")
            }
        }
    }

    // Console logs

    private fun cleanConsole() {
        // Replaces the whole console with a header naming the Display and Core SDK versions. The
        // header is built on the main thread when the post runs.
        SASUtil.getMainLooperHandler().post {
            // The console is gone once the user has left the Ad Viewer.
            val consoleTextView = view?.findViewById<TextView>(R.id.consoleTextView) ?: return@post
            consoleTextView.text = ShowcaseAppUtils.generateInfoLog(
                "Showcase 7.19.1 - Display SDK ${SASLibraryInfo.getSharedInstance().version} - Core SDK ${SCSLibraryInfo.getSharedInstance().version}"
            )
            // logInfoToConsole posts again, so this line runs after the header is set and ends up
            // above it.
            availableThirdPartySDKsConsoleLog()?.let { message -> logInfoToConsole(message) }
        }
    }

    /**
     * Returns null when there are no adapters. Each component's first element is the name and the
     * second an optional detail, so ["A", "1.0"] becomes "A (1.0)" and ["B", " "] becomes "B".
     */
    private fun availableThirdPartySDKsConsoleLog(): String? {
        return ShowcaseAppConstants.AdViewer.availableThirdPartySDKs.takeIf { it.isNotEmpty() }?.let {
            "Mediation adapters available: ${it.joinToString(
                ", "
            ) { component -> if (component[1].isNotBlank()) "${component[0]} (${component[1]})" else component[0] }}"
        }
    }

    /**
     * Public logging helpers format the message through ShowcaseAppUtils and then use the same
     * prepend path.
     */
    fun logInfoToConsole(message: String) {
        logCharSequenceToConsole(ShowcaseAppUtils.generateInfoLog(message))
    }

    fun logErrorToConsole(message: String) {
        logCharSequenceToConsole(ShowcaseAppUtils.generateErrorLog(message))
    }

    /**
     * The format string names the ad kind ("Interstitial" or "Rewarded"). ShowcaseAppUtils turns
     * the event number into the log line.
     */
    fun logVideoEventToConsole(format: String, videoEvent: Int) {
        logCharSequenceToConsole(
            ShowcaseAppUtils.generateVideoEventLog(format, videoEvent)
        )
    }

    /**
     * Prepends instead of appending, so the newest entry is always first. If the view is gone when
     * the post runs, the message is dropped.
     */
    private fun logCharSequenceToConsole(charSequence: CharSequence) {
        SASUtil.getMainLooperHandler().post {
            // The console is gone once the user has left the Ad Viewer.
            val consoleTextView = view?.findViewById<TextView>(R.id.consoleTextView) ?: return@post
            consoleTextView.text =
                TextUtils.concat(charSequence, consoleTextView.text)
        }
    }

    // Management of creation

    private fun createShowcasePlacement(): ShowcasePlacement {
        // Goes through createAdPlacement so that unparsable ids become 0 here too.
        val adPlacement = createAdPlacement()
        val type = selectedAdType.value

        // The SDK placement's keyword targeting may be null; it is stored as an empty string.
        return ShowcasePlacement(
            "AdViewer",
            "",
            type,
            adPlacement.siteId,
            adPlacement.pageName,
            adPlacement.formatId,
            adPlacement.keywordTargeting ?: ""
        )
    }

    /**
     * Both ids start at 0. Because one try covers both parses, a site id of "abc" with format "12"
     * gives site 0 and format 0, since the second parse is never reached.
     */
    private fun createAdPlacement(): SASAdPlacement {
        var siteId: Long = 0
        var formatId: Long = 0
        try {
            siteId = siteIdEditText.text.toString().toLong()
            formatId = formatIdEditText.text.toString().toLong()
        } catch (e: NumberFormatException) {
        }
        val pageId = pageIdEditText.text.toString()
        val targeting = targetingEditText.text.toString()
        return SASAdPlacement(siteId, pageId, formatId, targeting)
    }

    /**
     * Keeps the current manager when its placement equals the new one (== calls equals). Otherwise
     * it destroys the old manager, disables show and wires a fresh one. The early return leaves
     * the whole function, not just the let block.
     */
    private fun setupInterstitialManagerIfNecessary(adPlacement: SASAdPlacement) {
        context?.let { context ->
            if (interstitialManager?.adPlacement == adPlacement) return

            interstitialManager?.onDestroy()
            // Posted so the button change happens on the main thread, in order with updateUi's
            // posted refresh.
            SASUtil.getMainLooperHandler().post { showButton.isEnabled = false }
            interstitialManager =
                SASInterstitialManager(context, adPlacement).apply {
                    setInterstitialListener(
                        this@AdViewerFragment.interstitialListener
                    )
                }

            // The log line interpolates the manager field when the crash is reported, not the
            // instance created here.
            interstitialManager?.setOnCrashListener { _, _ ->
                logErrorToConsole("$interstitialManager suffered a WebView process crash.")
                return@setOnCrashListener true
            }

            interstitialManager?.setNativeVideoStateListener(object :
                SASAdView.NativeVideoStateListener {
                override fun onVideoPrepared(player: SimpleExoPlayer) {
                    logInfoToConsole("Interstitial: VideoOnPrepare event.")
                }

                override fun onVideoCompleted(player: SimpleExoPlayer) {
                    logInfoToConsole("Interstitial: VideoOnCompletion event.")
                }
            })

            interstitialManager?.setMessageHandler { message ->
                logInfoToConsole("Interstitial ad received message: $message")
            }
        }
    }

    /**
     * Same reuse rule as setupInterstitialManagerIfNecessary, applied to rewarded managers.
     */
    private fun setupRewardedVideoManagerIfNecessary(adPlacement: SASAdPlacement) {
        context?.let { context ->
            if (rewardedVideoManager?.adPlacement == adPlacement) return

            rewardedVideoManager?.onDestroy()
            SASUtil.getMainLooperHandler().post { showButton.isEnabled = false }
            rewardedVideoManager = SASRewardedVideoManager(context, adPlacement).apply {
                setRewardedVideoListener(
                    rewardedVideoManagerListener
                )
            }

            rewardedVideoManager?.setNativeVideoStateListener(object :
                SASAdView.NativeVideoStateListener {
                override fun onVideoPrepared(player: SimpleExoPlayer) {
                    logInfoToConsole("Rewarded: VideoOnPrepare event.")
                }

                override fun onVideoCompleted(player: SimpleExoPlayer) {
                    logInfoToConsole("Rewarded: VideoOnCompletion event.")
                }
            })
        }
    }

    /**
     * The placement travels as a Gson JSON string under "placement". The result comes back under
     * requestCodeBannerInList, which resets adStatus and copies the returned log messages.
     */
    private fun startBannerActivity(showcasePlacement: ShowcasePlacement) {
        adStatus = AdStatus.LOADING

        val intent = Intent(context, BannerInListActivity::class.java)
        val gson = GsonBuilder().create()
        val placementInJson = gson.toJson(showcasePlacement)
        intent.putExtra("placement", placementInJson)
        startActivityForResult(intent, requestCodeBannerInList)
    }

    // Handle Scanner

    fun handleScannerResult(result: ScannerResult.PlacementSuccess) {
        // Counts the usable parts of the scan. A non-null placement counts, and the base URL and
        // consent string count only when non-empty.
        var contentSize = 0
        val replacementMap = HashMap<ContentType, Any>()

        result.placement?.let {
            contentSize += 1
            replacementMap[ContentType.Placement] = it
        }
        result.baseUrlString?.let {
            if (it.isNotEmpty()) {
                contentSize += 1
                replacementMap[ContentType.BaseUrl] = it
            }
        }
        result.consentString?.let {
            if (it.isNotEmpty()) {
                contentSize += 1
                replacementMap[ContentType.ConsentString] = it
            }
        }

        // With two or more parts, the user picks which to apply in a multi-choice dialog. If the
        // fragment has no activity, no dialog is shown.
        if (contentSize >= 2) {
            val alertDialog: AlertDialog? = activity?.let {
                val builder = AlertDialog.Builder(it)

                val multiChoiceAdapter = ScannerMultiChoiceAdapter(requireContext(), result)

                builder.setTitle("What do you want to replace?")
                    .setAdapter(multiChoiceAdapter, null)
                    .setPositiveButton("Replace") { _, _ ->
                        updateScannerResultUiComponent(multiChoiceAdapter.getChoices())
                    }
                builder.create()
            }
            alertDialog?.show()
        } else {
            // With a single part, it is applied directly and the toast names it. For example, a
            // scan carrying only a consent string updates that field and shows that key's title
            // followed by "updated."
            updateScannerResultUiComponent(replacementMap)
            Toast.makeText(
                requireContext(),
                "${replacementMap.keys.first().title} updated.",
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Returns the field text only when it is non-empty and URLUtil.isValidUrl accepts it.
     * Otherwise it returns null, which callers treat as "use the default".
     */
    private fun getCustomBaseUrlIfValid(): String? {
        return if (baseUrlEditText.text.isNotEmpty() && URLUtil.isValidUrl(baseUrlEditText.text.toString())) {
            baseUrlEditText.text.toString()
        } else {
            null
        }
    }

    // Manager's Listeners

    private val interstitialListener: InterstitialListener by lazy {
        // On load, reads the elapsed time started in loadAd and marks the ad LOADED, which enables
        // show through updateUi. A load failure marks it FAILED. Every other callback only logs.
        object : InterstitialListener {
            override fun onInterstitialAdLoaded(
                manager: SASInterstitialManager,
                adElement: SASAdElement
            ) {
                val adLoadingTime = ShowcaseAppUtils.adViewerAdDidLoad()
                logInfoToConsole("Interstitial ad loaded in $adLoadingTime ms.")
                logInfoToConsole("Debug String ${adElement.debugInfo}")
                adStatus = AdStatus.LOADED
                updateUi()
            }

            override fun onInterstitialAdFailedToLoad(
                manager: SASInterstitialManager,
                e: Exception
            ) {
                logErrorToConsole("Interstitial ad failed to load. Reason: ${e.message}")
                adStatus = AdStatus.FAILED
                updateUi()
            }

            override fun onInterstitialAdShown(manager: SASInterstitialManager) {
                logInfoToConsole("Interstitial ad shown.")
            }

            override fun onInterstitialAdFailedToShow(
                manager: SASInterstitialManager,
                e: Exception
            ) {
                logErrorToConsole("Interstitial ad failed to show. Reason: ${e.message}")
            }

            override fun onInterstitialAdClicked(manager: SASInterstitialManager) {
                logInfoToConsole("Interstitial ad clicked.")
            }

            override fun onInterstitialAdDismissed(manager: SASInterstitialManager) {
                logInfoToConsole("Interstitial ad dismissed.")
            }

            override fun onInterstitialAdVideoEvent(manager: SASInterstitialManager, videoEvent: Int) {
                logVideoEventToConsole("Interstitial", videoEvent)
            }

        }
    }

    private val rewardedVideoManagerListener: RewardedVideoListener by lazy {
        // Mirrors the interstitial listener: load and failure update adStatus and the buttons.
        // Reward, video and end-card events are only logged.
        object : RewardedVideoListener {
            override fun onRewardedVideoAdLoaded(
                manager: SASRewardedVideoManager,
                adElement: SASAdElement
            ) {
                val adLoadingTime = ShowcaseAppUtils.adViewerAdDidLoad()
                logInfoToConsole("Rewarded ad loaded in $adLoadingTime ms.")
                logInfoToConsole("Debug String ${adElement.debugInfo}")
                adStatus = AdStatus.LOADED
                updateUi()
            }

            override fun onRewardedVideoAdFailedToLoad(
                manager: SASRewardedVideoManager,
                e: Exception
            ) {
                logErrorToConsole("Rewarded ad failed to load. Reason ${e.message}")
                adStatus = AdStatus.FAILED
                updateUi()
            }

            override fun onRewardedVideoAdShown(manager: SASRewardedVideoManager) {
                logInfoToConsole("Rewarded ad shown.")
            }

            override fun onRewardedVideoAdFailedToShow(
                manager: SASRewardedVideoManager,
                e: Exception
            ) {
                logErrorToConsole("Rewarded ad failed to show. Reason: ${e.message}")
            }

            override fun onRewardedVideoAdClosed(manager: SASRewardedVideoManager) {
                logInfoToConsole("Rewarded ad closed.")
            }

            override fun onRewardedVideoAdClicked(manager: SASRewardedVideoManager) {
                logInfoToConsole("Rewarded ad clicked.")
            }

            override fun onRewardReceived(manager: SASRewardedVideoManager, reward: SASReward) {
                // Logs the reward's amount followed by its currency as one line.
                logInfoToConsole("Reward received: ${reward.amount} ${reward.currency}")
            }

            override fun onRewardedVideoEvent(manager: SASRewardedVideoManager, videoEvent: Int) {
                logVideoEventToConsole("Rewarded", videoEvent)
            }

            override fun onRewardedVideoEndCardDisplayed(
                manager: SASRewardedVideoManager,
                endCard: ViewGroup
            ) {
                logInfoToConsole("Rewarded ad endcard displayed.")
            }

        }
    }

}
