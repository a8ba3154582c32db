/*
 * Starts loading a video URL into the layer's ExoPlayer handler, creating the player first if none
 * exists yet, and reports the start of media loading to the remote logger.
 */
package com.smartadserver.android.library.ui;

import android.net.Uri;

import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;

class StartLoadingRunnable implements Runnable {

    final SASNativeVideoLayer nativeVideoLayer;
    final SASRemoteLoggerManager remoteLoggerManager;
    final String videoUrl;


    StartLoadingRunnable(final SASNativeVideoLayer p_nativeVideoLayer, final SASRemoteLoggerManager p_remoteLoggerManager, final String p_videoUrl) {
        nativeVideoLayer = p_nativeVideoLayer;
        remoteLoggerManager = p_remoteLoggerManager;
        videoUrl = p_videoUrl;
    }

    @Override
    public void run() {

        // The calls below dereference simpleExoPlayerHandler, so this path relies on
        // createExoPlayer having assigned it.
        if (nativeVideoLayer.simpleExoPlayerHandler == null) {
            nativeVideoLayer.createExoPlayer();
        }
        remoteLoggerManager.mediaStartLoading();
        nativeVideoLayer.simpleExoPlayerHandler.setDataSource(Uri.parse(videoUrl));

    }
};
