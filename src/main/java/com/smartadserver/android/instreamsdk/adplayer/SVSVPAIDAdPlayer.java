package com.smartadserver.android.instreamsdk.adplayer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.R;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.util.SVSConstants;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ad player implementation that works with VPAID creative media.
 */
public class SVSVPAIDAdPlayer extends FrameLayout implements SVSAdPlayer {

    /** JS Bridge implementation to receive VPAID events from VPAID webview. */
    private class VPAIDJSBridge {

        /** Remember the quartiles fired to avoid firing them twice. */
        private final HashSet<SCSConstants.VideoEvent> quartilesFired = new HashSet<>();

        /**
         * Set by AdPaused and cleared by AdStarted. It decides whether AdPlaying counts as a
         * resume.
         */
        private boolean wasPaused = false;

        void dispatchVPAIDEvent(String eventName, String value) {
            SVSLog.getSharedInstance().logDebug(TAG, "native dispatchVPAIDEvent:" + eventName + " value:" + value);

            // Read once, so every event fired in this call refers to the same ad object. Events
            // arriving with no ad loaded are dropped.
            final SVSAdObject adObject = currentAdObject;
            if (adObject == null) {
                return;
            }

            SCSConstants.VideoEvent videoQuartileTrackingEvent = null;

            switch (eventName) {
                case "AdStarted":
                    videoQuartileTrackingEvent = SCSConstants.VideoEvent.START;
                    wasPaused = false;
                    setMonitorProgressEnabled(true);
                    break;

                case "AdDurationChange":
                    try {
                        // The value is in seconds: "12.5" becomes 12500 ms. Zero, negative or
                        // unparseable values keep the declared duration, but the flag below is
                        // still set.
                        int duration = (int) (1000 * Float.parseFloat(value));
                        if (duration > 0) {
                            // VPAID ad duration takes precedence over ad media declared value
                            adObject.getVideoMedia().setActualDuration(duration);
                            currentAdDuration = duration;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    durationChangedEventFired = true;
                    fireAdLoadingEventIfNecessary(eventName, adObject);
                    break;

                case "AdLoaded":
                    adLoaded = true;
                    adIsWaitingToStart = true;
                    fireAdLoadingEventIfNecessary(eventName, adObject);
                    setupVPAIDWebViewHeight();
                    break;

                case "AdUserClose":
                case "AdSkipped":
                    setMonitorProgressEnabled(false);
                    fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_SKIP, adObject, currentAdExpirationDate, getCurrentPosition()));

                    break;

                case "AdPlaying":
                    // Only an AdPlaying that follows AdPaused reports a resume. The first
                    // AdPlaying after AdStarted reports nothing.
                    if (wasPaused) {
                        if (videoTrackingEventListener != null) {
                            videoTrackingEventListener.onVideoTrackingEvent(SCSConstants.VideoEvent.RESUME);
                        }
                        fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_RESUMED, currentAdObject, currentAdExpirationDate, getCurrentPosition()));
                        setMonitorProgressEnabled(true);
                    }
                    break;

                case "AdClickThru":
                    fireAdPlaybackClickThroughEvent(null);
                    break;

                case "AdError":
                    if (adHasStarted) {
                        fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_COULD_NOT_COMPLETE, adObject, currentAdExpirationDate, getCurrentPosition()));
                    } else {
                        fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, adObject, currentAdExpirationDate, getCurrentPosition()));
                    }
                    break;

                case "AdVideoFirstQuartile":
                    videoQuartileTrackingEvent = SCSConstants.VideoEvent.FIRST_QUARTILE;
                    break;

                case "AdVideoMidpoint":
                    videoQuartileTrackingEvent = SCSConstants.VideoEvent.MIDPOINT;
                    break;

                case "AdVideoThirdQuartile":
                    videoQuartileTrackingEvent = SCSConstants.VideoEvent.THIRD_QUARTILE;
                    break;

                case "AdVideoComplete":
                    fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_COMPLETED, adObject, currentAdExpirationDate, getCurrentPosition()));
                    // Completion clears all load state and blanks the webview. The ad object and
                    // expiration date stay set.
                    reset(false);
                    break;

                case "AdPaused":
                    wasPaused = true;
                    if (videoTrackingEventListener != null) {
                        videoTrackingEventListener.onVideoTrackingEvent(SCSConstants.VideoEvent.PAUSE);
                    }
                    setMonitorProgressEnabled(false);
                    fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_PAUSED, currentAdObject, currentAdExpirationDate, getCurrentPosition()));
                    break;
            }

            // Each of START and the three quartiles is reported to the tracking listener at most
            // once per ad.
            if (videoQuartileTrackingEvent != null && !quartilesFired.contains(videoQuartileTrackingEvent)) {
                if (videoTrackingEventListener != null) {
                    videoTrackingEventListener.onVideoTrackingEvent(videoQuartileTrackingEvent);
                }
                quartilesFired.add(videoQuartileTrackingEvent);
            }
        }
    }


    /** Interval between two progress monitorings. */
    private static final int PROGRESS_MONITOR_TASK_PERIOD = 250;


    /** Log tag. */
    private static final String TAG = "SVSVPAIDAdPlayer";


    /** The event listeners that will receive playback related events. */
    private final Set<SVSAdPlaybackEvent.OnAdPlaybackEventListener> eventListeners = new HashSet<>();


    /** The current duration of the ad. */
    private long currentAdDuration = 0L;


    /** The timer used to schedule loading timeout. */
    private Timer loadingTimer = new Timer("Loading timer");

    /** A lock used to wait for ad to be loaded. */
    private final Object adLoadedLock = new Object();


    /** The timer used to run the progress monitor task. Allows to test if the ad freezes. */
    private Timer progressMonitorTimer = new Timer("Progress monitor timer");

    /** The progress monitor task instance. */
    private ProgressMonitorTask progressMonitorTask;

    /** Used to synchronize periodic task scheduling and canceling. */
    private final Object progressMonitorTaskLock = new Object();

    /** WebView hosting the VPAID creative. */
    private WebView vpaidWebView;


    /** The ad object currently played by the player. */
    private SVSAdObject currentAdObject = null;


    /** Expiration date of the current ad break. */
    private long currentAdExpirationDate = -1L;

    /** @see #setEnableAdBreakAutoplay(boolean) */
    private boolean enableAdBreakAutoplay = true;


    // state
    /** States whether the current ad has been loaded or not. */
    private boolean adLoaded = false;

    /** States whether the current ad is waiting to start or not. */
    private boolean adIsWaitingToStart = false;

    /** States whether the current ad has started or not. */
    private boolean adHasStarted = false;

    /** States whether the current ad is playing or not. */
    private boolean isPlaying = false;


    /**
     * Guards the loading event so it fires once per load. Cleared by reset.
     */
    private boolean adLoadedEventFired = false;

    /**
     * Set once AdDurationChange has arrived. It drops the AdLoaded delay from 500 ms to 0.
     */
    private boolean durationChangedEventFired = false;

    /**
     * Last position in ms that parsed. Returned when JavaScript can't answer in time. Reset to 0
     * by reset.
     */
    private long lastValidCurrentPosition = 0L;

    private VideoTrackingEventListener videoTrackingEventListener;



    // region constructors

    public SVSVPAIDAdPlayer(final Context context) {
        super(context);

        initialize(context);
    }

    public SVSVPAIDAdPlayer(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public SVSVPAIDAdPlayer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    /**
     * Initializes the player with context.
     */
    private void initialize(final Context context) {
        // Created on the main looper, so vpaidWebView stays null until this posted runnable has
        // run.
        SCSUtil.getMainLooperHandler().post(() -> {
            vpaidWebView = (WebView) LayoutInflater.from(context).inflate(R.layout.svs_vpaid_player_view, null);

            vpaidWebView.setBackgroundColor(Color.TRANSPARENT);

            final WebSettings webSettings = vpaidWebView.getSettings();

            // WebSettings
            webSettings.setJavaScriptEnabled(true);

            // set user gesture requirement to false: autoplay enabled
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setSupportMultipleWindows(true);

            vpaidWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            vpaidWebView.setVerticalScrollBarEnabled(false);
            vpaidWebView.setHorizontalScrollBarEnabled(false);
            vpaidWebView.setFocusable(false);
            vpaidWebView.setFocusableInTouchMode(false);

            addView(vpaidWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    // endregion

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Height is only reapplied once AdLoaded has been received.
        if (adLoaded) {
            setupVPAIDWebViewHeight();
        }
    }

    @Override
    public void setVideoTrackingEventListener(SVSAdPlayer.VideoTrackingEventListener iVideoTrackingEventListener) {
        this.videoTrackingEventListener = iVideoTrackingEventListener;
    }

    // region interface methods

    @Override
    public void loadAd(final SVSAdObject adObject, final long expirationDate) {
        SVSLog.getSharedInstance().logDebug(TAG, "load ad");
        reset(false);

        currentAdObject = adObject;
        currentAdExpirationDate = expirationDate;

        currentAdDuration = Math.max(adObject.getVideoMedia().getDeclaredDuration(), 0);
        final int delay = (int)(currentAdExpirationDate - System.currentTimeMillis());

        // && binds tighter than ||, so a null webview always fails the ad. An expired ad break
        // only fails it when autoplay is enabled.
        if (delay < 0 && enableAdBreakAutoplay || vpaidWebView == null) {
            // ad has expired or something went wrong with webview: try to get next ad
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, currentAdObject, currentAdExpirationDate, 0));
                }
            });
            return;
        }

        SCSUtil.getMainLooperHandler().post(() -> {
            // Locks on the player, as the teardown in reset does, so the webview cannot be removed
            // between the null check and its setup.
            synchronized (SVSVPAIDAdPlayer.this) {
                if (vpaidWebView == null) {
                    return;
                }

                vpaidWebView.setWebViewClient(new WebViewClient() {
                    // A new bridge comes with every loadAd, so the quartile set below only covers
                    // the current ad.
                    final VPAIDJSBridge vpaidjsBridge = new VPAIDJSBridge();

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        SVSLog.getSharedInstance().logDebug(TAG, "onPageFinished");

                        // Only the wrapper page triggers loadPlayer. The about:blank loads made by
                        // reset also reach onPageFinished and must not start a player.
                        if (SVSConstants.VPAID.WRAPPER_URL.containsUrl(url)) {
                            // options
                            String adParams = adObject.getVideoMedia().getAdParameters();
                            // Builds a JS object literal, for example {params:'a=1',
                            // url:'https\://x/y.js'}. Both values sit inside single quotes and are
                            // escaped for that.
                            StringBuilder options = new StringBuilder("{params:'");
                            options.append(escapeJavascriptStringContent(adParams));
                            options.append("', url:'");
                            options.append(escapeJavascriptStringContent(adObject.getVideoMedia().getUrl()));
                            options.append("'}");

                            // execute load instruction
                            String loadString = "loadPlayer(" + options + ");";
                            SCSUtil.executeJavascriptOnWebView(vpaidWebView, loadString, null);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        SVSLog.getSharedInstance().logDebug(TAG, "shouldOverrideUrlLoading " + url);
                        if (url != null && url.startsWith("sasvpaid")) {
                            // VPAID event
                            Uri uri = Uri.parse(url);
                            String event = uri.getHost();
                            String[] queryElements = uri.getQuery().split("code=");
                            String value = "";
                            if (queryElements.length > 1) {
                                value = queryElements[1];
                            }
                            vpaidjsBridge.dispatchVPAIDEvent(event, value);
                        } else {
                            // probably clickthrough url
                            SVSLog.getSharedInstance().logDebug(TAG, "shouldOverrideUrlLoading from VPAID WebView: " + url);
                            fireAdPlaybackClickThroughEvent(url);
                        }
                        // Returning true for every URL keeps the webview on the wrapper page.
                        // Non-event URLs are only handed to listeners as click-throughs.
                        return true;
                    }
                });

                vpaidWebView.loadUrl(SVSConstants.VPAID.WRAPPER_URL.getUrl());

                // make ad loading timed out if it's too long
                try {
                    loadingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The identity check keeps a timeout scheduled for an earlier ad from
                            // failing the ad loaded after it.
                            if (!adIsWaitingToStart && !adHasStarted && currentAdObject != null && currentAdObject == adObject) {
                                SCSUtil.getMainLooperHandler().post(() -> {
                                    fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, currentAdObject, currentAdExpirationDate, SVSAdPlaybackEvent.TIMEOUT_DEFAULT_PROGRESS));
                                    stop();
                                });
                            }
                        }
                    }, delay);
                } catch (Exception e) {
                    // Timer has been canceled.
                }
            }
        });

    }

    @Override
    public void startAd() {
        SVSLog.getSharedInstance().logDebug(TAG, "Start ad");
        // Only the first call starts the ad. Later plays go through play().
        if (!adHasStarted) {
            play();
        }
    }

    @Override
    public void play() {
        SVSLog.getSharedInstance().logDebug(TAG, "Play");
        SCSUtil.getMainLooperHandler().post(() -> {
            SCSUtil.executeJavascriptOnWebView(vpaidWebView, "instance.play();", null);
            isPlaying = true;
        });
        // adHasStarted and event 0 are set synchronously, while the play script itself is posted
        // to the main thread.
        if (!adHasStarted && currentAdObject != null) {
            adHasStarted = true;
            fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_STARTED, currentAdObject, currentAdExpirationDate, -1));
        }
    }

    @Override
    public void pause() {
        SVSLog.getSharedInstance().logDebug(TAG, "Pause");
        SCSUtil.getMainLooperHandler().post(() -> {
            SCSUtil.executeJavascriptOnWebView(vpaidWebView, "instance.pause();", null);
            isPlaying = false;
        });
    }

    @Override
    public void stop() {
        SVSLog.getSharedInstance().logDebug(TAG, "Stop");
        setMonitorProgressEnabled(false);
        // Order matters here. The pause script is posted before reset posts about:blank, so it
        // reaches the creative first.
        pause();
        reset(false);
    }

    @Override
    public void reset(final boolean cancelLoading) {
        SVSLog.getSharedInstance().logDebug(TAG, "Reset");
        setMonitorProgressEnabled(false);

        if (cancelLoading) {
            // Once canceled, the timer rejects new tasks, so after reset(true) progress monitoring
            // cannot be scheduled again.
            progressMonitorTimer.cancel();
        }

        isPlaying = false;
        adHasStarted = false;
        adIsWaitingToStart = false;
        adLoaded = false;
        adLoadedEventFired = false;
        durationChangedEventFired = false;

        // a cancelled timer takes no task: the next load gets a new one
        loadingTimer.cancel();
        loadingTimer = new Timer("Loading timer");
        lastValidCurrentPosition = 0L;

        SCSUtil.getMainLooperHandler().post(() -> {
            synchronized (SVSVPAIDAdPlayer.this) {
                if (vpaidWebView != null) {
                    // Loading about:blank unloads the creative. With cancelLoading the webview is
                    // also removed and released for good.
                    vpaidWebView.loadUrl("about:blank");
                    if (cancelLoading) {
                        removeView(vpaidWebView);
                        vpaidWebView = null;
                    }
                }
            }
        });
    }

    /**
     * Escapes a value so that it can be placed between single quotes in a JavaScript string literal.
     *
     * @param value The value to escape.
     * @return The escaped value.
     */
    private static String escapeJavascriptStringContent(String value) {
        // A null value yields an empty string, so the literal stays well formed.
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': builder.append("\\\\"); break;
                case '\'': builder.append("\\'"); break;
                case '"': builder.append("\\\""); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                // U+2028 and U+2029 end a line inside a JavaScript string literal, so they are
                // escaped like \n. For example, it's becomes it\'s.
                case '\u2028': builder.append("\\u2028"); break;
                case '\u2029': builder.append("\\u2029"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Setups the vpaid webview height depending on current height & width.
     */
    private void setupVPAIDWebViewHeight() {
        // Posted to the main thread. Skipped if the webview has been torn down.
        SCSUtil.getMainLooperHandler().post(() -> {
            if (vpaidWebView != null) {
                vpaidWebView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getOptimalHeight()));
            }
        });
    }

    /**
     * @return The optimal height using this width to keep a 16:9 ratio.
     */
    @SuppressWarnings("deprecation")
    private int getOptimalHeight() {
        WindowManager windowsManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowsManager.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getRealMetrics(outMetrics);

        // Based on the full display size, not this view's. A 1080x2340 display gives round(1080 /
        // 1.777…) = 608. A 2340x1080 display gives 1316, capped to 1080.
        int maxHeightFromWidth = (int) Math.round(outMetrics.widthPixels / (16.0 / 9.0));
        return Math.min(outMetrics.heightPixels, maxHeightFromWidth);
    }

    @Override
    public void setMuted(final boolean muted) {
        SVSLog.getSharedInstance().logDebug(TAG, "setMuted " + muted);
        SCSUtil.getMainLooperHandler().post(() -> {
            String muteJsString = muted ? "instance.mute();" : "instance.unmute();";
            SCSUtil.executeJavascriptOnWebView(vpaidWebView, muteJsString, null);
        });
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public long getCurrentPosition() {
        final long[] currentPosition = new long[] {lastValidCurrentPosition};
        SCSUtil.StringCallback positionCallback = new SCSUtil.StringCallback() {
            @Override
            public synchronized void javascriptExecuted(String result) {
                try {
                    // JavaScript reports seconds, so "1.25" becomes 1250 ms. A result that doesn't
                    // parse gives -1 and leaves lastValidCurrentPosition unchanged.
                    currentPosition[0] = (long)(Double.parseDouble(result) * 1000.0);
                    lastValidCurrentPosition = currentPosition[0];
                } catch (NumberFormatException e) {
                    currentPosition[0] = -1;
                }
                notify();
            }
        };
        // The lock on the callback is taken before the JavaScript is sent; because
        // javascriptExecuted is synchronized on the same object, its notify() cannot run before
        // wait() has started.
        synchronized (positionCallback) {
            WebView webView = vpaidWebView;
            if (webView != null) {
                SCSUtil.executeJavascriptOnWebView(webView, "instance.getCurrentTime();", positionCallback);
                // On the UI thread there is no wait, so the cached lastValidCurrentPosition is
                // returned. On other threads the wait is at most 300 ms, and the last valid
                // position is returned on timeout.
                if (!SCSUtil.isUIThread()) {
                    try {
                        positionCallback.wait(300);
                    } catch (InterruptedException e) {
                        // nop
                    }
                }
            }
        }

        return currentPosition[0];
    }

    @Override
    public long getTotalTime() {
        return currentAdDuration;
    }

    @Override
    public void addAdPlaybackEventListener(SVSAdPlaybackEvent.OnAdPlaybackEventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void removeAdPlaybackEventListener(SVSAdPlaybackEvent.OnAdPlaybackEventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public float getPlayerWidth() {
        return getWidth();
    }

    @Override
    public float getPlayerHeight() {
        return getHeight();
    }

    @Override
    public float getVolumeLevel() {
        // Always 1. Sound is only controlled through setMuted.
        return 1;
    }

    @Override
    public void setVolumeLevel(float volume) {
        // not supported
    }

    /**
     * Sets whether ad break autoplay is enabled.
     * When enabled, an ad whose ad break has already expired is reported as failed instead of being loaded.
     *
     * @param enableAdBreakAutoplay True to enable ad break autoplay, false otherwise.
     *                              The default value is true.
     */
    public void setEnableAdBreakAutoplay(boolean enableAdBreakAutoplay) {
        this.enableAdBreakAutoplay = enableAdBreakAutoplay;
    }

    /**
     * Calls every registered SVSAdPlaybackEventListener's onAdPlaybackEvent() method.
     *
     * @param event The event to pass to the listeners.
     */
    private void fireAdPlaybackEvent(final SVSAdPlaybackEvent event) {
        Runnable runnable = () -> {
            for (final SVSAdPlaybackEvent.OnAdPlaybackEventListener listener : eventListeners) {
                listener.onAdPlaybackEvent(event);
            }
        };

        // Listeners always receive playback events on the main thread: inline when already there,
        // posted otherwise.
        if (!SCSUtil.isUIThread()) {
            SCSUtil.getMainLooperHandler().post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Calls every registered SVSAdPlaybackEventListener's onAdPlaybackClickThroughEvent() method.
     *
     * @param clickThroughUrl The URL to give to registered listeners.
     */
    private void fireAdPlaybackClickThroughEvent(final String clickThroughUrl) {
        // Runs on the caller's thread, unlike fireAdPlaybackEvent.
        for (final SVSAdPlaybackEvent.OnAdPlaybackEventListener listener : eventListeners) {
            listener.onAdPlaybackClickThroughEvent(clickThroughUrl);
        }
    }

    /**
     * This method should be called when the player state or simulated player state has changed to loading mode,
     * for instance from VPAID AdLoaded or AdDurationChange events
     *
     * @param event  The event name
     * @param adObject The ad object being notified as loaded
     */
    private void fireAdLoadingEventIfNecessary(final String event, final SVSAdObject adObject) {
        Runnable runnable = () -> {
            synchronized (adLoadedLock) {
                // Checked under adLoadedLock so the loading event and the monitor start happen at
                // most once per load, whichever of the two paths runs first.
                if (!adLoadedEventFired) {
                    fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_READY_TO_START, adObject, currentAdExpirationDate, 0));

                    // flag the fact that we fired the loading event
                    adLoadedEventFired = true;

                    // start observing stalls
                    setMonitorProgressEnabled(true);
                }
            }
        };
        // On AdLoaded the loading event is held back 500 ms unless AdDurationChange already
        // arrived. That leaves time for the VPAID duration to be stored first. AdDurationChange
        // only triggers it early if the ad is already loaded.
        if (event.equals("AdLoaded")) {
            int delay = durationChangedEventFired ? 0 : 500;
            SCSUtil.getMainLooperHandler().postDelayed(runnable, delay);
        } else if (event.equals("AdDurationChange")) {
            if (adLoaded) {
                // the ad is already loaded: fire the loading event right away
                SCSUtil.getMainLooperHandler().post(runnable);
            }
        }
    }

    /**
     * Enables or disables the progress monitoring task.
     * The progress monitoring task runs a task that observes the position of the player at regular intervals, and if the player
     * does not seem to progress, it assumes the player is stalled/stuck and provides this information to the monitor.
     *
     * @param enable true to enable monitor progress, false to disable it.
     */
    private void setMonitorProgressEnabled(boolean enable) {
        // Enabling while a task exists, or disabling when none exists, does nothing. This keeps at
        // most one task scheduled.
        synchronized (progressMonitorTaskLock) {
            if (progressMonitorTask != null && !enable) {
                progressMonitorTask.cancel();
                progressMonitorTask = null;
            } else if (progressMonitorTask == null && enable) {
                progressMonitorTask = new ProgressMonitorTask();
                try {
                    progressMonitorTimer.scheduleAtFixedRate(progressMonitorTask, PROGRESS_MONITOR_TASK_PERIOD, PROGRESS_MONITOR_TASK_PERIOD);
                } catch (Exception e) {
                    // Timer has been canceled.
                }
            }
        }
    }

    /** Timer task that is run periodically to detect stalls. */
    private class ProgressMonitorTask extends TimerTask {
        long lastPosition = -1;
        long lastMovingTime = -1;
        boolean wasStalled = false;
        boolean isKO = false;
        boolean isCancelled = false;

        /**
         * The flag lets a run already in progress exit once it gets the lock, even after
         * super.cancel() has returned.
         */
        @Override
        public boolean cancel() {
            isCancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            // The position is read before taking progressMonitorTaskLock, because it can block up
            // to 300 ms and would otherwise hold up setMonitorProgressEnabled.
            long position = getCurrentPosition();
            synchronized (progressMonitorTaskLock) {
                if (isCancelled || currentAdObject == null) {
                    // this task has been canceled or ad object has been freed while this code was run
                    return;
                }

                // With a 250 ms period, about 12 ticks at the same position pass 3000 ms. That
                // fires event 5 once. After 30000 ms, event 2 fires once and the player is reset.
                if (position == lastPosition) {
                    long timeElapsedSinceLastMove = System.currentTimeMillis() - lastMovingTime;

                    if (timeElapsedSinceLastMove > 3000L) {
                        if (!wasStalled) {
                            fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_STALLED, currentAdObject, currentAdExpirationDate, position));
                            wasStalled = true;
                        }
                        if (timeElapsedSinceLastMove > 30000L && !isKO) {
                            isKO = true;
                            fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_COULD_NOT_COMPLETE, currentAdObject, currentAdExpirationDate, position));
                            reset(false);
                        }
                    }
                } else {
                    lastMovingTime = System.currentTimeMillis();
                    if (wasStalled) {
                        wasStalled = false;
                        fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_RESUMED, currentAdObject, currentAdExpirationDate, position));
                    }
                    fireAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_PROGRESS, currentAdObject, currentAdExpirationDate, position));
                }
                lastPosition = position;
            }
        }
    }


    // endregion


}
