/*
 * Feeds shadow sensor events to SASImprovedOrientationSensorProvider and checks its rotation
 * matrix, its gravity Z value and how often its listener fires. Each test adds sensors to the
 * application's SensorManager before start(), and send() delivers events with timestamp 1 to every
 * registered listener. The first test uses the rotation vector sensor and then checks that stop()
 * cuts off updates. The second adds only the accelerometer and magnetic field sensors and checks
 * that an update needs both.
 */
package com.smartadserver.android.library.ui.SphericalVideoView.OrientationProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SASImprovedOrientationSensorProviderTest {

    private final SensorManager sensorManager =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final SASImprovedOrientationSensorProvider provider = new SASImprovedOrientationSensorProvider(sensorManager);
    /**
     * Counts listener calls; the lambdas increment slot 0.
     */
    private final int[] updates = new int[1];

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build());
    }

    @Test
    public void rotationVectorGivesTheMatrixAndGravityUntilStopped() {
        Sensor sensor = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        provider.setOrientationProviderListener(() -> updates[0]++);
        provider.start();

        // half a turn about X: the screen faces the ground
        send(sensor, 1, 0, 0, 0);
        // Values (1, 0, 0, 0) are x, y, z and cos(θ/2), so cos(θ/2) = 0 and θ = 180° about X. This
        // gives diagonal 1, -1, -1, and indices 0, 5 and 10 are that diagonal in a 4x4 row-major
        // matrix.
        float[] matrix = provider.getRotationMatrix().matrix;
        assertEquals(1, updates[0]);
        assertEquals(1, matrix[0], 1e-5);
        assertEquals(-1, matrix[5], 1e-5);
        assertEquals(-1, matrix[10], 1e-5);
        assertEquals(-SensorManager.GRAVITY_EARTH, provider.getCurrentGravityZ(), 1e-4);

        // After stop(), an identity-quaternion event must not reach the listener, so the count
        // stays at 1.
        provider.stop();
        send(sensor, 0, 0, 0, 1);
        assertEquals(1, updates[0]);
    }

    @Test
    public void withoutRotationVectorAccelerometerAndMagneticFieldAreUsed() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        provider.setOrientationProviderListener(() -> updates[0]++);
        provider.start();

        send(accelerometer, 0, 0, -SensorManager.GRAVITY_EARTH);
        // An accelerometer reading alone produces no update; the magnetic field reading completes
        // the pair and triggers exactly one.
        assertEquals(0, updates[0]);
        send(magneticField, 0, 20, -40);
        assertEquals(1, updates[0]);
        assertEquals(-SensorManager.GRAVITY_EARTH, provider.getCurrentGravityZ(), 1e-4);
    }
}
