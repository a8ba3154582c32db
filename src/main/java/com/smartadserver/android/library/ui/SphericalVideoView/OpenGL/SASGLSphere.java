package com.smartadserver.android.library.ui.SphericalVideoView.OpenGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A UV sphere seen from inside, to be textured with an equirectangular video frame.
 *
 * The sphere's axis is Z (the up axis of the device's sensors). Its vertices are interleaved in one buffer:
 * 3 position floats, then 2 texture coordinates. The texture coordinates run from 0 to 1 horizontally and
 * from 0 (top pole) to -1 (bottom pole) vertically, as the renderer moves them by +1 vertically before applying
 * the video's texture matrix. The triangles are counter-clockwise as seen from the centre of the sphere.
 */
public class SASGLSphere {

    /** Floats per vertex: x, y, z, u, v. */
    private static final int FLOATS_PER_VERTEX = 5;

    /**
     * One buffer shared by every index buffer. The vertex at stack i and column j has number i *
     * columns + j.
     */
    private final FloatBuffer mVertices;
    private final ShortBuffer[] mIndices;
    private final int[] mNumIndices;

    /**
     * Builds the sphere.
     *
     * @param slices the number of slices around the axis (the sphere has half as many stacks from pole to pole)
     * @param x the x coordinate of the centre
     * @param y the y coordinate of the centre
     * @param z the z coordinate of the centre
     * @param radius the radius
     * @param numIndexBuffers the number of index buffers the stacks are split into
     */
    public SASGLSphere(int slices, float x, float y, float z, float radius, int numIndexBuffers) {
        // slices should be at least 2, or stacks is 0 and the angle and v computations divide zero
        // by zero. An odd count is rounded down: 9 slices give 4 stacks.
        int stacks = slices / 2;
        // The extra column repeats the first one at phi = 2π with u = 0. The seam then joins u = 1
        // to u = 0 without a triangle wrapping across the texture.
        int columns = slices + 1;

        // Example: 4 slices give 2 stacks and 5 columns, so 3 * 5 = 15 vertices, 75 floats and 300
        // bytes.
        mVertices = ByteBuffer.allocateDirect((stacks + 1) * columns * FLOATS_PER_VERTEX * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i <= stacks; i++) {
            // theta 0 is the top pole on +Z, and theta π is the bottom pole.
            double theta = Math.PI * i / stacks;
            for (int j = 0; j <= slices; j++) {
                double phi = 2 * Math.PI * j / slices;
                mVertices.put(x + (float) (radius * Math.sin(theta) * Math.cos(phi)));
                mVertices.put(y + (float) (radius * Math.sin(theta) * Math.sin(phi)));
                mVertices.put(z + (float) (radius * Math.cos(theta)));
                // seen from inside, the right of the image is where phi decreases
                mVertices.put(1.0f - (float) j / slices);
                mVertices.put(-(float) i / stacks);
            }
        }
        // Rewound after the puts so that OpenGL reads from the first vertex.
        mVertices.position(0);

        mIndices = new ShortBuffer[numIndexBuffers];
        mNumIndices = new int[numIndexBuffers];
        for (int b = 0; b < numIndexBuffers; b++) {
            // Integer division puts each stack in exactly one buffer. Example: 5 stacks in 2
            // buffers give stacks 0-1 and 2-4. With more buffers than stacks, some buffers hold 0
            // indices.
            int firstStack = stacks * b / numIndexBuffers;
            int endStack = stacks * (b + 1) / numIndexBuffers;
            // Each quad takes two triangles, so six indices. Example: 2 stacks of 4 slices make 48
            // indices.
            mNumIndices[b] = (endStack - firstStack) * slices * 6;
            ShortBuffer indices = ByteBuffer.allocateDirect(mNumIndices[b] * 2)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            for (int i = firstStack; i < endStack; i++) {
                for (int j = 0; j < slices; j++) {
                    // Each index is narrowed to 16 bits, so the vertex count (stacks + 1) *
                    // columns must fit in 16 bits.
                    short vertex = (short) (i * columns + j);
                    short nextSlice = (short) (vertex + 1);
                    short nextStack = (short) (vertex + columns);
                    short nextBoth = (short) (nextStack + 1);
                    indices.put(vertex).put(nextSlice).put(nextStack);
                    indices.put(nextStack).put(nextSlice).put(nextBoth);
                }
            }
            indices.position(0);
            mIndices[b] = indices;
        }
    }

    /**
     * @return the interleaved vertices (position, then texture coordinates)
     */
    public FloatBuffer getVertices() {
        // Returns the buffer itself, so its position is shared by every caller.
        return mVertices;
    }

    /**
     * @return the number of bytes from one vertex to the next in {@link #getVertices()}
     */
    public int getVerticesStride() {
        return FLOATS_PER_VERTEX * 4;
    }

    /**
     * @return the index buffers of the triangles
     */
    public ShortBuffer[] getIndices() {
        return mIndices;
    }

    /**
     * @return the number of indices in each buffer of {@link #getIndices()}
     */
    public int[] getNumIndices() {
        return mNumIndices;
    }
}
