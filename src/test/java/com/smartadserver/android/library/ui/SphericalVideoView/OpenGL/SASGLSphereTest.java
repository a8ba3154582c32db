package com.smartadserver.android.library.ui.SphericalVideoView.OpenGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Geometry of the sphere the renderer draws the 360° video in.
 */
public class SASGLSphereTest {

    @Test
    public void verticesLieOnTheSphereAndTrianglesFaceItsCentre() {
        float[] c = {1, 2, 3};
        SASGLSphere sphere = new SASGLSphere(12, c[0], c[1], c[2], 10, 2);
        FloatBuffer v = sphere.getVertices();
        int floats = sphere.getVerticesStride() / 4;
        int count = v.capacity() / floats;
        assertEquals(7 * 13, count);
        for (int i = 0; i < count; i++) {
            float dz = v.get(i * floats + 2) - c[2];
            assertEquals(10, dist(v, i * floats, c), 1e-3);
            float u = v.get(i * floats + 3);
            assertTrue(u >= 0 && u <= 1);
            // the renderer shifts texture coordinates by +1 vertically: top pole 0, bottom pole -1
            assertEquals(-Math.acos(dz / 10) / Math.PI, v.get(i * floats + 4), 1e-3);
        }

        int total = 0;
        for (int b = 0; b < sphere.getIndices().length; b++) {
            ShortBuffer indices = sphere.getIndices()[b];
            assertEquals(sphere.getNumIndices()[b], indices.remaining());
            total += indices.remaining();
            for (int t = 0; t < indices.remaining(); t += 3) {
                float[][] p = new float[3][];
                for (int k = 0; k < 3; k++) {
                    int index = indices.get(t + k) & 0xFFFF;
                    assertTrue(index < count);
                    p[k] = new float[]{v.get(index * floats), v.get(index * floats + 1), v.get(index * floats + 2)};
                }
                float[] e1 = {p[1][0] - p[0][0], p[1][1] - p[0][1], p[1][2] - p[0][2]};
                float[] e2 = {p[2][0] - p[0][0], p[2][1] - p[0][1], p[2][2] - p[0][2]};
                float[] n = {e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0]};
                float dot = n[0] * (p[0][0] - c[0]) + n[1] * (p[0][1] - c[1]) + n[2] * (p[0][2] - c[2]);
                // counter-clockwise seen from the centre (back faces are culled); pole triangles are empty
                assertTrue(dot < 0 || Math.abs(n[0]) + Math.abs(n[1]) + Math.abs(n[2]) < 1e-3);
            }
        }
        assertEquals(6 * 12 * 6, total);
    }

    private static float dist(FloatBuffer v, int offset, float[] c) {
        float dx = v.get(offset) - c[0], dy = v.get(offset + 1) - c[1], dz = v.get(offset + 2) - c[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
