/*
 * Returns the video controls to their initial state: the controls layer is hidden, replay is
 * turned off, and the fullscreen button container is visible only when the layer is VPAID.
 */
package com.smartadserver.android.library.ui;

import android.view.View;

class ResetControlsRunnable implements Runnable {

    final SASNativeVideoLayer nativeVideoLayer;

    ResetControlsRunnable(final SASNativeVideoLayer p_nativeVideoLayer) {
        nativeVideoLayer = p_nativeVideoLayer;
    }

    @Override
    public void run() {
        nativeVideoLayer.controlsLayer.setVisibility(View.GONE);

        // Reset the video controls visibility
        nativeVideoLayer.controlsLayer.setReplayEnabled(false);
        nativeVideoLayer.fullscreenButtonContainer.setVisibility(nativeVideoLayer.isVPAID ? View.VISIBLE : View.GONE);
    }
};
