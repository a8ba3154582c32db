package com.smartadserver.android.library.controller.mraid.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.smartadserver.android.library.controller.mraid.SASMRAIDSensorController;

/**
 * Listens to the accelerometer and the magnetic field sensor for the MRAID sensor controller: reports the tilt (the
 * acceleration on each axis), shakes (an acceleration above {@link #SHAKE_THRESHOLD} g) and the heading (the azimuth,
 * in radians) to the {@link SASMRAIDSensorController}. A sensor is registered only while one of the events it gives is
 * tracked.
 */
public class SASAccelerationListener implements SensorEventListener {

    // Acceleration, in g, above which the device is shaken
    private static final float SHAKE_THRESHOLD = 2.5f;

    // Minimum time (ms) between two shakes
    private static final long SHAKE_INTERVAL = 500;

    private final SensorManager sensorManager;
    private final SASMRAIDSensorController sensorController;

    // Events tracked
    private boolean trackingTilt = false;
    private boolean trackingShake = false;
    private boolean trackingHeading = false;

    // Last sensor values, for the heading
    private float[] lastAcceleration;
    private float[] lastMagneticField;
    private float heading = 0;

    // Time of the last shake reported
    private long lastShakeTime = 0;

    /**
     * @param context          the Android context
     * @param sensorController the controller to report to
     */
    public SASAccelerationListener(Context context, SASMRAIDSensorController sensorController) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorController = sensorController;
    }

    public void startTrackingTilt() {
        trackingTilt = true;
        updateRegistrations();
    }

    public void stopTrackingTilt() {
        trackingTilt = false;
        updateRegistrations();
    }

    public void startTrackingShake() {
        trackingShake = true;
        updateRegistrations();
    }

    public void stopTrackingShake() {
        trackingShake = false;
        updateRegistrations();
    }

    public void startTrackingHeading() {
        trackingHeading = true;
        updateRegistrations();
    }

    public void stopTrackingHeading() {
        trackingHeading = false;
        updateRegistrations();
    }

    /**
     * Stops listening to every sensor.
     */
    public void stopAllListeners() {
        trackingTilt = false;
        trackingShake = false;
        trackingHeading = false;
        updateRegistrations();
    }

    /**
     * @return the last heading (azimuth) known, in radians
     */
    public float getHeading() {
        return heading;
    }

    /**
     * Registers the accelerometer while any event is tracked, and the magnetic field sensor while the heading is.
     */
    private void updateRegistrations() {
        // getSystemService can return null when the device has no sensor service; every start and
        // stop call is then a no-op.
        if (sensorManager == null) {
            return;
        }
        // Drop every registration first, then add back only what the tracked events need, so a
        // stop never leaves a sensor on and a start never registers one twice.
        sensorManager.unregisterListener(this);
        if (trackingTilt || trackingShake || trackingHeading) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        if (trackingHeading) {
            Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticField != null) {
                sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the system can reuse the event's array for later events, and the
            // heading reads it after this call returns.
            lastAcceleration = values.clone();
            if (trackingTilt) {
                sensorController.onTilt(values[0], values[1], values[2]);
            }
            if (trackingShake) {
                // Magnitude of the acceleration in g. At rest it is about 1 (9.81 / 9.81), so with
                // the 2.5 threshold a shake needs more than about 24.5 m/s².
                double gForce = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]) / SensorManager.GRAVITY_EARTH;
                long now = System.currentTimeMillis();
                // Readings within 500 ms of the last reported shake are dropped, so one movement
                // spanning several readings reports one shake.
                if (gForce > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL) {
                    lastShakeTime = now;
                    sensorController.onShake();
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lastMagneticField = values.clone();
        }

        // Runs on events of either sensor, but only once both sensors have sent a reading.
        if (trackingHeading && lastAcceleration != null && lastMagneticField != null) {
            float[] rotation = new float[9];
            // getRotationMatrix returns false when the readings give no usable rotation, e.g. in
            // free fall; the last heading is then kept.
            if (SensorManager.getRotationMatrix(rotation, null, lastAcceleration, lastMagneticField)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                // The azimuth, in radians from -π to π.
                heading = orientation[0];
                sensorController.onHeadingChange(heading);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
