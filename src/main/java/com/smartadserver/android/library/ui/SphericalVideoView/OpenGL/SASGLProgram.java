package com.smartadserver.android.library.ui.SphericalVideoView.OpenGL;

import android.opengl.GLES20;
import android.util.Log;

/**
 * An OpenGL ES 2 program linked from a vertex and a fragment shader source.
 * Must be created and used on the OpenGL thread.
 */
public class SASGLProgram {

    private static final String TAG = "SASGLProgram";

    /**
     * Handle from glCreateProgram. As with every OpenGL name, it only has meaning in the context
     * that was current when the constructor ran.
     */
    private final int mProgram;

    /**
     * Compiles both shaders and links them into a program.
     *
     * @param vertexSource the source of the vertex shader
     * @param fragmentSource the source of the fragment shader
     */
    public SASGLProgram(String vertexSource, String fragmentSource) {
        // A shader that fails to compile is still attached, and a failed link is only logged.
        // Construction never throws on bad sources, so the compile or link log is the only trace.
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        SASGLUtil.checkGlError("glAttachShader");
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        SASGLUtil.checkGlError("glAttachShader");
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(mProgram));
        }
    }

    /**
     * Returns the shader handle even when compilation failed, after writing its info log.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * @param name the name of an attribute in the shaders
     * @return the location of the attribute
     */
    public int getAttribLocation(String name) {
        // OpenGL returns -1 for a name that is not an active attribute, for example one the
        // compiler dropped as unused.
        int location = GLES20.glGetAttribLocation(mProgram, name);
        SASGLUtil.checkGlError("glGetAttribLocation " + name);
        return location;
    }

    /**
     * @param name the name of a uniform in the shaders
     * @return the location of the uniform
     */
    public int getUniformLocation(String name) {
        // OpenGL returns -1 for a name that is not an active uniform, and it ignores a uniform set
        // at -1.
        int location = GLES20.glGetUniformLocation(mProgram, name);
        SASGLUtil.checkGlError("glGetUniformLocation " + name);
        return location;
    }

    /**
     * Makes this program the one used by the next draws.
     */
    public void use() {
        GLES20.glUseProgram(mProgram);
        SASGLUtil.checkGlError("glUseProgram");
    }
}
