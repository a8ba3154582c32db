package com.smartadserver.android.showcase

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.smartadserver.android.instreamsdk.admanager.SVSAdManager
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement
import com.smartadserver.android.instreamsdk.plugin.SVSExoPlayerPlugin
import com.smartadserver.android.showcase.model.ShowcasePlacement

/**
 * InstreamAdActivity plays the content video with video ads around it: an [SVSAdManager] for the placement
 * drives the content player through an [SVSExoPlayerPlugin].
 */
class InstreamAdActivity : AppCompatActivity() {

    /**
     * The player of the content video
     */
    private lateinit var contentPlayer: SimpleExoPlayer

    /**
     * The ad manager of the placement, started once the content duration is known
     */
    lateinit var adManager: SVSAdManager
        /**
         * Readable from outside, but set only here in onCreate.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instream_ad)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The placement arrives as JSON under the "placement" extra.
        val showcasePlacement: ShowcasePlacement =
            Gson().fromJson(intent?.extras?.getString("placement"), ShowcasePlacement::class.java)
        supportActionBar?.title = showcasePlacement.name

        // As for the display placements, the page id of the showcase is used as a page name.
        val adPlacement = SVSAdPlacement(showcasePlacement.siteId, showcasePlacement.pageId, showcasePlacement.formatId)
        adPlacement.setGlobalTargeting(showcasePlacement.target)
        // default ad rules and ad player configuration, no content data
        adManager = SVSAdManager(this, adPlacement, null, null, null)

        // Built before the plugin, which takes this player and its container view.
        contentPlayer = SimpleExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.contentPlayerView).player = contentPlayer
        val contentPlayerPlugin = SVSExoPlayerPlugin(contentPlayer, findViewById<FrameLayout>(R.id.contentPlayerContainer))

        contentPlayer.addListener(object : Player.Listener {
            // Kept inside the listener because STATE_READY comes again after each buffering or
            // seek, and the ad manager must start only once.
            private var adManagerStarted = false

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY && !adManagerStarted) {
                    // The ad manager needs the content duration: it starts when the content is ready, and then
                    // plays the content (after the preroll, if any).
                    adManagerStarted = true
                    adManager.start(contentPlayerPlugin)
                } else if (state == Player.STATE_ENDED) {
                    adManager.notifyContentHasCompleted()
                }
            }
        })
        // The content does not play until the ad manager asks for it.
        contentPlayer.setMediaItem(MediaItem.fromUri(ShowcaseAppConstants.CONTENT_VIDEO_URL))
        contentPlayer.prepare()
    }

    /**
     * The ad manager follows the activity's lifecycle and is paused with it.
     */
    override fun onPause() {
        super.onPause()
        adManager.onPause()
    }

    /**
     * Resumed with the activity, after the superclass.
     */
    override fun onResume() {
        super.onResume()
        adManager.onResume()
    }

    override fun onDestroy() {
        // The ad manager is destroyed before the content player it drives is released.
        adManager.onDestroy()
        contentPlayer.release()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // home is the up arrow enabled in onCreate.
        return if (item.itemId == android.R.id.home) {
            // Make the back button act as a regular back button
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
