/*
 * Sets the video layer's background color to the one held by the layer's current native video ad
 * element whenever it runs.
 */
package com.smartadserver.android.library.ui;

class BackgroundColorRunnable implements Runnable {

    final SASNativeVideoLayer nativeVideoLayer;


    BackgroundColorRunnable(final SASNativeVideoLayer p_nativeVideoLayer) {
        nativeVideoLayer = p_nativeVideoLayer;

    }

    @Override
    public void run() {
        // set the video layer background color
        nativeVideoLayer.setBackgroundColor(nativeVideoLayer.currentNativeVideoAdElement.getBackgroundColor());
    }
};
