package com.smartadserver.android.library.ui.SphericalVideoView.OpenGL;

/**
 * Sources of the shaders drawing the video inside the sphere: the vertex shader places the sphere's vertices
 * (aPosition) with uMVPMatrix and transforms their texture coordinates (aTextureCoord) with uTextureMatrix;
 * the fragment shader samples the video frame from an external OES texture.
 */
public class SASGLSphereShaders {

    /**
     * aTextureCoord gets only two floats per vertex. OpenGL fills z with 0 and w with 1, so the
     * translation part of uTextureMatrix applies. The attributes and uniforms are looked up by
     * name, so a rename here must be matched where their locations are read.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTextureMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMVPMatrix * aPosition;\n"
                    + "  vTextureCoord = (uTextureMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    /**
     * The extension directive must come before any other statement, and samplerExternalOES needs
     * it.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    /**
     * @return the source of the vertex shader
     */
    public static String vertexShader() {
        return VERTEX_SHADER;
    }

    /**
     * @return the source of the fragment shader
     */
    public static String fragmentShader() {
        return FRAGMENT_SHADER;
    }
}
