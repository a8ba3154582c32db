package com.smartadserver.android.library.controller.mraid;

import android.webkit.JavascriptInterface;

import com.smartadserver.android.library.controller.mraid.listener.SASAccelerationListener;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.util.logging.SASLog;

/**
 * MRAID v1 & 2.
 * SASMRAIDSensorController
 * This class is used to provide orientation infos to javascript
 * It also stores the listen state of different rotation sensors if needed
 */

public class SASMRAIDSensorController {

    /**
     * Name under which this object is exposed to javascript in the web view.
     */
    public static String MRAID_SENSOR_JS_NAME = "mraidsensor";
    private static final String TAG = "SASMRAIDSensorController";

    final int INTERVAL = 1000;//ms

    // Acceleration components
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;

    private SASAdView mAdView;

    // Sensor listeners states
    private boolean mShakeEnabled = false;
    private boolean mTiltEnabled = false;
    private boolean mHeadingEnabled = false;

    private SASAccelerationListener mAcceleratorListener;


    public SASMRAIDSensorController(SASAdView adView) {
        mAdView = adView;

        // The listener receives this controller so it can call back onShake, onTilt and
        // onHeadingChange.
        mAcceleratorListener = new SASAccelerationListener(adView.getContext(), this);
        // Starts with every sensor stopped and every enabled flag cleared.
        init();
    }

    /**
     * Initial state
     */
    public void init() {
        //disable all sensors
        mAcceleratorListener.stopAllListeners();

        // Flags record what javascript asked for, so enableListeners can restart exactly those
        // sensors later.
        mShakeEnabled = false;
        mTiltEnabled = false;
        mHeadingEnabled = false;

    }


    // Javascript interface
    @JavascriptInterface
    public void startTiltListener() {
        SASLog.getSharedInstance().logDebug(TAG, "startTiltListener");

        mTiltEnabled = true;
        mAcceleratorListener.startTrackingTilt();
    }

    /**
     * Called from javascript; sets the flag before starting tracking so a later enableListeners
     * restarts it.
     */
    @JavascriptInterface
    public void startShakeListener() {
        SASLog.getSharedInstance().logDebug(TAG, "startShakeListener");

        mShakeEnabled = true;
        mAcceleratorListener.startTrackingShake();
    }

    @JavascriptInterface
    public void stopTiltListener() {
        SASLog.getSharedInstance().logDebug(TAG, "stopTiltListener");

        mTiltEnabled = false;
        mAcceleratorListener.stopTrackingTilt();

    }

    @JavascriptInterface
    public void stopShakeListener() {
        SASLog.getSharedInstance().logDebug(TAG, "stopShakeListener");

        mShakeEnabled = false;
        mAcceleratorListener.stopTrackingShake();

    }

    @JavascriptInterface
    public void startHeadingListener() {
        SASLog.getSharedInstance().logDebug(TAG, "startHeadingListener");

        mHeadingEnabled = true;
        mAcceleratorListener.startTrackingHeading();
    }

    @JavascriptInterface
    public void stopHeadingListener() {
        SASLog.getSharedInstance().logDebug(TAG, "stopHeadingListener");

        mHeadingEnabled = false;
        mAcceleratorListener.stopTrackingHeading();
    }


    /**
     * Gets a value indicating whether this listener is listening for tilt change events
     *
     * @return True if listener is listening for tilt change events, false otherwise.
     */
    public boolean isTrackingTilt() {
        return mTiltEnabled;
    }

    /**
     * Gets a value indicating whether this listener is listening for heading change events
     *
     * @return True if listener is listening for heading change events, false otherwise.
     */
    public boolean isTrackingHeading() {
        return mHeadingEnabled;
    }

    /**
     * Gets a value indicating whether this listener is listening for shake events
     *
     * @return True if listener is listening for shake events, false otherwise.
     */
    public boolean isTrackingShake() {
        return mShakeEnabled;
    }

    /**
     * Fires the mraid event when the device is shaken.
     */
    public void onShake() {
        mAdView.executeJavascriptOnMainWebView("mraid.fireShakeEvent()");
    }

    /**
     * Fires the mraid event with the current tilt value
     *
     * @param x The acceleration force exerted in the x-axis
     * @param y The acceleration force exerted in the y-axis
     * @param z The acceleration force exerted in the z-axis
     */
    public void onTilt(float x, float y, float z) {
        mLastX = x;
        mLastY = y;
        mLastZ = z;

        // getTilt reads the fields just assigned, so they must be stored before building the call.
        mAdView.executeJavascriptOnMainWebView("mraid.fireTiltChangeEvent(" + getTilt() + ")");
    }

    /**
     * Gets the last know tilt value
     *
     * @return object representing the last know tilt values.
     */
    public String getTilt() {
        // Builds a javascript object literal with unquoted keys and each value quoted as a string,
        // for example { x : "0.5", y : "-9.8", z : "0.1"}. The result is not strict JSON.
        String valuesJson = "{ ";
        valuesJson += "x : " + "\"" + mLastX + "\"" + ", ";
        valuesJson += "y : " + "\"" + mLastY + "\"" + ", ";
        valuesJson += "z : " + "\"" + mLastZ + "\"" + "";
        valuesJson += "}";
        return valuesJson;
    }

    /**
     * Fires the mraid event with the current heading value, converted to degrees.
     *
     * @param heading The new heading in radians
     */
    public void onHeadingChange(float heading) {
        // convert the heading from radians to degrees
        // The heading is truncated to whole degrees; for example 1.5708 radians gives 90.
        mAdView.executeJavascriptOnMainWebView("mraid.fireHeadingChangeEvent(" + (int) (heading * (180 / Math.PI)) + ");");
    }

    /**
     * Gets the last know heading value
     *
     * @return The last know heading value.
     */
    public float getHeading() {
        return mAcceleratorListener.getHeading();
    }

    /**
     * Disable all sensors
     */

    public void disableListeners() {
        // Stops sensors without clearing the enabled flags, so enableListeners can resume the same
        // set.
        mAcceleratorListener.stopAllListeners();
    }

    /**
     * Enable all listeners that have been requested by mraid api
     */
    public void enableListeners () {
        // Only sensors that javascript enabled and has not stopped since are restarted.
        if(mShakeEnabled) {
            mAcceleratorListener.startTrackingShake();
        }
        if(mTiltEnabled) {
            mAcceleratorListener.startTrackingTilt();
        }
        if(mHeadingEnabled) {
            mAcceleratorListener.startTrackingHeading();
        }
    }
}
