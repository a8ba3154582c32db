package com.smartadserver.android.library.ui.SphericalVideoView;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.View;

import com.smartadserver.android.library.ui.SASVideo360ResetButton;
import com.smartadserver.android.library.ui.SphericalVideoView.OpenGL.SASGLProgram;
import com.smartadserver.android.library.ui.SphericalVideoView.OpenGL.SASGLSphere;
import com.smartadserver.android.library.ui.SphericalVideoView.OpenGL.SASGLSphereShaders;
import com.smartadserver.android.library.ui.SphericalVideoView.OpenGL.SASGLUtil;
import com.smartadserver.android.library.util.SASUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer to render a Sphere to host video content.
 * The {@link #surface()} method can be used to get a surface to pass to a MediaPlayer to render the video in the sphere
 */
class SASSphericalVideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {


    private static final float CAMERA_FOV = 70.0f;
    private static final float CAMERA_RENDER_DISTANCE_MIN = 100.0f;
    private static final float CAMERA_PAN_FRICTION = 0.1f;

    private static int SPHERE_NB_SLICES = 180;
    private static float SPHERE_RADIUS = 500.0f; //depth of the sphere

    /**
     * Far clip plane is the sphere radius plus 200 (500 + 200 = 700), so the camera at the centre
     * keeps the whole sphere inside the frustum.
     */
    private static final float CAMERA_RENDER_DISTANCE_MAX = SPHERE_RADIUS + 200.0f;

    /**
     * Keeps the camera latitude at least this many degrees inside the limits computed in
     * updateCamera().
     */
    private static float ANGLE_LOCK_MARGIN = 15.0f;

    private final float[] mMVMatrix = new float[16];
    private final float[] mMVPMatrix = new float[16];
    private final float[] mSTMatrix = new float[16];
    private final float[] mModelMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    private float[] mCameraInitialMatrix = new float[16];
    private float[] mCameraPitchMatrix = new float[16];
    private float[] mCameraYawMatrix = new float[16];
    private float[] mIntermediateMatrix = new float[16];

    private float[] mDeviceRotation = new float[16];

    private boolean updateSurface = false;

    private boolean panEnabled = true;
    private SurfaceTexture mSurfaceTexture;
    private SASGLProgram mProgram;

    private int maPositionHandle;
    private int maTextureCoordHandle;
    private int muMVPMatrixHandle;
    private int muTextureMatrixHandle;

    private int mTextureID;
    private SASVideo360ResetButton resetButton;
    private Surface mSurface;

    private float mCameraLongitude;
    private float mCameraLatitude;

    private float[] mDeviceYawPitchRoll = new float[4];

    private SASGLSphere mSphere;
    private boolean needLongitudeInit = false;
    float gravityZ;


    SASSphericalVideoRenderer() {
        super();
        mSphere = new SASGLSphere(SPHERE_NB_SLICES, 0.0f, 0.0f, 0.0f, SPHERE_RADIUS, 1);
        Matrix.setIdentityM(mSTMatrix, 0);

        Matrix.setIdentityM(mDeviceRotation, 0);

    }

    /**
     * Get the surface that can be used by a video to render an image in the sphere.
     *
     * @return the surface to render
     */
    Surface surface() {
        // Stays null until onSurfaceCreated() has run on the GL thread.
        return this.mSurface;
    }

    /**
     * Called from the OpenGL view when the rotation matrix from the orientation provider have been received or updated.
     *
     * @param deviceRotation       rotation matrix (4x4, defined in OpenGL) reflecting the current angle of the device.
     * @param changeInitialHeading if yes the initial device heading will also be updated.
     */
    void setDeviceRotation(float[] deviceRotation, boolean changeInitialHeading) {
        // Keeps the caller's array rather than a copy, so later writes to it by the caller change
        // the rotation used at the next frame.
        mDeviceRotation = deviceRotation;
        // Writes yaw, pitch and roll in radians into indices 0 to 2; only the pitch at index 1 is
        // read, by getDevicePitch().
        android.hardware.SensorManager.getOrientation(mDeviceRotation, mDeviceYawPitchRoll);
        // The heading re-initialisation is requested once and stays pending until updateCamera()
        // consumes it.
        if (!needLongitudeInit && changeInitialHeading) {
            needLongitudeInit = true;
        }

    }

    /**
     * Enable or disable the panning (manipulation of the device or view by user's touch).
     *
     * @param panEnabled yes if panning is enabled, no otherwise.
     */
    void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;

    }

    void setResetButton(SASVideo360ResetButton resetButton) {
        this.resetButton = resetButton;
        if(resetButton != null) {
            this.resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetRotation(false, true);
                }
            });
        }
    }

    /**
     * Reset the current rotation so that the camera is looking to the current heading of the device/view.
     *
     * @param keepLatitude true to keep the current latitude, false to also reset the latitude from the device pitch. See {@link #getViewYaw()} and {@link #getDevicePitch()}.
     * @param animate      true to animate the rotation reset, false otherwise.
     */
    void resetRotation(boolean keepLatitude, boolean animate) {

        float viewHeading = getViewYaw();
        float devicePitch = getDevicePitch();
        // Example: a device pitch of 90 resets the latitude to 0. The longitude is shifted by the
        // current view heading, so the camera faces the device heading.
        resetRotationWithCorrection(mCameraLongitude - viewHeading, keepLatitude? mCameraLatitude : -90.0f + devicePitch, animate);
    }


    private void resetRotationWithCorrection(float longitudeCorrection, float latitudeValue, boolean animate) {
        if (!animate) {
            mCameraLongitude = longitudeCorrection;
            mCameraLatitude = latitudeValue;
        } else {

            ValueAnimator longitudeAnimator = new ValueAnimator();
            longitudeAnimator.setObjectValues(mCameraLongitude, longitudeCorrection);

            longitudeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mCameraLongitude = (float) animation.getAnimatedValue();
                }
            });

            ValueAnimator latitudeAnimator = new ValueAnimator();
            latitudeAnimator.setObjectValues(mCameraLatitude, latitudeValue);

            latitudeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mCameraLatitude = (float) animation.getAnimatedValue();
                }
            });

            // Both animators run together and share the 300 ms duration.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            animatorSet.play(longitudeAnimator);
            animatorSet.play(latitudeAnimator);
            animatorSet.start();
        }
    }


//region ===== View events =====

    /**
     * Called by a gesture detector from the GLSurfaceView to indicate the view has been scrolled by X and Y pixels.
     *
     * @param distanceX number of horizontal pixels scrolled
     * @param distanceY number of vertical pixels scrolled
     */
    void onScroll(float distanceX, float distanceY) {


        if (panEnabled) {
            // Latitude is not wrapped here; updateCamera() clamps it on every frame. With friction
            // 0.1, a 50 px scroll turns the camera 5 degrees.
            mCameraLatitude += CAMERA_PAN_FRICTION * distanceY;
            // Java's % keeps the sign, so the longitude stays within (-360, 360).
            mCameraLongitude = (mCameraLongitude + CAMERA_PAN_FRICTION * distanceX) % 360;
        }
    }
//endregion

//region ===== OpenGL Renderer =====

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        configureShaderProgramAndAttributes();
        configureTexture();
        configureSurface();
        // Uses the same lock as onFrameAvailable() when clearing the frame flag.
        synchronized (this) {
            updateSurface = false;

        }
    }

    /**
     * Configure shader
     */
    private void configureShaderProgramAndAttributes() {
        // Initialize Shader program using predetermined vertex and fragment shader strings.
        mProgram = new SASGLProgram(SASGLSphereShaders.vertexShader(), SASGLSphereShaders.fragmentShader());
        // Link the shader program to the attributes.

        this.maPositionHandle = mProgram.getAttribLocation("aPosition");
        // These names must match the identifiers in the SASGLSphereShaders sources.
        this.muMVPMatrixHandle = mProgram.getUniformLocation("uMVPMatrix");
        this.muTextureMatrixHandle = mProgram.getUniformLocation("uTextureMatrix");
        this.maTextureCoordHandle = mProgram.getAttribLocation("aTextureCoord");

        // Initialize sphere model attributes and texture

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        GLES20.glEnableVertexAttribArray(this.maPositionHandle);
        SASGLUtil.checkGlError("glEnableVertexAttribArray");
        // The vertex buffer is interleaved: 3 position floats, then texture coordinates, with one
        // shared stride.
        GLES20.glVertexAttribPointer(this.maPositionHandle, 3, GLES20.GL_FLOAT, false, mSphere.getVerticesStride(), mSphere.getVertices());
        SASGLUtil.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(this.maTextureCoordHandle);
        SASGLUtil.checkGlError("glEnableVertexAttribArray");
        // Offsets by three elements on a duplicate, so the position of the shared buffer stays
        // unchanged.
        GLES20.glVertexAttribPointer(this.maTextureCoordHandle, 2, GLES20.GL_FLOAT, false, mSphere.getVerticesStride(), mSphere.getVertices().duplicate().position(3));
        SASGLUtil.checkGlError("glVertexAttribPointer");
    }

    private void configureTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        SASGLUtil.checkGlError("glGenTextures");

        this.mTextureID = textures[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        SASGLUtil.checkGlError("glActiveTexture");

        // SurfaceTexture content can only be sampled through the external OES target.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.mTextureID);
        SASGLUtil.checkGlError("glBindTexture mTextureID");
    }

    private void configureSurface() {

        // The texture was created on the GL thread, so updateTexImage() is called only from
        // onDrawFrame() on that thread.
        mSurfaceTexture = new SurfaceTexture(this.mTextureID);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);

    }

    @Override
    public void onDrawFrame(final GL10 glUnused) {
        // onFrameAvailable() can arrive on another thread, and it synchronizes on this same
        // object.
        synchronized (this) {
            if (updateSurface) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                Matrix.translateM(mSTMatrix, 0, 0, 1, 0);
                updateSurface = false;
            }

            updateCamera();
            updateProjection();
            clearBackground();
            updateResetButtonAngle();

            mProgram.use();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            SASGLUtil.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.mTextureID);
            SASGLUtil.checkGlError("glBindTexture");
            GLES20.glUniformMatrix4fv(this.muTextureMatrixHandle, 1, false, mSTMatrix, 0);
            SASGLUtil.checkGlError("glUniformMatrix4fv");
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            SASGLUtil.checkGlError("glUniformMatrix4fv");
            drawSphere();
            // Blocks until the GPU has finished this frame.
            GLES20.glFinish();
        }
    }

    private void updateCamera() {

        float devicePitch = getDevicePitch();

        // enforce angle limits
        float latitudeMin = -180.0f + ANGLE_LOCK_MARGIN + devicePitch;
        float latitudeMax = devicePitch - ANGLE_LOCK_MARGIN;
        mCameraLatitude = Math.max(Math.min(mCameraLatitude, latitudeMax), latitudeMin);

        // set up camera rotation matrices
        Matrix.setRotateM(mCameraInitialMatrix, 0, 0, 1, 0, 0);
        Matrix.setRotateM(mCameraPitchMatrix, 0, mCameraLatitude, 1, 0, 0);
        Matrix.setRotateM(mCameraYawMatrix, 0, mCameraLongitude, 0, 0, 1);

        // 1. rotate camera to match initial orientation of phone
        // 2. rotate camera to match user's yaw
        // 3. rotate camera to match user's pitch
        Matrix.multiplyMM(mIntermediateMatrix, 0, mDeviceRotation, 0, mCameraYawMatrix, 0);
        Matrix.multiplyMM(mViewMatrix, 0, mCameraPitchMatrix, 0, mIntermediateMatrix, 0);

        // Runs on the main looper after this frame's mViewMatrix is built, so getViewYaw() reads a
        // matrix that already includes the new device rotation.
        if (needLongitudeInit) {
            needLongitudeInit = false;
            SASUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    resetRotation(true, false);
                }
            });
        }

    }

    private void updateProjection() {
        // The model is the identity, so MVP = projection × view.
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.multiplyMM(mMVMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVMatrix, 0);

    }

    private void clearBackground() {

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    private float getViewYaw() {
        // The clamp keeps rounding from pushing the value outside [-1, 1], where asin would return
        // NaN.
        float result = (float) Math.toDegrees(Math.asin(Math.max(Math.min(mViewMatrix[4], 1.0), -1.0)));
        // asin only covers ±90. When element 6 is negative, the angle is mirrored to the other
        // half; for example, 30 becomes 150.
        if (mViewMatrix[6] < 0) {
            float offset = result > 0 ? 180 : -180;
            result = offset - result;
        }
        return result;
    }


    private float getDevicePitch() {
        // Before any sensor update the array holds zeros, so the pitch is 0.
        float pitch = -(float) Math.toDegrees(mDeviceYawPitchRoll[1]);
        if (Float.isNaN(pitch)) {
            // A NaN pitch falls back to 90.
            pitch = 90.0f;
        } else if (gravityZ < 0) {
            // When gravity Z is negative, the pitch is mirrored around 90; for example, 60 becomes
            // 120.
            pitch = 180f - pitch;

        }
        return pitch;
    }

    private void updateResetButtonAngle() {

        if (resetButton == null) {
            // no reset button!
            return;
        }
        float angle = getViewYaw();
        // Called on the GL thread for every frame, so the button follows the view heading.
        resetButton.setAngle(angle);

    }

    private void drawSphere() {

        // send the indices to draw the faces
        for (int i = 0; i < mSphere.getNumIndices().length; i++) {
            // GL_UNSIGNED_SHORT indices limit each chunk to vertex indices up to 65535, so the
            // sphere is drawn as several index buffers.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mSphere.getNumIndices()[i], GLES20.GL_UNSIGNED_SHORT,
                    mSphere.getIndices()[i]);
            SASGLUtil.checkGlError("glDrawElements");
        }


    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        Matrix.perspectiveM(mProjectionMatrix, 0, CAMERA_FOV, (float) width / (float) height, CAMERA_RENDER_DISTANCE_MIN, CAMERA_RENDER_DISTANCE_MAX);
    }


    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        // Only raises the flag; the texture itself is updated in onDrawFrame().
        updateSurface = true;
    }

//endregion

//region ===== Destruction =====

    public void destroy() {
    }
//endregion
}
