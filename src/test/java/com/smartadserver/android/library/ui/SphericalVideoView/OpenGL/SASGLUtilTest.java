package com.smartadserver.android.library.ui.SphericalVideoView.OpenGL;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The check telling that the sensors gave a usable rotation matrix.
 */
public class SASGLUtilTest {

    @Test
    public void onlyFiniteRotationMatricesAreValid() {
        float[] matrix = new float[16];
        assertFalse(SASGLUtil.isValidSensorMatrix4(matrix));
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1;
        assertTrue(SASGLUtil.isValidSensorMatrix4(matrix));
        matrix[12] = Float.NaN;
        assertFalse(SASGLUtil.isValidSensorMatrix4(matrix));
    }
}
