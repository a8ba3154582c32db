package com.smartadserver.android.library.ui.SphericalVideoView;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.smartadserver.android.library.ui.SASVideo360ResetButton;
import com.smartadserver.android.library.ui.SphericalVideoView.OpenGL.SASGLUtil;
import com.smartadserver.android.library.ui.SphericalVideoView.OrientationProvider.SASImprovedOrientationSensorProvider;
import com.smartadserver.android.library.ui.SphericalVideoView.OrientationProvider.SASOrientationProviderListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SASSphericalVideoSurfaceView extends GLSurfaceView {


    /**
     * The same array is reused on every update and handed to the renderer by reference.
     */
    float[] mCorrectedRotationMatrix = new float[16];
    private SASImprovedOrientationSensorProvider mOrientationSensorProvider;
    private GestureDetector mGestureDetector;

    private Display mDisplay;

    /**
     * Stays false until a valid matrix has been seen, so each update before that asks the renderer
     * to re-initialise the heading.
     */
    private boolean mInitialRotationSent = false;

    private SASSphericalVideoRenderer mRenderer;



    //region ===== Pan =====
    private GestureDetector.SimpleOnGestureListener panGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector distances are the previous position minus the current one.
            mRenderer.onScroll(distanceX, distanceY);
            return true;
        }

        @Override public boolean onSingleTapUp(MotionEvent e) {
            return handleClick();
        }

        @Override public boolean onDown(MotionEvent e) {
            // Returning true here lets the detector keep receiving the events that make up scrolls
            // and taps.
            return true;
        }
    };
//endregion


//region ===== Setup =====

    public SASSphericalVideoSurfaceView(Context context) {
        super(context);
        viewInitialization(context);
    }

    public void setPanEnabled(boolean panEnabled) {
        mRenderer.setPanEnabled(panEnabled);
    }


    public void setResetButton(SASVideo360ResetButton resetButton) {
        mRenderer.setResetButton(resetButton);
    }
//endregion

//region ===== View initialization =====

    /**
     * Initialize the renderer, gesture detector and orientation provider for the view.
     *
     * @param context the context to use.
     */
    private void viewInitialization(Context context) {
        // The shaders need an OpenGL ES 2 context. GLSurfaceView rejects this call once
        // setRenderer() has been called.
        setEGLContextClientVersion(2);
        // Keeping the context avoids losing the texture and the video surface on pause when the
        // device allows it.
        setPreserveEGLContextOnPause(true);

        mRenderer = new SASSphericalVideoRenderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                super.onSurfaceCreated(gl, config);
                // Called on the GL thread once surface() returns the new surface.
                onGLSurfaceReady();
            }

        };
        // Starts the GL thread, so every setup the renderer depends on must happen before this
        // call.
        setRenderer(mRenderer);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();

        mGestureDetector =  new GestureDetector(getContext(), panGestureListener);
        this.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mOrientationSensorProvider = new SASImprovedOrientationSensorProvider(sensorManager);
        mOrientationSensorProvider.setOrientationProviderListener(new SASOrientationProviderListener() {
            @Override
            public void onOrientationUpdated() {
                if(mRenderer != null && mOrientationSensorProvider != null) {
                    // Remaps the sensor axes to match the screen rotation, so the camera follows
                    // the displayed orientation.
                    switch (mDisplay.getRotation()) {
                        case Surface.ROTATION_0:
                            SensorManager.remapCoordinateSystem(
                                    mOrientationSensorProvider.getRotationMatrix().matrix,
                                    SensorManager.AXIS_X, SensorManager.AXIS_Y, mCorrectedRotationMatrix);

                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(
                                    mOrientationSensorProvider.getRotationMatrix().matrix,
                                    SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mCorrectedRotationMatrix);

                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(
                                    mOrientationSensorProvider.getRotationMatrix().matrix,
                                    SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                                    mCorrectedRotationMatrix);

                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(
                                    mOrientationSensorProvider.getRotationMatrix().matrix,
                                    SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mCorrectedRotationMatrix);

                            break;
                        // An unknown rotation leaves the previous corrected matrix unchanged.
                        default:
                            // this should never happen
                            break;
                    }
                    mRenderer.setDeviceRotation(mCorrectedRotationMatrix, !mInitialRotationSent);
                    mRenderer.gravityZ = mOrientationSensorProvider.getCurrentGravityZ();

                    if (!mInitialRotationSent && SASGLUtil.isValidSensorMatrix4(mCorrectedRotationMatrix)) {
                        mInitialRotationSent = true;
                    }
                }
            }
        });

        // The sensor starts at construction; pause() and resume() stop and restart it.
        mOrientationSensorProvider.start();


    }



    /**
     * Utility function called by the view's GLSurfaceView.Renderer to indicate the surface is ready and can be used as a video surface.
     */
    protected void onGLSurfaceReady() {
    }

    /**
     * Check if the spherical view can be initialized on the current device.
     * The view requires at least API 16 and OpenGL 2.0 support.
     *
     * @param context the context to use.
     * @return true if the current surface is supported, false otherwise.
     */
    public static boolean isSupportedByCurrentDevice(Context context) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
        // The major version is in the upper 16 bits, so 0x20000 means ES 2.0.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        boolean supportsApi16 = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;

        return supportsEs2 && supportsApi16;
    }
//endregion


//region ===== Operation =====


    /**
     * Get the surface that can be used by a video to render an image in the sphere.
     *
     * @return the surface to render
     */
    public Surface surface() {
        // Returns null until the GL surface has been created; wait for onGLSurfaceReady().
        return mRenderer.surface();
    }
//endregion


//region ===== View lifecycle =====

    /**
     * Used to destroy the view. No method can be called after that point as the view is not useable anymore.
     */
    public void destroy() {
        // Stops the sensor before its listener is detached.
        pause();  // make sure orientation provider is stopped to avoid leaking (listeners)
        mOrientationSensorProvider.setOrientationProviderListener(null);
        mRenderer.destroy();
    }

    /**
     * Restart the view when moving to foreground (onResume method of the parent activity).
     */
    public void resume() {

        onResume();
        mOrientationSensorProvider.start();
    }

    /**
     * Pause the view when moving to background (onPause method of the parent activity).
     */
    public void pause() {

        onPause();
        mOrientationSensorProvider.stop();
    }

//endregion

//region ====== Events ======

    /**
     * Callback called when the view is tapped in the app.
     * Returns false by default; subclasses can handle the tap and return true.
     *
     * @return true if the event has been handled internally in the view and should not be sent to the parent component.
     */
    protected boolean handleClick() {
        // The result is returned from onSingleTapUp, which the touch listener passes on.
        return false;
    }
//endregion

}
