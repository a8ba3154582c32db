package com.smartadserver.android.library.controller.mraid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASPlayerActivity;
import com.smartadserver.android.library.util.logging.SASLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID controller of a {@link SASAdView}: exposed to the creative's javascript as {@link #MRAID_CONTROLLER_JS_NAME}
 * (the MRAID bridge loaded from {@link com.smartadserver.android.library.util.SASConstants#MRAID_BRIDGE_URL} calls it
 * for window.mraid), it holds the MRAID state, viewability and expand/resize/orientation properties, performs the creative's
 * requests (expand, resize, close, open, play a video, messages) on its ad view, and tells the creative (mraid.fire* functions of
 * the bridge) and the ad view's {@link SASAdView.OnStateChangeListener}s of each state change.
 */
public class SASMRAIDController {

    /**
     * Name under which this object is exposed to javascript in the web view.
     */
    public static final String MRAID_CONTROLLER_JS_NAME = "mraidcontroller";

    private static final String TAG = SASMRAIDController.class.getSimpleName();

    private final SASAdView adView;

    // MRAID state, one of the SASMRAIDState values
    private String state = SASMRAIDState.LOADING;

    // Whether the ad is viewable
    private boolean viewable = false;

    private final SASMRAIDExpandProperties expandProperties = new SASMRAIDExpandProperties();
    private final SASMRAIDResizeProperties resizeProperties = new SASMRAIDResizeProperties();
    private final SASMRAIDOrientationProperties orientationProperties = new SASMRAIDOrientationProperties();

    private final SASRemoteLoggerManager remoteLoggerManager = new SASRemoteLoggerManager();

    /**
     * @param adView the ad view controlled
     */
    public SASMRAIDController(@NonNull SASAdView adView) {
        this.adView = adView;
    }

    //region State

    @JavascriptInterface
    public synchronized String getState() {
        return state;
    }

    /**
     * Sets the MRAID state: tells the creative and, for a change to expanded, default (from expanded or resized: a
     * collapse), hidden (closed) or resized, the ad view's state change listeners. The loading state, set when the
     * ad view is reset, tells nobody.
     *
     * @param newState one of the {@link SASMRAIDState} values
     */
    public void setState(@NonNull String newState) {
        String previousState;
        // The lock covers only the swap. The javascript and listener calls below run outside it,
        // so a listener or the creative calling back into this controller never waits on it.
        synchronized (this) {
            previousState = state;
            state = newState;
        }
        // A repeated state is ignored, except resized: each new resize of a resized ad must notify
        // again.
        if (newState.equals(previousState) && !SASMRAIDState.RESIZED.equals(newState)) {
            return;
        }
        // This is reached only when the state changed, or on a repeated resize.
        SASLog.getSharedInstance().logDebug(TAG, "MRAID state: " + previousState + " -> " + newState);

        int eventType = -1;
        switch (newState) {
            case SASMRAIDState.EXPANDED:
                eventType = SASAdView.StateChangeEvent.EXPANDED;
                break;
            case SASMRAIDState.DEFAULT:
                // Default reached from loading or hidden gives no listener event, only the
                // javascript one.
                if (SASMRAIDState.EXPANDED.equals(previousState) || SASMRAIDState.RESIZED.equals(previousState)) {
                    eventType = SASAdView.StateChangeEvent.COLLAPSED;
                }
                break;
            case SASMRAIDState.HIDDEN:
                eventType = SASAdView.StateChangeEvent.CLOSED;
                break;
            case SASMRAIDState.RESIZED:
                eventType = SASAdView.StateChangeEvent.RESIZED;
                break;
        }

        // Loading tells nobody. The first state after loading fires the ready event instead of a
        // state change, so loading to default calls mraid.fireReadyEvent().
        if (!SASMRAIDState.LOADING.equals(newState)) {
            adView.executeJavascriptOnMainWebView(SASMRAIDState.LOADING.equals(previousState)
                    ? "mraid.fireReadyEvent()" : "mraid.fireStateChangeEvent(\"" + newState + "\")");
        }
        // -1 means no listener event: loading, default not coming from expanded or resized, or an
        // unknown state.
        if (eventType != -1) {
            adView.fireStateChangeEvent(eventType);
        }
    }

    @JavascriptInterface
    public String getPlacementType() {
        // A full screen expand is reported to the creative as an interstitial.
        return adView.isFullScreenExpand() ? "interstitial" : "inline";
    }

    @JavascriptInterface
    public synchronized boolean isViewable() {
        return viewable;
    }

    /**
     * Sets whether the ad is viewable, and tells the creative when this changes.
     */
    public void setViewable(boolean isViewable) {
        synchronized (this) {
            // Comparing and setting under the lock makes two callers with the same value fire only
            // one event.
            if (viewable == isViewable) {
                return;
            }
            viewable = isViewable;
        }
        // This runs outside the lock, like the calls in setState.
        adView.executeJavascriptOnMainWebView("mraid.fireViewableChangeEvent(" + isViewable + ")");
    }

    //endregion

    //region Properties

    @JavascriptInterface
    public String getExpandProperties() {
        return expandProperties.toJSONString();
    }

    @JavascriptInterface
    public void setExpandProperties(String properties) {
        try {
            expandProperties.updateFromJSON(properties);
        } catch (JSONException e) {
            // Invalid JSON is reported to the creative as an MRAID error event rather than thrown.
            fireError("Invalid expand properties: " + properties, "setExpandProperties");
        }
    }

    /**
     * Sets whether the creative shows its own close button when expanded.
     */
    public void setExpandUseCustomCloseProperty(boolean useCustomClose) {
        expandProperties.useCustomClose = useCustomClose;
    }

    /**
     * @return whether the creative shows its own close button when expanded
     */
    public boolean isExpandUseCustomClose() {
        return expandProperties.useCustomClose;
    }

    @JavascriptInterface
    public String getResizeProperties() {
        return resizeProperties.toJSONString();
    }

    @JavascriptInterface
    public void setResizeProperties(String properties) {
        try {
            resizeProperties.updateFromJSON(properties);
        } catch (JSONException e) {
            fireError("Invalid resize properties: " + properties, "setResizeProperties");
        }
    }

    @JavascriptInterface
    public String getOrientationProperties() {
        return orientationProperties.toJSONString();
    }

    /**
     * Sets the orientation properties; an expanded ad's activity takes them at once.
     */
    @JavascriptInterface
    public void setOrientationProperties(String properties) {
        try {
            orientationProperties.updateFromJSON(properties);
        } catch (JSONException e) {
            fireError("Invalid orientation properties: " + properties, "setOrientationProperties");
            // Invalid properties never relock the orientation.
            return;
        }
        // Only an expanded ad's activity takes the orientation now. In other states the properties
        // wait for the next expand.
        if (SASMRAIDState.EXPANDED.equals(getState())) {
            // Javascript interface methods are called by the web view on a background thread,
            // while lockOrientation acts on views, hence the UI thread.
            adView.executeOnUIThread(new Runnable() {
                @Override
                public void run() {
                    adView.lockOrientation();
                }
            });
        }
    }

    /**
     * @param freeOrientation the requested orientation of the activity before the ad expanded
     * @return the requested orientation (an {@link ActivityInfo} SCREEN_ORIENTATION_ value) of the activity showing
     * the expanded ad: the forced one, else the current one locked when the orientation may not change
     */
    public int getExpandedOrientation(int freeOrientation) {
        // A forced orientation wins over allowOrientationChange.
        if (SASMRAIDOrientationProperties.PORTRAIT.equals(orientationProperties.forceOrientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (SASMRAIDOrientationProperties.LANDSCAPE.equals(orientationProperties.forceOrientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        // With no forced orientation and allowOrientationChange false, the orientation is locked.
        return orientationProperties.allowOrientationChange ? freeOrientation : ActivityInfo.SCREEN_ORIENTATION_LOCKED;
    }

    //endregion

    //region Creative requests

    /**
     * Expands the ad to the size of its expand properties (the whole expand parent view by default).
     */
    public void expand() {
        // A null URL keeps the creative in the expanded ad.
        expand(null);
    }

    /**
     * Expands the ad; with a URL, the expanded ad shows that page (two-part expand).
     *
     * @param url the page to show expanded, null to keep the creative
     */
    @JavascriptInterface
    public void expand(@Nullable final String url) {
        logFeature("expand");
        final String currentState = getState();
        // Expanding is allowed only from default or resized. Loading, expanded and hidden get an
        // error event instead.
        if (!SASMRAIDState.DEFAULT.equals(currentState) && !SASMRAIDState.RESIZED.equals(currentState)) {
            fireError("The ad can not be expanded in the " + currentState + " state", "expand");
            return;
        }
        // View work must run on the UI thread, and this method is called on the web view's
        // javascript thread.
        adView.executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                // This is checked on the UI thread. The creative gets an error and the state stays
                // unchanged.
                if (adView.getExpandParentView() == null) {
                    fireError("The ad has no view to expand into", "expand");
                    return;
                }
                // A size of 0 or less fills the parent. Example: 320 dp at density 2 gives 640 px.
                int width = expandProperties.width > 0 ? toPixels(expandProperties.width) : ViewGroup.LayoutParams.MATCH_PARENT;
                int height = expandProperties.height > 0 ? toPixels(expandProperties.height) : ViewGroup.LayoutParams.MATCH_PARENT;
                // An empty URL is treated like no URL, so the creative is kept.
                adView.expand(url != null && !url.isEmpty() ? url : null, width, height, true);
                // The state is set after the view expanded, so listeners and the creative see the
                // expanded ad.
                setState(SASMRAIDState.EXPANDED);
            }
        });
    }

    /**
     * Resizes the ad to its resize properties, from its default position.
     */
    @JavascriptInterface
    public void resize() {
        logFeature("resize");
        final String currentState = getState();
        // && binds tighter than ||, so the error also fires in default or resized when a size is
        // negative, meaning not yet set. A size of 0 passes.
        if (!SASMRAIDState.DEFAULT.equals(currentState) && !SASMRAIDState.RESIZED.equals(currentState)
                || resizeProperties.width < 0 || resizeProperties.height < 0) {
            fireError("The ad can not be resized in the " + currentState + " state, or before its resize properties are set", "resize");
            return;
        }
        adView.executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout parent = adView.getExpandParentView();
                if (parent == null) {
                    fireError("The ad has no view to resize into", "resize");
                    return;
                }
                // The resized ad keeps its on-screen position relative to the parent, shifted by
                // the offsets.
                int[] adLocation = new int[2];
                int[] parentLocation = new int[2];
                adView.getLocationOnScreen(adLocation);
                parent.getLocationOnScreen(parentLocation);
                // Example: ad at y 400, parent at y 100, offsetY 10 dp at density 2 gives 300 + 20
                // = 320 px.
                adView.expand(null, toPixels(resizeProperties.width), toPixels(resizeProperties.height),
                        adLocation[0] - parentLocation[0] + toPixels(resizeProperties.offsetX),
                        adLocation[1] - parentLocation[1] + toPixels(resizeProperties.offsetY),
                        resizeProperties.allowOffscreen, true, false, null, false);
                // A repeated resize fires resized again, because setState does not ignore it.
                setState(SASMRAIDState.RESIZED);
            }
        });
    }

    /**
     * Collapses an expanded or resized ad, and closes an ad in its default state.
     */
    @JavascriptInterface
    public void close() {
        logFeature("close");
        String currentState = getState();
        // Loading and hidden do nothing here, and no error event is fired.
        if (SASMRAIDState.EXPANDED.equals(currentState) || SASMRAIDState.RESIZED.equals(currentState)) {
            adView.collapse();
        } else if (SASMRAIDState.DEFAULT.equals(currentState)) {
            adView.close();
        }
    }

    /**
     * Opens a page the user clicked to.
     */
    @JavascriptInterface
    public void open(String url) {
        logFeature("open");
        adView.open(url);
    }

    /**
     * Plays a video full screen in the library's player ({@link SASPlayerActivity}), with its controls and a close
     * button.
     *
     * @param url the video
     */
    @JavascriptInterface
    public void playVideo(String url) {
        logFeature("playVideo");
        // The video is configured with the full display size in pixels.
        DisplayMetrics metrics = adView.getResources().getDisplayMetrics();
        SASMRAIDVideoConfig videoConfig = new SASMRAIDVideoConfig(url, metrics.widthPixels, metrics.heightPixels, false, true, false, true,
                SASMRAIDVideoConfig.START_STYLE_FULLSCREEN, SASMRAIDVideoConfig.STOP_STYLE_EXIT);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity when the ad view's context is not
        // an activity.
        adView.getContext().startActivity(new Intent(adView.getContext(), SASPlayerActivity.class)
                .putExtra(SASPlayerActivity.INTENT_EXTRA_VIDEO_CONFIG, videoConfig)
                .putExtra(SASPlayerActivity.INTENT_EXTRA_IS_CLOSE_BUTTON_VISIBLE, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Passes a message of the creative to the ad view's message handler.
     */
    @JavascriptInterface
    public void sendMessage(String message) {
        SASAdView.MessageHandler messageHandler = adView.getMessageHandler();
        // Without a handler, the message is dropped.
        if (messageHandler != null) {
            messageHandler.handleMessage(message);
        }
    }

    //endregion

    private void fireError(String message, String action) {
        SASLog.getSharedInstance().logWarning("MRAID error on " + action + ": " + message);
        // JSONObject.quote escapes quotes and backslashes, so text coming from the creative forms
        // valid javascript string literals.
        adView.executeJavascriptOnMainWebView("mraid.fireErrorEvent(" + JSONObject.quote(message) + "," + JSONObject.quote(action) + ")");
    }

    private void logFeature(String feature) {
        remoteLoggerManager.logMRAIDFeatureUsed(feature, null, adView.getExpectedFormatType(), adView.getCurrentAdElement());
    }

    private int toPixels(int dp) {
        // This rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 + 0.5, truncated to
        // 17. Negative offsets truncate toward zero, so -11 dp gives -16.
        return (int) (dp * adView.getResources().getDisplayMetrics().density + 0.5f);
    }
}
