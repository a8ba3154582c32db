package com.smartadserver.android.coresdk.components.openmeasurement;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;

import com.smartadserver.android.coresdk.components.remotelogger.SCSOpenMeasurementRemoteLogger;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerification;

import java.util.List;

/**
 * Singleton API for integrating Open Measurement SDK.
 * This class is the exposed interface. The implementation is located in the {@link SCSOpenMeasurementManagerImpl} class.
 */
public abstract class SCSOpenMeasurementManager {

    /**
     * Constant keys used as keys in {@link com.smartadserver.android.coresdk.vast.SCSVastDocument document's}
     * metadata array for vast Ad verification description and parameters.
     */
    public static final String OM_SDK_VERIFICATIONS_KEY = "omSDKAdVerifications";
    /**
     * These three keys name fields inside each entry stored under OM_SDK_VERIFICATIONS_KEY in the
     * document metadata.
     */
    public static final String OM_SDK_VENDOR_KEY = "vendor";
    public static final String OM_SDK_JS_RESOURCE_URL_KEY = "javascriptResourceUrl";
    /**
     * The value under this key is passed along with the vendor and script URL when building a
     * verification.
     */
    public static final String OM_SDK_VERIFICATION_PARAMETERS_KEY = "verificationParameters";

    /**
     * The shared instance.
     */
    private static SCSOpenMeasurementManager sharedInstance;

    /**
     * Access to the shared instance.
     *
     * @return the shared instance.
     */
    public synchronized static SCSOpenMeasurementManager getInstance() {
        // The method is synchronized, so only one instance is ever created and published. Once
        // set, sharedInstance is never replaced, so a failed load means the no-op fallback is used
        // for the rest of the process.
        if (sharedInstance == null) {
            // Try to load the SCSOpenMeasurementManagerImpl class dynamically with reflection
            try {
                // Reflection keeps this class free of a compile-time dependency on the
                // implementation. If that class or its OM SDK dependency is absent, Class.forName
                // or newInstance throws, and control falls to the no-op fallback below. The
                // implementation needs a public no-argument constructor for newInstance to work.
                sharedInstance = (SCSOpenMeasurementManager) Class.forName("com.smartadserver.android.coresdk.components.openmeasurement.SCSOpenMeasurementManagerImpl").newInstance();
            } catch (Exception e) {
                // Missing optional dependency.
                // For API rigor, we instantiate an anonymous subclass that does nothing at all.
                sharedInstance = new SCSOpenMeasurementManager() {

                    // In fallback mode initialization does nothing, so calling it is harmless when
                    // the OM dependency is absent.
                    @Override
                    public void initialize(@androidx.annotation.NonNull final Context context, @androidx.annotation.NonNull final String versionName) {
                        // nothing
                    }

                    // This is the non-deprecated overload. The fallback also ignores it, so
                    // partnerName has no effect without the OM implementation.
                    @Override
                    public void initialize(@androidx.annotation.NonNull final Context context, @androidx.annotation.NonNull final String versionName, @androidx.annotation.NonNull final String partnerName) {
                        // nothing
                    }

                    // Only the implementation loaded by reflection actually adds the OM script
                    // tags.
                    @Override
                    public String injectJavascriptTag(@NonNull String html) {
                        // The fallback returns the HTML unchanged, so callers can always use the
                        // return value in place of their input.
                        return html;
                    }

                    @Override
                    public AdViewSession startSession(@NonNull final View rootView, @Nullable final List<SCSVastAdVerification> adVerifications, final boolean isVideoAd, final boolean isImpressionPixelInAdMarkup, @androidx.annotation.NonNull final SCSOpenMeasurementRemoteLogger remoteLogger) {
                        // Without the OM implementation no session exists. Callers must handle a
                        // null result here even though the normal implementation would return a
                        // session.
                        return null;
                    }

                    @Override
                    public AdViewSession getSession(@NonNull final View rootView) {
                        // This matches startSession returning null, so no session is ever found
                        // for any view in fallback mode.
                        return null;
                    }
                };
            }
        }
        // This never returns null. Either the reflective implementation or the anonymous fallback
        // is always assigned before this point.
        return sharedInstance;
    }

    /**
     * Initiaize the Open Measurement SDK.<br/>
     * You should call it in the OnCreate() method of the Activity where the ads will be displayed or in the custom {@link android.app.Application} object of your app.
     * This method is deprecated, consider using {@link SCSOpenMeasurementManager#initialize(Context, String, String)} instead.
     */
    @Deprecated
    public abstract void initialize(@NonNull final Context context, @NonNull final String versionName);

    /**
     * Initiaize the Open Measurement SDK.<br/>
     * You should call it in the OnCreate() method of the Activity where the ads will be displayed or in the custom {@link android.app.Application} object of your app.
     */
    public abstract void initialize(@NonNull final Context context, @NonNull final String versionName, @NonNull final String partnerName);

    /**
     * Injects the Open Measurement javascript tags into the HTML provided.<br/>
     *
     * @param html the HTML
     * @return the HTML with OM tags.
     */
    public abstract String injectJavascriptTag(@NonNull String html);

    /**
     * Start a session for an ad displayed in the view hierarchy.<br/>
     *
     * @param rootView        the top view of the ad view hierarchy.
     * @param adVerifications a list of {@link SCSVastAdVerification}s to pass to the native OM SDK library. Can be null or empty if no verification is to be used.
     * @param isVideo         true if the ad session is intended for a video ad.
     * @param isImpressionPixelInAdMarkup true if the impression pixel has been loaded in the ad markup.
     */
    public abstract AdViewSession startSession(@NonNull final View rootView, @Nullable final List<SCSVastAdVerification> adVerifications, final boolean isVideo, final boolean isImpressionPixelInAdMarkup, @NonNull final SCSOpenMeasurementRemoteLogger remoteLogger);

    /**
     * Gets an {@link AdViewSession} for the given ad container view.
     * This method is useful when you need to access an already running session. For example, if you stored
     * the view (passed to startSession), what you can do with this method is perform actions on this view by passing the saved weak reference.
     *
     * @param rootView the container view to get the session for
     * @return the {@link AdViewSession} of the container view or null if there is not session active for this view.
     */
    @Nullable
    public abstract AdViewSession getSession(@NonNull final View rootView);

    /**
     * The class handling the Open Measurement calls for one session.
     */
    public interface AdViewSession {

        /**
         * Adds an obstruction to a running OM session.<br/>
         *
         * @param view         the obstructive view.
         * @param purpose      the obstruction purpose.
         */
        public abstract void addFriendlyObstruction(@NonNull final View view, @NonNull final FriendlyObstructionPurpose purpose);

        /**
         * Removes an obstruction to a running OM session.<br/>
         *
         * @param view the obstructive view.
         */
        public abstract void removeFriendlyObstruction(@NonNull final View view);

        /**
         * Ads is populated, signals load event to OM SDK.
         */
        public abstract void onAdLoaded();

        /**
         * Creative is fully rendered.
         */
        public abstract void onImpression();

        /**
         * Video Ad started.
         *
         * @param skipOffset    the skip offset of the video in seconds, negative if the video is not skippable.
         * @param isAutoPlaying a Boolean indicating if the video plays automatically.
         */
        public abstract void onVideoAdLoaded(final float skipOffset, final boolean isAutoPlaying);

        /**
         * Video Ad started, signals start event to OM SDK.
         *
         * @param duration the duration of the video.
         * @param volume   the volume of the video.
         */
        public abstract void onVideoStart(final float duration, final float volume);

        /**
         * Playback resumed.
         */
        public abstract void onVideoResumed();

        /**
         * Playback has reached the first quartile.
         */
        public abstract void onVideoFirstQuartile();

        /**
         * Playback has reached the second quartile.
         */
        public abstract void onVideoMidPoint();

        /**
         * Playback has reached the third quartile.
         */
        public abstract void onVideoThirdQuartile();

        /**
         * Video playback is complete and the creative is closed.
         */
        public abstract void onVideoComplete();

        /**
         * User skipped the video.
         */
        public abstract void onVideoSkipped();

        /**
         * Playback paused.
         */
        public abstract void onVideoPaused();

        /**
         * Fullscreen state changed.
         *
         * @param isFullscreen true if the video is now displayed fullscreen.
         */
        public abstract void onVideoFullScreen(final boolean isFullscreen);

        /**
         * Volume changed.
         *
         * @param volume the new volume of the video.
         */
        public abstract void onVolumeChange(final float volume);

        /**
         * User interacted.
         */
        public abstract void onVideoUserInteraction();

        /**
         * Stops a running OM session.<br/>
         */
        public abstract void stopSession();

        /**
         * Enum for the obstrcution purpose
         */
        enum FriendlyObstructionPurpose {

            /**
             * VIDEO_CONTROLS marks player controls drawn over the ad, so they can be declared as
             * expected obstructions.
             */
            VIDEO_CONTROLS,
            /**
             * CLOSE_AD marks a close button overlay.
             */
            CLOSE_AD,
            /**
             * NOT_VISIBLE marks views that overlap the ad but are not rendered visibly.
             */
            NOT_VISIBLE,
            /**
             * OTHER is for any obstruction that does not fit the purposes above.
             */
            OTHER;

        }


    }

}
