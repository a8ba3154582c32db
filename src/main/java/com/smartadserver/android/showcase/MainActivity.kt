/*
 * Hosts a navigation drawer and toolbar around a nav host fragment, shows a data usage dialog on
 * first run, configures the two ad SDKs and sends deep links that carry an adId query parameter to
 * the creative previewer destination. onCreate builds the AppBarConfiguration that
 * onSupportNavigateUp reuses later. Deep links are checked on first creation and again in
 * onNewIntent when the activity already exists. A second navigation view opens ContactActivity
 * whichever item is tapped.
 */
package com.smartadserver.android.showcase

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.smartadserver.android.instreamsdk.util.SVSConfiguration
import com.smartadserver.android.library.util.SASConfiguration
import com.smartadserver.android.showcase.contact.ContactActivity

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Key in the default SharedPreferences; once it holds true, the data usage dialog is no
         * longer shown.
         */
        private const val DATA_USAGE_POPUP_DISPLAYED_KEY = "dataUsagePopupAlreadyDisplayed"
    }

    /**
     * Starts false and is flipped only by toggleDarkMode.
     */
    private var isDarkMode: Boolean = false

    /**
     * Set in onCreate and read in onSupportNavigateUp, which relies on onCreate having run first.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // This is a static switch, so it applies to every WebView in the process, not just this
        // activity.
        WebView.setWebContentsDebuggingEnabled(true)

        displayDataUsagePopupIfNeeded()

        firebaseAnalytics = Firebase.analytics

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        // do not tint menu icons
        navigationView.itemIconTintList = null

        val navController = findNavController(R.id.nav_host_fragment)
        // These four destinations count as top level: the toolbar shows the drawer icon on them
        // instead of an Up arrow.
        val appBarConfigBuilder: AppBarConfiguration.Builder = AppBarConfiguration.Builder(
            R.id.nav_showcase,
            R.id.nav_adviewer,
            R.id.nav_creativepreviewer,
            R.id.nav_vast_inspector
        )
        // Lets the toolbar's navigation icon open this drawer while a top-level destination is
        // shown.
        appBarConfigBuilder.setOpenableLayout(drawerLayout)
        // When navigateUp cannot pop anything, this reports the event as unhandled, so
        // onSupportNavigateUp falls through to super.
        appBarConfigBuilder.setFallbackOnNavigateUpListener { false }
        appBarConfiguration = appBarConfigBuilder.build()

        setupActionBarWithNavController(navController, appBarConfiguration)
        navigationView.setupWithNavController(navController)

        // opening the activity using deep linking
        intent?.let {
            // This has to come after setContentView, because navigation looks up the nav host
            // fragment in the inflated layout.
            tryLaunchCreativePreviewerFromIntent(it)
        }


        val navigationViewContact: NavigationView = findViewById(R.id.nav_view_contact)
        navigationViewContact.itemIconTintList = null
        // Returning false leaves the tapped item unselected, so the contact menu never keeps a
        // highlighted entry.
        navigationViewContact.setNavigationItemSelectedListener {
            val intent = Intent(this, ContactActivity::class.java)
            startActivity(intent)
            false
        }

        // configure SDK
        SASConfiguration.getSharedInstance().configure(this, 1)
        // Configured with the same arguments as the SAS SDK just above.
        SVSConfiguration.getSharedInstance()
            .configure(
                this,
                1
            )

        // hide the FAB
        val fab: View = findViewById(R.id.fab)
        fab.visibility = View.GONE
    }

    private fun onDarkModeMenuClick(@Suppress("UNUSED_PARAMETER") view: View) {
        toggleDarkMode()
    }

    /**
     * setIntent is not called, so the activity's intent property keeps the launching intent; only
     * the deep-link check sees the new one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // opening the activity again using deep linking, this can occur when the app is already running
        tryLaunchCreativePreviewerFromIntent(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // This tries navigateUp with the drawer-aware configuration first and only defers to super
        // when that returns false.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Bascule entre les modes sombre et clair de l'application.
     */
    private fun toggleDarkMode() {
        // The flag starts false, so the first call forces night mode on; setDefaultNightMode
        // applies to the whole app.
        if (isDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        isDarkMode = !isDarkMode
    }

    private fun displayDataUsagePopupIfNeeded() {
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(DATA_USAGE_POPUP_DISPLAYED_KEY, false)
        ) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Data usage")
            builder.setMessage("We are using data only to enhance this application.")
            builder.setPositiveButton("OK", null)
            builder.show()

            // The flag is saved as soon as the dialog is shown, not when OK is tapped, so
            // dismissing it by any means still stops it from showing again.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(DATA_USAGE_POPUP_DISPLAYED_KEY, true).apply()
        }
    }

    /**
     * Launch the Creative Previewer fragment from the given intent if it is a deep link towards the Creative Previewer.
     *
     * @param intent the intent of the activity that must be checked.
     */
    private fun tryLaunchCreativePreviewerFromIntent(intent: Intent) {
        val queryParams = intent.data?.queryParameterNames
        val webServerUrl = "${intent.data?.scheme}://${intent.data?.host}"


        // creativepreviewer fragment deep link handling
        if (queryParams?.contains("adId") == true) {
            val bundle = bundleOf()
            bundle.putString(
                ShowcaseAppConstants.CreativePreviewer.Keys.ID_BUNDLE,
                intent.data?.getQueryParameter("adId")
            )
            bundle.putString(
                ShowcaseAppConstants.CreativePreviewer.Keys.WEBSERVER_URL,
                webServerUrl
            )
            findNavController(R.id.nav_host_fragment).navigate(R.id.nav_creativepreviewer, bundle)
        }
    }
}
