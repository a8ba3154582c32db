package com.smartadserver.android.library.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * SASInterstitialActivity is an Activity which displays Ads in full screen mode.
 * <p/>
 * This is an internal class and is not intended for public API usage.
 *
 */
public class SASInterstitialActivity extends Activity {

    // the interstitial view shown by this activity.
    SASInterstitialManager.InterstitialView viewToShow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Window window = getWindow();
        final View decorView = window.getDecorView();

        super.onCreate(savedInstanceState);

        // activity has been created for an interstitial, retrieve it.
        long adId = getIntent().getLongExtra("InterstitialId", -1);
        // remove, not get: each id hands its view to one activity only, so a recreated activity
        // finds nothing and finishes instead of showing it twice.
        viewToShow = SASInterstitialManager.idsToInterstitials.remove(adId);
        if (viewToShow != null) {
            // show the interstitial.
            viewToShow.hostingActivity = this;

            FrameLayout containerView = decorView.findViewById(android.R.id.content);
            // The view expands into the activity's content frame, which needs the decor view from
            // before super.onCreate.
            viewToShow.setExpandParentContainer(containerView);
            viewToShow.show(false);
        } else {
            // Interstitial not available. finishing activity.
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume because the system can restore the bars while the activity is
        // in the background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
