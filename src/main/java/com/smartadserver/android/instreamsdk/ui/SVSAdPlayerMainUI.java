package com.smartadserver.android.instreamsdk.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.R;
import com.smartadserver.android.instreamsdk.adplayer.SVSAdPlayerManager;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the main ad player UI being displayed with a progress indicator over the ad player view.
 * @hide
 */
public class SVSAdPlayerMainUI extends FrameLayout {

    //
    //------------------------------------------------------
    // Constants
    //------------------------------------------------------
    //

    // the delay between the beginning of the buffering state and the display of the progress bar displayed
    private final static int PROGRESS_BAR_DISPLAY_DELAY = 1000;

    //
    //------------------------------------------------------
    // Fields
    //------------------------------------------------------
    //

    // the AdPlayer
    private final SVSAdPlayerManager adPlayerManager;

    // the player control view
    private final SVSAdPlayerControls adPlayerControls;

    // the progress bar view used during buffering
    private final SVSProgressBar adPlayerProgressBar;

    // timer used to show the progress bar after a while when buffering
    private Timer showProgressBarTimer;

    //
    //------------------------------------------------------
    // Constructors
    //------------------------------------------------------
    //

    public SVSAdPlayerMainUI(Context context) {
        super(context);

        // inflate view
        inflate(context, R.layout.svs_ad_player_main_ui, this);

        // find views
        adPlayerManager = findViewById(R.id.svs_adplayerview);
        adPlayerControls = findViewById(R.id.svs_ui_ad_player_controls);
        adPlayerProgressBar = findViewById(R.id.svs_ui_ad_player_progress_bar);
    }

    //
    //------------------------------------------------------
    // Getter/setter
    //------------------------------------------------------
    //

    public SVSAdPlayerManager getAdPlayer() {
        return adPlayerManager;
    }

    public SVSAdPlayerControls getAdPlayerControls() {
        return adPlayerControls;
    }

    public SVSProgressBar getProgressBar() {
        return adPlayerProgressBar;
    }

    /**
     * Show or hide progress bar over the ad player during buffering
     *
     * @param isVisible true to show the progress bar after a delay of PROGRESS_BAR_DISPLAY_DELAY (1s)
     */
    public void setProgressBarVisibility(boolean isVisible) {
        // Showing the bar is delayed, so short buffering never flashes it. Hiding is immediate and
        // cancels any pending show.
        if (isVisible) {
            startProgressBarVisibleTimer();
        } else {
            // Cancelling the timer may come after its task has already posted. In that case the
            // posted Runnable can still show the bar after this hide.
            if (showProgressBarTimer != null) {
                showProgressBarTimer.cancel();
                showProgressBarTimer = null;
            }

            SCSUtil.getMainLooperHandler().post(new Runnable() {

                @Override
                public void run() {
                    adPlayerProgressBar.setVisibility(INVISIBLE);
                }
            });
        }
    }

    // enable the progressBarVisible timer when it isn't already visible
    private void startProgressBarVisibleTimer() {
        // Repeated show requests while a timer is pending are ignored, so only one delayed show is
        // queued.
        if (showProgressBarTimer == null) {
            showProgressBarTimer = new Timer();
            showProgressBarTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SCSUtil.getMainLooperHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            adPlayerProgressBar.setVisibility(VISIBLE);
                            // The reference is cleared on the main thread once the bar is shown.
                            // This lets a later buffering start a new timer.
                            showProgressBarTimer = null;
                        }
                    });
                }
            }, PROGRESS_BAR_DISPLAY_DELAY);
        }
    }

    public void setAdPlayerConfiguration(SVSAdPlayerConfiguration configuration) {
        // The controls and the player both need the same configuration.
        adPlayerControls.setAdPlayerConfiguration(configuration);
        adPlayerManager.setAdPlayerConfiguration(configuration);
    }
}
