/*
 * Creates the view the native video layer renders into and wires that view's surface callbacks
 * back to the layer. When useTextureView is set, it builds a TextureView whose listener stores the
 * SurfaceTexture and connects the player. That view is wrapped in a black FrameLayout inserted
 * through the parent ad view. Otherwise it builds a SurfaceView, or a spherical one for 360 video,
 * whose holder callbacks connect the player on creation and pause it on destruction. Each path
 * creates its view only when the layer's field for it is still null, so a repeated run adds no
 * second view.
 */
package com.smartadserver.android.library.ui;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.smartadserver.android.library.R;
import com.smartadserver.android.library.ui.SphericalVideoView.SASSphericalVideoSurfaceView;
import com.smartadserver.android.library.util.logging.SASLog;

class SurfaceSetupRunnable implements Runnable {

    final SASNativeVideoLayer nativeVideoLayer;

    SurfaceSetupRunnable(final SASNativeVideoLayer p_nativeVideoLayer) {
        nativeVideoLayer = p_nativeVideoLayer;
    }

    @Override
    public void run() {
        // The useTextureView flag picks the branch, and only the matching field, textureView or
        // surfaceView, is checked and filled.
        if (nativeVideoLayer.useTextureView) {
            // A non-null textureView means setup already ran, so this run does nothing.
            if (nativeVideoLayer.textureView == null) {
                // create the texture view
                nativeVideoLayer.textureView = new TextureView(nativeVideoLayer.getContext());
                // add the texture view identifier
                nativeVideoLayer.textureView.setId(R.id.sas_native_video_view);
                // set layout params
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                nativeVideoLayer.textureView.setLayoutParams(layoutParams);

                ((TextureView) nativeVideoLayer.textureView).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    // Every drawn frame records its time and refreshes the dynamic background, so
                    // lastTextureUpdatedTime tracks the last frame shown.
                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        nativeVideoLayer.lastTextureUpdatedTime = System.currentTimeMillis();
                        nativeVideoLayer.updateDynamicBackground();
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        // Size changes are only logged; the player is not reconnected.
                        SASLog.getSharedInstance().logDebug(nativeVideoLayer.TAG, "onSurfaceTextureSizeChanged");
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning false tells TextureView not to release the SurfaceTexture
                        // itself, so the reference kept in surfaceTexture stays usable.
                        SASLog.getSharedInstance().logDebug(nativeVideoLayer.TAG, "onSurfaceTextureDestroyed");
                        // release method has to be explicitly called by the app
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // The first available texture, or any texture while
                        // forceSurfaceTextureUpdate is set, becomes the stored surfaceTexture. In
                        // every other case the view is given the stored texture back, so the
                        // player keeps drawing into the texture it is already connected to.
                        if (nativeVideoLayer.surfaceTexture == null || nativeVideoLayer.forceSurfaceTextureUpdate) {
                            if (nativeVideoLayer.forceSurfaceTextureUpdate) {
                                SASLog.getSharedInstance().logDebug(nativeVideoLayer.TAG, "Force texture update !!");
                            }
                            // surface texture should now be created
                            nativeVideoLayer.surfaceTexture = surface;
                            // associate this new surfaceTexture to the mediaPlayer
                            if (!nativeVideoLayer.simpleExoPlayerKO) {
                                // When simpleExoPlayerKO is set, the texture is still stored but
                                // no player connection is attempted.
                                nativeVideoLayer.connectMediaPlayerToSurfaceTexture();
                            }
                        } else {
                            // set the old surface texture to the texture view if this has to be restored
                            if (((TextureView) nativeVideoLayer.textureView).getSurfaceTexture() != nativeVideoLayer.surfaceTexture) {
                                ((TextureView) nativeVideoLayer.textureView).setSurfaceTexture(nativeVideoLayer.surfaceTexture);
                            }
                        }
                    }
                });

                // The wrapping step goes through executeOnUIThread instead of running inline.
                // Inside it, textureView is checked again under exoPlayerLock, so nothing is
                // inserted if the field has been set to null by then.
                nativeVideoLayer.parentAdView.executeOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (nativeVideoLayer.exoPlayerLock) {
                            if (nativeVideoLayer.textureView != null) {
                                // wrap the texture view in a black FrameLayout
                                nativeVideoLayer.textureFrameLayout = new FrameLayout(nativeVideoLayer.getContext());
                                nativeVideoLayer.textureFrameLayout.setBackgroundColor(Color.BLACK);
                                // The texture view fills its wrapper. The wrapper then goes in at
                                // index 0 of videoLayer, so it is drawn first, behind the layer's
                                // other children.
                                nativeVideoLayer.textureFrameLayout.addView(nativeVideoLayer.textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                                // add the video view to layout
                                nativeVideoLayer.videoLayer.addView(nativeVideoLayer.textureFrameLayout, 0);
                            }
                        }
                    }
                });
            }
        } else if (nativeVideoLayer.surfaceView == null) {
            // create surface view
            if (nativeVideoLayer.currentNativeVideoAdElement.isVideo360Mode()) {
                // For 360 video the player is connected from onGLSurfaceReady rather than from
                // surfaceCreated. A tap on the view is forwarded to the layer as a background
                // click with false.
                nativeVideoLayer.surfaceView = new SASSphericalVideoSurfaceView(nativeVideoLayer.getContext()) {
                    @Override
                    protected void onGLSurfaceReady() {
                        // connect the player to the surface once it's ready
                        nativeVideoLayer.connectMediaPlayerToSurfaceHolder();
                    }

                    @Override
                    protected boolean handleClick() {
                        nativeVideoLayer.handleClickFromBackground(false);
                        return true;
                    }
                };

                // Panning stays enabled only in interstitial mode. In either mode the view gets
                // the reset button and the button is made visible.
                if (!nativeVideoLayer.interstitialMode) {
                    // disable pan in banner mode
                    ((SASSphericalVideoSurfaceView) nativeVideoLayer.surfaceView).setPanEnabled(false);
                }

                ((SASSphericalVideoSurfaceView) nativeVideoLayer.surfaceView).setResetButton(nativeVideoLayer.video360ResetButton);

                nativeVideoLayer.video360ResetButton.setVisibility(View.VISIBLE);

            } else {
                // Non-360 video uses a plain SurfaceView, which the holder callback below connects
                // in surfaceCreated.
                nativeVideoLayer.surfaceView = new SurfaceView(nativeVideoLayer.getContext());
            }

            // setZOrderMediaOverlay takes effect only before the view is attached to a window.
            // That holds here, because the view is added to videoLayer only at the end of this
            // method.
            if (SASAdView.isUnityModeEnabled()) {
                // place the surface above other media surfaces
                nativeVideoLayer.surfaceView.setZOrderMediaOverlay(true);
            }

            // set surface holder type
            nativeVideoLayer.surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // The view is sized to fill videoLayer in both dimensions.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            // set surface view layout params
            nativeVideoLayer.surfaceView.setLayoutParams(lp);

            // listen to the surface lifecycle
            nativeVideoLayer.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Under exoPlayerLock, a playing player is paused and flagged through
                    // needMediaPlayerSimpleStart. An absent or already paused player is left
                    // untouched.
                    synchronized (nativeVideoLayer.exoPlayerLock) {
                        // if the surface view is destroyed, just pause the media player
                        if (nativeVideoLayer.simpleExoPlayerHandler != null && nativeVideoLayer.simpleExoPlayerHandler.isPlaying) {
                            // forcing the start after the surface is created
                            nativeVideoLayer.needMediaPlayerSimpleStart = true;
                            nativeVideoLayer.simpleExoPlayerHandler.pause();
                        }
                    }

                    SASLog.getSharedInstance().logDebug(nativeVideoLayer.TAG, "onSurfaceDestroyed");
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    SASLog.getSharedInstance().logDebug(nativeVideoLayer.TAG, "onSurfaceCreated");
                    // Spherical views connect from onGLSurfaceReady instead, so this check keeps
                    // the player from being connected from both callbacks.
                    if (!(nativeVideoLayer.surfaceView instanceof SASSphericalVideoSurfaceView)) {
                        // if we have a 360 video, this is done in onGLSurfaceReady
                        // connect the player to the surface once it's ready
                        nativeVideoLayer.connectMediaPlayerToSurfaceHolder();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Format and size changes are only logged; the surface keeps its existing
                    // player connection.
                    SASLog.getSharedInstance().logDebug(nativeVideoLayer.TAG, "onSurfaceChanged");
                }
            });

            // add the video view to layout
            nativeVideoLayer.videoLayer.addView(nativeVideoLayer.surfaceView, 0);

        }
    }
};
