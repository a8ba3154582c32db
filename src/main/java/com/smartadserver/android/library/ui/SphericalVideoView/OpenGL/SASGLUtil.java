package com.smartadserver.android.library.ui.SphericalVideoView.OpenGL;

import android.opengl.GLES20;
import android.util.Log;

/**
 * OpenGL utility methods of the spherical video view.
 */
public class SASGLUtil {

    private static final String TAG = "SASGLUtil";

    /**
     * Logs every pending OpenGL error.
     *
     * @param operation the name of the OpenGL operation that just ran
     */
    public static void checkGlError(String operation) {
        int error;
        // glGetError returns one flag per call and clears it. The loop therefore drains every
        // pending error, not only the first.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, operation + ": glError " + error);
        }
    }

    /**
     * Checks that a 4x4 matrix (16 floats) given by the sensors is usable as a rotation:
     * all its values are finite and its 3x3 upper left part has a determinant of 1.
     * A matrix still empty (all zeros) is not usable.
     *
     * @param matrix the matrix to check
     * @return true if the matrix is usable
     */
    public static boolean isValidSensorMatrix4(float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return false;
        }
        for (float value : matrix) {
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                return false;
            }
        }
        // This is the determinant of the 3x3 rotation part only; the translation entries are
        // ignored.
        float determinant = matrix[0] * (matrix[5] * matrix[10] - matrix[6] * matrix[9])
                - matrix[1] * (matrix[4] * matrix[10] - matrix[6] * matrix[8])
                + matrix[2] * (matrix[4] * matrix[9] - matrix[5] * matrix[8]);
        // With a tolerance of 0.1, the identity gives 1 and passes. An all-zero matrix gives 0 and
        // a mirrored one gives -1, and both are rejected.
        return Math.abs(determinant - 1.0f) < 0.1f;
    }
}
