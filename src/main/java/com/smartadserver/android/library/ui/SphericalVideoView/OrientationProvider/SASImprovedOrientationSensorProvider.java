package com.smartadserver.android.library.ui.SphericalVideoView.OrientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Provides the device's orientation as a 4x4 rotation matrix (device to world coordinates, as
 * {@link SensorManager#getRotationMatrix} gives it) and the Z component of the gravity in device coordinates.
 *
 * The rotation vector sensor is used; a device without it uses the game rotation vector sensor, else the
 * accelerometer with the magnetic field sensor.
 */
public class SASImprovedOrientationSensorProvider implements SensorEventListener {

    /**
     * A 4x4 matrix, stored in its public array.
     */
    public static class Matrix4 {
        /** The 16 values of the matrix. */
        public final float[] matrix = new float[16];
    }

    private final SensorManager mSensorManager;

    /**
     * Returned by getRotationMatrix() and rewritten in place on each sensor event, so callers read
     * live values rather than a snapshot. It starts as the identity.
     */
    private final Matrix4 mRotationMatrix = new Matrix4();

    /**
     * Until the first update, the device is taken as lying screen up.
     */
    private float mCurrentGravityZ = SensorManager.GRAVITY_EARTH;

    private SASOrientationProviderListener mListener;

    /** Last accelerometer and magnetic field values, when these sensors are used. */
    private float[] mGravity;
    /**
     * Each stays null until its sensor sends a first event. The matrix is only computed once both
     * are set.
     */
    private float[] mGeomagnetic;

    /**
     * Instantiates a new orientation provider.
     *
     * @param sensorManager the sensor manager to listen to
     */
    public SASImprovedOrientationSensorProvider(SensorManager sensorManager) {
        mSensorManager = sensorManager;
        Matrix.setIdentityM(mRotationMatrix.matrix, 0);
    }

    /**
     * @param listener the listener called on each update, or null for none
     */
    public void setOrientationProviderListener(SASOrientationProviderListener listener) {
        mListener = listener;
    }

    /**
     * @return the current rotation matrix
     */
    public Matrix4 getRotationMatrix() {
        return mRotationMatrix;
    }

    /**
     * @return the current Z component of the gravity in device coordinates (positive when the screen faces up)
     */
    public float getCurrentGravityZ() {
        return mCurrentGravityZ;
    }

    /**
     * Starts listening to the sensors.
     */
    public void start() {
        // Only one source is registered: the rotation vector, else the game rotation vector, else
        // the accelerometer and magnetic field pair. With none available, nothing is registered,
        // and the identity matrix and full gravity stay.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) {
            sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        }
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            return;
        }
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null && magneticField != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Stops listening to the sensors.
     */
    public void stop() {
        // Unregisters from every sensor this listener was registered to, whichever source start()
        // picked.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(mRotationMatrix.matrix, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // Copied because the sensor framework may reuse the event's array for later
                // events.
                mGravity = event.values.clone();
                // While the rotation cannot be computed, the gravity is left as it is and the
                // listener is not called.
                if (!updateFromGravityAndGeomagnetic()) {
                    return;
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mGeomagnetic = event.values.clone();
                if (!updateFromGravityAndGeomagnetic()) {
                    return;
                }
                break;
            // Events from other sensor types change nothing and notify nobody.
            default:
                return;
        }
        // the third row of the matrix is the world's up axis in device coordinates
        mCurrentGravityZ = SensorManager.GRAVITY_EARTH * mRotationMatrix.matrix[10];
        // Runs after both the matrix and the gravity are set. With the screen up, matrix[10] is 1
        // and the gravity is 9.81; with the screen down, it is -9.81.
        if (mListener != null) {
            mListener.onOrientationUpdated();
        }
    }

    /**
     * @return true if the rotation matrix could be updated from the last accelerometer and magnetic field values
     */
    private boolean updateFromGravityAndGeomagnetic() {
        // The 16-float array makes getRotationMatrix write the 4x4 form. The inclination matrix is
        // not needed, hence the null.
        return mGravity != null && mGeomagnetic != null
                && SensorManager.getRotationMatrix(mRotationMatrix.matrix, null, mGravity, mGeomagnetic);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
