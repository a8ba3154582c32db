package com.smartadserver.android.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smartadserver.android.coresdk.components.openmeasurement.SCSOpenMeasurementManager;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityManager;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityManagerListener;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.components.transparencyreport.SASTransparencyReportManager;
import com.smartadserver.android.library.controller.mraid.SASMRAIDController;
import com.smartadserver.android.library.controller.mraid.SASMRAIDSensorController;
import com.smartadserver.android.library.controller.mraid.SASMRAIDState;
import com.smartadserver.android.library.exception.SASAdDisplayException;
import com.smartadserver.android.library.exception.SASException;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.exception.SASPendingRequestException;
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse;
import com.smartadserver.android.library.json.SASAdElementJSONParser;
import com.smartadserver.android.library.mediation.SASMediationAdContent;
import com.smartadserver.android.library.mediation.SASMediationAdManager;
import com.smartadserver.android.library.mediation.SASMediationNativeAdContent;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASAdRequest;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASKeywordBiddingAdElement;
import com.smartadserver.android.library.model.SASMediationAdElement;
import com.smartadserver.android.library.model.SASNativeVideoAdElement;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.network.SASHttpAdElementProvider;
import com.smartadserver.android.library.thirdpartybidding.SASBannerBidderAdapter;
import com.smartadserver.android.library.thirdpartybidding.SASBannerBidderAdapterListener;
import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter;
import com.smartadserver.android.library.thirdpartybidding.SASInterstitialBidderAdapter;
import com.smartadserver.android.library.thirdpartybidding.SASInterstitialBidderAdapterListener;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.SASConstants;
import com.smartadserver.android.library.util.SASUtil;
import com.smartadserver.android.library.util.location.SASLocationManager;
import com.smartadserver.android.library.util.logging.SASLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Base view of the banner and interstitial ads: loads an ad through the ad server ({@link SASHttpAdElementProvider}) or
 * from a header bidding response, displays its HTML creative in a web view with the MRAID bridge (its
 * {@link SASMRAIDController}), its video in a {@link SASNativeVideoLayer} or the view of the mediation ad that won,
 * tracks it (impression and click pixels, Open Measurement, viewability, remote logs) and performs the MRAID expand,
 * resize, collapse and close requests.
 */
public class SASAdView extends FrameLayout implements SCSViewabilityManagerListener {

    /**
     * Also names the dedicated worker thread.
     */
    private static final String TAG = SASAdView.class.getSimpleName();

    /**
     * Handler notified of the result of an ad call.
     */
    public interface AdResponseHandler {
        /**
         * Called when the ad call returned an ad.
         *
         * @param adElement the ad
         */
        void adLoadingCompleted(@NonNull SASAdElement adElement);

        /**
         * Called when the ad call failed or returned no ad.
         *
         * @param exception the cause
         */
        void adLoadingFailed(@NonNull Exception exception);
    }

    /**
     * Listener of the state changes of the ad view.
     */
    public interface OnStateChangeListener {
        /**
         * Called when the ad view is expanded, collapsed, closed or resized.
         */
        void onStateChanged(StateChangeEvent event);
    }

    /**
     * A state change of the ad view.
     */
    public static class StateChangeEvent {
        public static final int EXPANDED = 0;
        public static final int COLLAPSED = 1;
        public static final int CLOSED = 2;
        public static final int RESIZED = 3;

        private final int type;

        StateChangeEvent(int type) {
            this.type = type;
        }

        /**
         * @return {@link #EXPANDED}, {@link #COLLAPSED}, {@link #CLOSED} or {@link #RESIZED}
         */
        public int getType() {
            return type;
        }
    }

    /**
     * Handler of the messages the creative sends (mraid.sendMessage of the bridge).
     */
    public interface MessageHandler {
        void handleMessage(String message);
    }

    /**
     * Listener of the video player of a video ad.
     */
    public interface NativeVideoStateListener {
        void onVideoPrepared(SimpleExoPlayer player);

        void onVideoCompleted(SimpleExoPlayer player);
    }

    /**
     * Listener of a crash of the ad view's web view.
     */
    public interface OnCrashListener {
        /**
         * @return true if the crash is handled, false to let the application crash
         */
        boolean onCrash(SASAdView adView, RenderProcessGoneDetail detail);
    }

    /**
     * Loading state of the ad view.
     */
    public class AdViewController {
        /**
         * Volatile because it is read on the UI and worker threads. It is set to true only under
         * the adViewController lock in startLoading, but cleared without the lock in endLoading
         * and reset.
         */
        private volatile boolean pendingLoadAd = false;

        /**
         * @return true while an ad is being loaded
         */
        public boolean isPendingLoadAd() {
            return pendingLoadAd;
        }
    }

    //region Fields

    // Handler given the result of the public loads, set by the subclasses
    protected AdResponseHandler proxyAdResponseHandler;

    // The ad displayed, its placement and the third party bidder of its ad call
    protected SASAdElement mCurrentAdElement;
    protected SASAdPlacement currentAdPlacement;
    protected SASBidderAdapter mBidderAdapter;

    // Dedicated worker thread, null once destroyed or crashed
    protected final Object handlerLock = new Object();
    /**
     * Posted to only under handlerLock; null after stopDedicatedThread, and later posts are then
     * dropped.
     */
    protected Handler mDedicatedHandler;
    private HandlerThread mDedicatedThread;

    private WebView webView;
    // The player of a video ad, and the view of the creative that expands: the web view or the player
    private SASNativeVideoLayer nativeVideoLayer;
    private View creativeView;
    private SASMRAIDController mraidController;
    private SASMRAIDSensorController sensorController;
    private final AdViewController adViewController = new AdViewController();
    private SASHttpAdElementProvider adElementProvider;
    private SASRemoteLoggerManager remoteLoggerManager = new SASRemoteLoggerManager();
    private SCSViewabilityManager viewabilityManager;

    private final List<OnStateChangeListener> stateChangeListeners = new ArrayList<>();
    private MessageHandler messageHandler;
    private NativeVideoStateListener nativeVideoStateListener;
    private OnCrashListener onCrashListener;

    // Loader view shown while loading
    private View loaderView;

    // Content and view of the mediation ad displayed, if any
    private SASMediationAdContent mediationAdContent;
    private View mediatedAdView;

    // The page of the creative, to show it again after a two-part expand
    private String creativeHtml;
    /**
     * True while expand has loaded another page into the web view; restoreWebView then reloads
     * creativeHtml.
     */
    private boolean creativeReplaced = false;

    // Container the ad expands into, null for the activity's content view
    private FrameLayout expandParentContainer;
    private SASCloseButton closeButton;
    private boolean backButtonCollapses = false;
    // The activity whose orientation the expanded ad holds, and its requested orientation before
    private Activity orientationLockedActivity;
    /**
     * Only meaningful while orientationLockedActivity is not null.
     */
    private int orientationBeforeLock;

    private boolean adWasOpened = false;
    /**
     * Set on the first touch down and cleared by display. Navigations of the creative are followed
     * only once it is true.
     */
    private boolean userTouched = false;

    // Automatic refresh
    private int refreshInterval = 0;
    /**
     * Set by refreshRunnable just before its loadAd, and reset by that loadAd, so only that ad
     * call is flagged as a refresh.
     */
    private boolean isRefreshLoad = false;
    private String currentKeywords;

    private int parallaxMarginTop = 0;
    private int parallaxMarginBottom = 0;
    private int parallaxOffset = 0;

    //endregion

    public SASAdView(Context context) {
        super(context);
        init();
    }

    public SASAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void init() {
        adElementProvider = new SASHttpAdElementProvider(getContext());
        // Created before the web view, which exposes them to javascript below.
        mraidController = new SASMRAIDController(this);
        sensorController = new SASMRAIDSensorController(this);

        webView = new WebView(getContext());
        // The MRAID bridge and the creatives need javascript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(mraidController, SASMRAIDController.MRAID_CONTROLLER_JS_NAME);
        webView.addJavascriptInterface(sensorController, SASMRAIDSensorController.MRAID_SENSOR_JS_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The library's click URL stands for the ad's own click URL. open(null) does
                // nothing when no ad is set.
                if (url.startsWith(SASConstants.SAS_CLICK_URL)) {
                    SASAdElement adElement = mCurrentAdElement;
                    open(adElement != null ? adElement.getClickUrl() : null);
                } else if (userTouched) {
                    open(url);
                } else {
                    // the creative navigates without the user: not followed
                    remoteLoggerManager.logAutoredirectDetected(currentAdPlacement, getExpectedFormatType(), mCurrentAdElement);
                }
                // Always true: the web view itself never follows a navigation.
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                SASLog.getSharedInstance().logError("The web view of the ad crashed");
                // From here on, loads queued through executeOnDedicatedThread are dropped.
                stopDedicatedThread();
                // Returning false makes the system kill the application, so this happens when
                // there is no listener or the listener returns false.
                return onCrashListener != null && onCrashListener.onCrash(SASAdView.this, detail);
            }
        });

        // a press of REPORT_MINIMUM_PRESS_DURATION opens the transparency report
        final Runnable transparencyReport = new Runnable() {
            @Override
            public void run() {
                openTransparencyReport();
            }
        };
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    userTouched = true;
                    // Posted on down and removed on up or cancel, so only a press held at least
                    // REPORT_MINIMUM_PRESS_DURATION opens the report.
                    v.postDelayed(transparencyReport, SASConstants.TransparencyReport.REPORT_MINIMUM_PRESS_DURATION);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.removeCallbacks(transparencyReport);
                }
                // False lets the web view handle the touch as well.
                return false;
            }
        });
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both the down and up events are consumed so the activity never sees this back
                // press; the collapse happens on up only.
                if (keyCode == KeyEvent.KEYCODE_BACK && backButtonCollapses && isExpanded()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        collapse();
                    }
                    return true;
                }
                return false;
            }
        });
        // Added first, so it is child 0 below the loader, the close button and the mediated views.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        creativeView = webView;

        mDedicatedThread = new HandlerThread(TAG);
        mDedicatedThread.start();
        // Ad calls and parsing run on this thread, one at a time, off the UI thread.
        mDedicatedHandler = new Handler(mDedicatedThread.getLooper());
    }

    //region Loading

    /**
     * Loads an ad for a placement.
     *
     * @throws IllegalStateException if the SDK is not configured
     */
    public void loadAd(@NonNull SASAdPlacement placement) throws IllegalStateException {
        loadAd(placement, null, null);
    }

    /**
     * Loads an ad for a placement, with a third party bidder taking part and keywords replacing the placement's
     * keyword targeting.
     *
     * @throws IllegalStateException if the SDK is not configured
     */
    public void loadAd(@NonNull SASAdPlacement placement, @Nullable SASBidderAdapter bidderAdapter, @Nullable String keywords) throws IllegalStateException {
        loadAd(placement, proxyAdResponseHandler, false, bidderAdapter, keywords);
    }

    /**
     * Loads the ad of a header bidding response, with no further ad call.
     *
     * @throws IllegalStateException if the SDK is not configured
     */
    public void loadAd(@NonNull SASBiddingAdResponse biddingAdResponse) throws IllegalStateException {
        // Throws before the pending flag is set, so a refused call leaves no load pending.
        checkConfigured();
        final AdLoadHandler handler = new AdLoadHandler(proxyAdResponseHandler, false);
        if (!startLoading(handler)) {
            return;
        }
        // Set only after startLoading accepts, so a load refused as pending leaves the current
        // ad's fields untouched.
        currentAdPlacement = biddingAdResponse.getAdPlacement();
        mBidderAdapter = null;
        currentKeywords = null;
        remoteLoggerManager = new SASRemoteLoggerManager(true, currentAdPlacement);
        // Taken on the calling thread. A second load of the same response gets null and fails
        // below.
        final String adJSON = biddingAdResponse.consumeAdJSONString();
        executeOnDedicatedThread(new Runnable() {
            @Override
            public void run() {
                if (adJSON == null) {
                    handler.adLoadingFailed(new SASException("The ad of this bidding response has already been loaded"));
                    return;
                }
                SASAdElement adElement;
                try {
                    adElement = SASAdElementJSONParser.adFromJsonString(adJSON, Integer.MAX_VALUE, true, remoteLoggerManager, getExpectedFormatType());
                } catch (Exception e) {
                    handler.adLoadingFailed(e);
                    return;
                }
                handler.adLoadingCompleted(adElement);
            }
        });
    }

    /**
     * Loads an ad: calls the ad server, runs the mediation ads of the answer, displays the ad and gives it to the
     * handler; a refresh interval then schedules the next load.
     *
     * @param placement     the placement
     * @param handler       the handler of the result
     * @param mustExpand    whether the ad expands once displayed
     * @param bidderAdapter a third party bidder taking part, if any
     * @param keywords      keywords replacing the placement's keyword targeting, if any
     * @throws IllegalStateException if the SDK is not configured
     */
    protected void loadAd(final SASAdPlacement placement, AdResponseHandler handler, boolean mustExpand,
                          @Nullable final SASBidderAdapter bidderAdapter, @Nullable final String keywords) throws IllegalStateException {
        checkConfigured();
        final AdLoadHandler loadHandler = new AdLoadHandler(handler, mustExpand);
        if (!startLoading(loadHandler)) {
            return;
        }
        currentAdPlacement = placement;
        mBidderAdapter = bidderAdapter;
        currentKeywords = keywords;
        // Read and reset before posting, so a refresh flag never carries over to a later load.
        final boolean isRefresh = isRefreshLoad;
        isRefreshLoad = false;
        // One remote logger per load, bound to its placement.
        remoteLoggerManager = new SASRemoteLoggerManager(false, placement);
        executeOnDedicatedThread(new Runnable() {
            @Override
            public void run() {
                JSONObject locationJson = null;
                Location location = SASLocationManager.getSharedInstance().getLocation();
                if (location != null) {
                    try {
                        locationJson = new JSONObject().put("longitude", location.getLongitude()).put("latitude", location.getLatitude());
                    } catch (JSONException e) {
                        // not a finite location: sent without it
                    }
                }
                SASAdPlacement requestPlacement = placement;
                // The ad call gets a copy of the placement with these keywords. It keeps the page
                // name or page id, the mediation parameters and the content URL.
                // currentAdPlacement keeps the original, and refreshes pass the same keywords
                // again through currentKeywords.
                if (keywords != null) {
                    requestPlacement = placement.usesPageName()
                            ? new SASAdPlacement(placement.getSiteId(), placement.getPageName(), placement.getFormatId(), keywords, placement.getSupplyChainObjectString(), placement.isMaster())
                            : new SASAdPlacement(placement.getSiteId(), placement.getPageId(), placement.getFormatId(), keywords, placement.getSupplyChainObjectString(), placement.isMaster());
                    requestPlacement.setMediationExtraParameters(placement.getMediationExtraParameters());
                    requestPlacement.setContentUrl(placement.getContentUrl());
                }
                SASAdRequest adRequest = new SASAdRequest(SASConfiguration.getSharedInstance().getBaseUrl(), requestPlacement, locationJson,
                        getExpectedFormatType(), isRefresh, bidderAdapter, false, null, null);
                // The provider gives its result to loadHandler.
                adElementProvider.loadAd(adRequest, loadHandler, getExpectedFormatType());
            }
        });
    }

    private void checkConfigured() throws IllegalStateException {
        if (!SASConfiguration.getSharedInstance().isConfigured()) {
            throw new IllegalStateException("The Smart Display SDK is not yet configured for this application. Please make sure you call 'SASConfiguration.getSharedInstance().configure(CONTEXT, YOUR_SITE_ID, YOUR_BASE_URL)' before making any ad call.");
        }
    }

    /**
     * Starts a load, unless one is pending: that is refused through the handler.
     *
     * @return true if the load can go on
     */
    private boolean startLoading(AdLoadHandler handler) {
        // The check and the set happen under one lock, so only one of two racing loads goes on.
        synchronized (adViewController) {
            if (adViewController.pendingLoadAd) {
                // Called on the caller's thread, without endLoading: the pending load and its
                // loader view are left as they are.
                handler.notifyFailure(new SASPendingRequestException("An ad request is currently pending on this SASAdView"));
                return false;
            }
            adViewController.pendingLoadAd = true;
        }
        // No refresh during a load; endLoading schedules the next one.
        SASUtil.getMainLooperHandler().removeCallbacks(refreshRunnable);
        if (loaderView == null) {
            // Created once and reused for every load.
            loaderView = new SASRotatingImageLoader(getContext());
        }
        installLoaderView(loaderView);
        return true;
    }

    private void executeOnDedicatedThread(Runnable runnable) {
        synchronized (handlerLock) {
            // The thread is gone: the runnable is dropped with no call to any handler.
            if (mDedicatedHandler != null) {
                mDedicatedHandler.post(runnable);
            }
        }
    }

    /**
     * Takes the ad of an ad call: runs its mediation ads, displays it, then tells the handler. Ends the load.
     */
    private class AdLoadHandler implements AdResponseHandler {
        private final AdResponseHandler delegate;
        private final boolean mustExpand;
        // The end of the ad call's time, which the mediation has what is left of
        private final long expirationTime = System.currentTimeMillis() + SASConfiguration.getSharedInstance().getAdCallTimeout();

        AdLoadHandler(AdResponseHandler delegate, boolean mustExpand) {
            this.delegate = delegate;
            this.mustExpand = mustExpand;
        }

        @Override
        public void adLoadingCompleted(@NonNull final SASAdElement adElement) {
            // the mediation reads the ad being loaded as the current one
            mCurrentAdElement = adElement;
            SASBidderAdapter bidder = mBidderAdapter;
            // The last condition tells the first pass from the second. BidderAdListener selects
            // the bidder's ad as mediation ad and then calls this method again, which skips this
            // branch.
            if (adElement instanceof SASKeywordBiddingAdElement && bidder != null && adElement.getSelectedMediationAd() == null) {
                // the bidder's keyword won the ad call: its banner markup is rendered here, else it renders its own ad
                if (!isFullScreenExpand() && bidder.getRenderingType() == SASBidderAdapter.RenderingType.PrimarySDK) {
                    adElement.setHtmlContents(bidder.getBidderWinningAdMarkup());
                } else {
                    loadBidderAd(bidder, adElement);
                    return;
                }
            }
            SASMediationAdElement[] candidates = adElement.getCandidateMediationAds();
            if (candidates != null) {
                // blocks until an adapter answers: this runs on the ad call's thread
                SASMediationAdManager mediationAdManager = new SASMediationAdManager(getContext(), SASAdView.this) {
                    @Override
                    protected void onAdClick() {
                        markAdOpened();
                    }
                };
                // The adapters share what is left of the ad call's time.
                SASMediationAdElement selected = mediationAdManager.fetchAd(candidates, expirationTime - System.currentTimeMillis(),
                        adElement.getInventoryId(), adElement.getAdCallDate(), adElement.getNetworkId(), getExpectedFormatType(), currentAdPlacement);
                if (selected == null) {
                    adLoadingFailed(new SASNoAdToDeliverException("No mediation ad available. Details: " + mediationAdManager.getMediationErrors()));
                    return;
                }
                adElement.setSelectedMediationAd(selected);
            } else if (adElement.getSelectedMediationAd() != null) {
                // the bidder's own ad, loaded by loadBidderAd
            } else if (adElement.getHtmlContents() == null && adElement.getScriptUrl() == null && !(adElement instanceof SASNativeVideoAdElement)) {
                // Nothing this view can display: no mediation ad, HTML, script URL or video.
                SASAdDisplayException exception = new SASAdDisplayException("This ad view can not display an ad that has no HTML, script or video creative");
                remoteLoggerManager.logAdLoadingError(exception, getExpectedFormatType(), adElement, null);
                adLoadingFailed(exception);
                return;
            }

            executeOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The order matters. endLoading comes before the delegate so the delegate can
                    // start another load. Impressions come after display so the Open Measurement
                    // session of the new creative view exists. Tracking starts last.
                    display(adElement);
                    endLoading();
                    remoteLoggerManager.logAdLoadingSuccess(getExpectedFormatType(), adElement);
                    if (delegate != null) {
                        delegate.adLoadingCompleted(adElement);
                    }
                    fireImpressionPixels();
                    fireOnPreparedListener();
                    if (mustExpand) {
                        // Expands only once the ad is displayed.
                        mraidController.expand();
                    }
                }
            });
        }

        @Override
        public void adLoadingFailed(@NonNull Exception exception) {
            SASBidderAdapter bidder = mBidderAdapter;
            // A price bidder with no ad server ad has won: it is told so and asked to render.
            if (bidder != null && exception instanceof SASNoAdToDeliverException && bidder.getCompetitionType() == SASBidderAdapter.CompetitionType.Price) {
                // the bidder's price beat the ad server's ads: it renders its own ad
                bidder.primarySDKLostBidCompetition();
                bidder.primarySDKRequestedThirdPartyRendering();
            }
            executeOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the handler is told, so it can load again at once.
                    endLoading();
                    notifyFailure(exception);
                }
            });
        }

        /**
         * Has the bidder that won the ad call load its own ad (a banner view, or an interstitial that it shows itself),
         * then displays it as a mediation ad.
         */
        private void loadBidderAd(final SASBidderAdapter bidder, SASAdElement adElement) {
            if (bidder.getRenderingType() == SASBidderAdapter.RenderingType.ThirdParty) {
                // Only ThirdParty rendering is announced to the bidder; a PrimarySDK interstitial
                // is loaded without that call.
                bidder.primarySDKRequestedThirdPartyRendering();
            }
            final BidderAdListener listener = new BidderAdListener(adElement);
            executeOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Banner bidders are used only in non-full-screen views, and interstitial
                    // bidders only in full-screen ones. Any other pairing fails as a display
                    // error.
                    if (bidder instanceof SASBannerBidderAdapter && !isFullScreenExpand()) {
                        ((SASBannerBidderAdapter) bidder).loadBidderBanner(listener);
                    } else if (bidder instanceof SASInterstitialBidderAdapter && isFullScreenExpand()) {
                        ((SASInterstitialBidderAdapter) bidder).loadBidderInterstitial(listener);
                    } else {
                        listener.adRequestFailed("The bidder adapter can not render this ad", false);
                    }
                }
            });
        }

        /**
         * Listener of the ad the bidder renders: the ad becomes the selected mediation ad of the ad element.
         */
        private class BidderAdListener implements SASBannerBidderAdapterListener, SASInterstitialBidderAdapterListener {
            private final SASAdElement adElement;
            /**
             * The bidder's ad as a mediation ad. Its content returns bannerView, which stays null
             * for an interstitial, so display then adds no view.
             */
            private final SASMediationAdElement bidderAd = new SASMediationAdElement();
            private View bannerView;

            BidderAdListener(SASAdElement adElement) {
                this.adElement = adElement;
                bidderAd.setFormatType(adElement.getFormatType());
                bidderAd.setMediationAdContent(new SASMediationAdContent() {
                    @Override
                    public void onDestroy() {
                    }

                    @Override
                    public SASMediationNativeAdContent getNativeAdContent() {
                        return null;
                    }

                    @Override
                    public View getMediatedAdView() {
                        return bannerView;
                    }
                });
            }

            @Override
            public void onBannerLoaded(View bannerView) {
                // -1 is an unknown size, for which getOptimalHeight returns -1.
                onBannerLoaded(bannerView, -1, -1);
            }

            @Override
            public void onBannerLoaded(View bannerView, int width, int height) {
                this.bannerView = bannerView;
                bidderAd.setWidth(width);
                bidderAd.setHeight(height);
                // A loaded banner takes the same path as a loaded interstitial.
                onInterstitialLoaded();
            }

            @Override
            public void onInterstitialLoaded() {
                // as for a mediation ad: ready to expand, with no close button of the library
                mraidController.setState(SASMRAIDState.DEFAULT);
                mraidController.setExpandUseCustomCloseProperty(true);
                // Selected before the second pass so that pass skips the bidder branch.
                adElement.setSelectedMediationAd(bidderAd);
                adLoadingCompleted(adElement);
            }

            @Override
            public void onInterstitialShown() {
                // the listener of the interstitial's show (none before it is shown)
                SASMediationAdContent.SASMediationAdContentListener listener = bidderAd.getMediationAdContent().getListener();
                if (listener != null) {
                    listener.onMediationAdShown();
                }
            }

            @Override
            public void onInterstitialFailedToShow(String reason) {
                SASMediationAdContent.SASMediationAdContentListener listener = bidderAd.getMediationAdContent().getListener();
                if (listener != null) {
                    listener.onMediationAdFailedToShow(reason);
                }
            }

            @Override
            public void onAdFullScreen() {
                mraidController.setState(SASMRAIDState.EXPANDED);
            }

            @Override
            public void onAdClosed() {
                // A closed interstitial closes this view; a banner out of full screen goes back to
                // default.
                if (isFullScreenExpand()) {
                    close();
                } else {
                    mraidController.setState(SASMRAIDState.DEFAULT);
                }
            }

            @Override
            public void onAdClicked() {
                markAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void adRequestFailed(String message, boolean isNoAd) {
                // isNoAd chooses between a no-ad failure and a display failure.
                adLoadingFailed(isNoAd ? new SASNoAdToDeliverException(message) : new SASAdDisplayException(message));
            }
        }

        void notifyFailure(Exception exception) {
            if (delegate != null) {
                delegate.adLoadingFailed(exception);
            }
        }
    }

    private void endLoading() {
        // Cleared before scheduleRefresh, which schedules nothing while a load is pending.
        adViewController.pendingLoadAd = false;
        removeLoaderView(loaderView);
        scheduleRefresh();
    }

    /**
     * Displays an ad received without an ad call of this view (the media of a native ad), as a load would.
     */
    protected void loadAdElement(@NonNull SASAdElement adElement) {
        // No ad call: the ad goes straight to the handler on the calling thread, and a pending
        // load refuses it.
        AdLoadHandler loadHandler = new AdLoadHandler(proxyAdResponseHandler, false);
        if (startLoading(loadHandler)) {
            loadHandler.adLoadingCompleted(adElement);
        }
    }

    /**
     * @return the ad displayed, null if none
     */
    @Nullable
    public SASAdElement getCurrentAdElement() {
        return mCurrentAdElement;
    }

    public AdViewController getAdViewController() {
        return adViewController;
    }

    /**
     * Shows a view while the ad loads.
     */
    public void installLoaderView(View loaderView) {
        // Added only if it has no parent, so repeated loads never add it twice.
        if (loaderView != null && loaderView.getParent() == null) {
            addView(loaderView);
        }
    }

    /**
     * Removes the view shown while the ad loaded.
     */
    public void removeLoaderView(View loaderView) {
        // Only removed from this view, not from another parent.
        if (loaderView != null && loaderView.getParent() == this) {
            removeView(loaderView);
        }
    }

    //endregion

    //region Refresh

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The refresh waits one more interval while the ad is expanded.
            if (isExpanded()) {
                // not while the user looks at the expanded ad
                scheduleRefresh();
            } else if (currentAdPlacement != null) {
                // Consumed by the loadAd just below.
                isRefreshLoad = true;
                loadAd(currentAdPlacement, proxyAdResponseHandler, false, mBidderAdapter, currentKeywords);
            }
        }
    };

    /**
     * Sets the interval (seconds) after which each load is followed by the next; 0 or less stops the refresh.
     */
    protected void setRefreshIntervalImpl(int interval) {
        // In seconds. For example, 30 gives a load 30000 ms after the end of each load.
        refreshInterval = interval;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        Handler handler = SASUtil.getMainLooperHandler();
        handler.removeCallbacks(refreshRunnable);
        if (refreshInterval > 0 && !adViewController.pendingLoadAd) {
            // The 1000L multiplication is done in long, so a large interval cannot overflow an
            // int.
            handler.postDelayed(refreshRunnable, refreshInterval * 1000L);
        }
    }

    //endregion

    //region Display

    /**
     * Shows an ad in place of the current one: the view of its mediation ad, its video, or its creative in the web
     * view with the MRAID bridge. Runs on the UI thread.
     */
    private void display(@NonNull SASAdElement adElement) {
        // The previous ad's tracking and views go before the new ones are set up.
        clearCreative();
        adWasOpened = false;
        userTouched = false;
        // Undoes the GONE set by close.
        setVisibility(VISIBLE);

        SASMediationAdElement mediationAd = adElement.getSelectedMediationAd();
        // A mediation ad gets no MRAID state, Open Measurement session or parallax here. An ad
        // with no view adds nothing.
        if (mediationAd != null) {
            mediationAdContent = mediationAd.getMediationAdContent();
            mediatedAdView = mediationAdContent != null ? mediationAdContent.getMediatedAdView() : null;
            if (mediatedAdView != null) {
                webView.setVisibility(GONE);
                addView(mediatedAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            return;
        }

        if (adElement instanceof SASNativeVideoAdElement) {
            if (nativeVideoLayer == null) {
                nativeVideoLayer = new SASNativeVideoLayer(getContext(), this);
            }
            webView.setVisibility(GONE);
            // From here on, expand, viewability and Open Measurement use the player.
            creativeView = nativeVideoLayer;
            addView(nativeVideoLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            nativeVideoLayer.loadVideo((SASNativeVideoAdElement) adElement, isFullScreenExpand(), remoteLoggerManager);
            mraidController.setState(SASMRAIDState.DEFAULT);
            return;
        }

        // Without HTML, the script URL is wrapped in a script tag.
        String creative = adElement.getHtmlContents() != null ? adElement.getHtmlContents()
                : "<script src=\"" + adElement.getScriptUrl() + "\"></script>";
        // The bridge script goes before every "</head>" of the wrapper, ahead of the creative.
        // creativeHtml keeps the full page so it can be reloaded after a two-part expand.
        creativeHtml = SCSOpenMeasurementManager.getInstance().injectJavascriptTag(SASConstants.HTML_WRAPPER_START
                .replace("</head>", "<script src=\"" + SASConstants.MRAID_BRIDGE_URL.getUrl() + "\"></script></head>")
                + creative + SASConstants.HTML_WRAPPER_END);
        webView.setVisibility(VISIBLE);
        // The page loads asynchronously, so the state turns to default as soon as the load starts,
        // not when the page is ready.
        mraidController.setState(SASMRAIDState.LOADING);
        loadCreative();
        mraidController.setState(SASMRAIDState.DEFAULT);

        // The session is keyed on the view from getMeasuredAdView, which is the web view here.
        SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance()
                .startSession(getMeasuredAdView(), null, false, false, remoteLoggerManager);
        if (session != null) {
            session.onAdLoaded();
        }
        applyParallax();
    }

    private void loadCreative() {
        // The creative's own page is back in the web view.
        creativeReplaced = false;
        // Relative URLs of the creative resolve against the ad server base URL.
        webView.loadDataWithBaseURL(SASConfiguration.getSharedInstance().getBaseUrl(), creativeHtml, "text/html", "UTF-8", null);
    }

    /**
     * Removes the ad displayed and stops its tracking. Runs on the UI thread.
     */
    private void clearCreative() {
        // Tracking stops before creativeView is switched back below; the session lookup needs the
        // old view.
        stopViewabilityTracking();
        SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(getMeasuredAdView());
        if (session != null) {
            session.stopSession();
        }
        if (mediatedAdView != null) {
            removeView(mediatedAdView);
            mediatedAdView = null;
        }
        if (mediationAdContent != null) {
            mediationAdContent.onDestroy();
            mediationAdContent = null;
        }
        // An expanded creative is first brought back into this view before the player is detached.
        restoreWebView();
        if (creativeView == nativeVideoLayer) {
            nativeVideoLayer.reset();
            removeView(nativeVideoLayer);
            creativeView = webView;
        }
    }

    /**
     * Fires the impression pixels of the ad displayed (of its mediation ad if it has one) and its Open Measurement
     * impression.
     */
    protected void fireImpressionPixels() {
        SASAdElement adElement = mCurrentAdElement;
        if (adElement == null) {
            return;
        }
        SCSPixelManager pixelManager = SCSPixelManager.getSharedInstance(getContext());
        SASMediationAdElement mediationAd = adElement.getSelectedMediationAd();
        if (mediationAd != null) {
            // A mediation ad fires only its own impression URL, not the ad server's impression
            // URLs.
            pixelManager.callPixel(mediationAd.getImpressionUrl(), true);
        } else {
            for (String url : adElement.getImpressionUrls()) {
                pixelManager.callPixel(url, true);
            }
        }
        SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(getMeasuredAdView());
        if (session != null) {
            session.onImpression();
        }
        if (getRenderedBidder() != null) {
            getRenderedBidder().primarySDKDisplayedBidderAd();
        }
    }

    /**
     * @return the third party bidder whose markup this view renders, null if none
     */
    @Nullable
    private SASBidderAdapter getRenderedBidder() {
        SASAdElement adElement = mCurrentAdElement;
        // A bidder counts as rendered here only for its markup: its own mediation ad does not.
        return adElement instanceof SASKeywordBiddingAdElement && adElement.getSelectedMediationAd() == null ? mBidderAdapter : null;
    }

    /**
     * Called once the ad is displayed to the user: starts its viewability tracking, which tells the MRAID
     * controller whether the ad is viewable.
     */
    public void fireOnPreparedListener() {
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (viewabilityManager == null) {
                    // Kept until stopViewabilityTracking; the factory may still return null.
                    viewabilityManager = SCSViewabilityManager.fromDefaultReferenceView(getContext(), getMeasuredAdView(), SASAdView.this);
                }
                if (viewabilityManager != null) {
                    viewabilityManager.startViewabilityTracking();
                }
                if (creativeView == nativeVideoLayer) {
                    // The video starts only once the ad is prepared and tracked.
                    nativeVideoLayer.play();
                }
            }
        });
    }

    private void stopViewabilityTracking() {
        if (viewabilityManager != null) {
            viewabilityManager.stopViewabilityTracking();
            viewabilityManager = null;
        }
    }

    @Override
    public void onViewabilityStatusChange(SCSViewabilityStatus viewabilityStatus) {
        // Viewability is forwarded to the creative through MRAID isViewable.
        mraidController.setViewable(viewabilityStatus.isViewable());
        if (nativeVideoLayer != null) {
            nativeVideoLayer.viewabilityUpdated(viewabilityStatus);
        }
    }

    /**
     * @return the format of the ads this view displays
     */
    public SASFormatType getExpectedFormatType() {
        // Subclasses override this; UNKNOWN also goes to the parser and the ad request.
        return SASFormatType.UNKNOWN;
    }

    /**
     * Called when the ad gives a reward; does nothing here.
     */
    public void fireReward(SASReward reward) {
    }

    /**
     * Called when a video ad shows its end card; does nothing here.
     */
    public void fireEndCardDisplayed(ViewGroup endCardView) {
    }

    /**
     * Called on each event of a video ad.
     */
    public void fireVideoEvent(int videoEvent) {
        SASLog.getSharedInstance().logDebug(TAG, "Video event " + videoEvent);
    }

    //endregion

    //region Clicks

    /**
     * Opens a page of the ad the user clicked: fires the click pixels of the ad, marks it opened and opens the page.
     *
     * @param url the page, null for none
     */
    public void open(@Nullable String url) {
        if (url == null) {
            // A null URL fires no pixel and does not mark the ad opened.
            return;
        }
        SASAdElement adElement = mCurrentAdElement;
        if (adElement != null) {
            // Fired on every open, including navigations the user started by touching the
            // creative.
            for (String pixel : adElement.getClickCountUrls()) {
                SCSPixelManager.getSharedInstance(getContext()).callPixel(pixel, true);
            }
        }
        if (getRenderedBidder() != null) {
            getRenderedBidder().primarySDKClickedBidderAd();
        }
        // Marked before the launch, so the ad counts as opened even when no application can open
        // the URL.
        markAdOpened();
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // An unopenable URL is logged as an unsupported deeplink.
            remoteLoggerManager.logUnsupportedDeeplinkDetected(currentAdPlacement, getExpectedFormatType(), adElement);
        }
    }

    /**
     * Marks the ad as opened by the user.
     */
    public synchronized void markAdOpened() {
        adWasOpened = true;
    }

    /**
     * @return true if the user opened the ad displayed
     */
    public boolean isAdWasOpened() {
        return adWasOpened;
    }

    private void openTransparencyReport() {
        new SASTransparencyReportManager(getContext()) {
            @Nullable
            @Override
            public Bitmap getScreenshotBitmap() {
                // Bitmap.createBitmap rejects a zero size, which is the case before the first
                // layout: no screenshot then.
                if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
                    return null;
                }
                Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                webView.draw(new Canvas(bitmap));
                return bitmap;
            }

            @Nullable
            @Override
            public String getAdResponse() {
                SASAdElement adElement = mCurrentAdElement;
                return adElement != null ? adElement.getAdResponseString() : null;
            }
        }.displayAlertDialog(() -> Unit.INSTANCE);
    }

    //endregion

    //region MRAID

    public SASMRAIDController getMRAIDController() {
        return mraidController;
    }

    /**
     * @return the web view that shows the creative
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * @return the view registered with Open Measurement and tracked for viewability: the creative's web view, or the
     * player of a video ad
     */
    public View getMeasuredAdView() {
        return creativeView;
    }

    /**
     * Runs javascript in the creative's web view.
     */
    public void executeJavascriptOnMainWebView(String javascript) {
        SCSUtil.executeJavascriptOnWebView(webView, javascript, null);
    }

    /**
     * Sends a message to the creative (a "message" event of the MRAID bridge).
     */
    public void sendMessageToWebView(String message) {
        // JSONObject.quote makes a javascript string literal: a"b becomes "a\"b".
        executeJavascriptOnMainWebView("mraid.fireMessageEvent(" + JSONObject.quote(message) + ")");
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
        synchronized (stateChangeListeners) {
            stateChangeListeners.add(listener);
        }
    }

    /**
     * Tells the state change listeners of a state change.
     *
     * @param type a {@link StateChangeEvent} type
     */
    public void fireStateChangeEvent(int type) {
        List<OnStateChangeListener> listeners;
        synchronized (stateChangeListeners) {
            // The listeners are called on a copy, outside the lock, so a listener may add
            // listeners without breaking the loop.
            listeners = new ArrayList<>(stateChangeListeners);
        }
        StateChangeEvent event = new StateChangeEvent(type);
        for (OnStateChangeListener listener : listeners) {
            listener.onStateChanged(event);
        }
    }

    /**
     * Expands the ad in its expand parent view.
     *
     * @param url                the page to show expanded, null to keep the creative
     * @param width              the width in pixels, or a LayoutParams constant
     * @param height             the height in pixels, or a LayoutParams constant
     * @param supportsBackButton whether the back button collapses the ad
     */
    public void expand(@Nullable String url, int width, int height, boolean supportsBackButton) {
        // Top left of the parent, kept on screen, with the orientation locked and no HTML content.
        expand(url, width, height, 0, 0, false, mraidController.isExpandUseCustomClose(), true, null, supportsBackButton);
    }

    /**
     * Moves the creative's web view into the expand parent view, at a position and size; the MRAID controller sets
     * the resulting state. Unless the creative shows its own, a close button shows at the top right of the web view.
     * Does nothing if the ad has no expand parent view.
     *
     * @param url                the page to show expanded, null to keep the creative
     * @param width              the width in pixels, or a LayoutParams constant
     * @param height             the height in pixels, or a LayoutParams constant
     * @param x                  the left of the web view in the expand parent view
     * @param y                  the top of the web view in the expand parent view
     * @param allowOffscreen     whether the web view may stand out of the expand parent view
     * @param useCustomClose     whether the creative shows its own close button
     * @param lockOrientation    whether the activity takes the MRAID orientation properties while expanded
     * @param content            HTML to show expanded, null to keep the creative
     * @param supportsBackButton whether the back button collapses the ad
     */
    public void expand(@Nullable final String url, final int width, final int height, final int x, final int y, final boolean allowOffscreen,
                       final boolean useCustomClose, boolean lockOrientation, @Nullable final String content, final boolean supportsBackButton) {
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout parent = getExpandParentView();
                if (parent == null) {
                    return;
                }
                LayoutParams params = new LayoutParams(width, height);
                // Unless offscreen is allowed, the margin is clamped to [0, parent width - width].
                // For example, parent 1080, width 600 and x 700 give 480. A parent narrower than
                // the width gives 0. Negative LayoutParams constants are not clamped.
                params.leftMargin = allowOffscreen || width < 0 ? x : Math.max(0, Math.min(x, parent.getWidth() - width));
                params.topMargin = allowOffscreen || height < 0 ? y : Math.max(0, Math.min(y, parent.getHeight() - height));
                // The first expand moves the view; an expand of an already moved view only changes
                // its position and size.
                if (creativeView.getParent() != parent) {
                    ((ViewGroup) creativeView.getParent()).removeView(creativeView);
                    parent.addView(creativeView, params);
                } else {
                    creativeView.setLayoutParams(params);
                }
                backButtonCollapses = supportsBackButton;
                // Focus lets the back key reach the creative's key listener.
                creativeView.requestFocus();
                if (lockOrientation) {
                    lockOrientation();
                }
                if (!useCustomClose) {
                    if (closeButton == null) {
                        closeButton = new SASCloseButton(getContext());
                        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                        closeButton.setContentDescription("Close");
                        closeButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mraidController.close();
                            }
                        });
                    }
                    // 50 dp: 100 px at density 2.
                    int size = (int) (50 * getResources().getDisplayMetrics().density);
                    LayoutParams buttonParams = new LayoutParams(size, size);
                    if (width < 0) {
                        // at the top right of a full-width creative, whether or not the parent has been measured
                        buttonParams.gravity = Gravity.TOP | Gravity.END;
                    } else {
                        // The button's right edge meets the creative's. For example, left 480,
                        // width 600 and size 100 give 980.
                        buttonParams.leftMargin = params.leftMargin + width - size;
                    }
                    buttonParams.topMargin = params.topMargin;
                    // A view can have only one parent, so the button leaves the parent of a
                    // previous expand first.
                    if (closeButton.getParent() != null) {
                        ((ViewGroup) closeButton.getParent()).removeView(closeButton);
                    }
                    parent.addView(closeButton, buttonParams);
                }
                // A URL wins over content. Either one marks the creative as replaced, so collapse
                // or close reloads it.
                if (url != null) {
                    creativeReplaced = true;
                    webView.loadUrl(url);
                } else if (content != null) {
                    creativeReplaced = true;
                    webView.loadDataWithBaseURL(SASConfiguration.getSharedInstance().getBaseUrl(),
                            SASConstants.HTML_WRAPPER_START + content + SASConstants.HTML_WRAPPER_END, "text/html", "UTF-8", null);
                }
            }
        });
    }

    /**
     * Gives the activity showing the expanded ad the orientation of the MRAID orientation properties, until the ad
     * collapses or closes. Runs on the UI thread.
     */
    public void lockOrientation() {
        FrameLayout parent = getExpandParentView();
        if (parent == null || !(parent.getContext() instanceof Activity)) {
            return;
        }
        // Saved only on the first lock, so a later expand does not record the locked orientation
        // as the original.
        if (orientationLockedActivity == null) {
            orientationLockedActivity = (Activity) parent.getContext();
            orientationBeforeLock = orientationLockedActivity.getRequestedOrientation();
        }
        // The activity's orientation before the lock is given as the fallback.
        orientationLockedActivity.setRequestedOrientation(mraidController.getExpandedOrientation(orientationBeforeLock));
    }

    /**
     * Collapses an expanded or resized ad.
     */
    public void collapse() {
        collapseImpl();
    }

    /**
     * Puts the creative back in the ad view, and the MRAID state back to default.
     */
    public void collapseImpl() {
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                restoreWebView();
                mraidController.setState(SASMRAIDState.DEFAULT);
            }
        });
    }

    /**
     * Closes the ad.
     */
    public void close() {
        closeImpl();
    }

    /**
     * Hides the ad view and stops the tracking of its ad; the MRAID state becomes hidden.
     */
    public void closeImpl() {
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                restoreWebView();
                stopViewabilityTracking();
                // A closed video ad does not keep playing hidden.
                if (creativeView == nativeVideoLayer) {
                    // the video stops with its ad
                    nativeVideoLayer.reset();
                }
                // Stays hidden until display shows the next ad.
                setVisibility(GONE);
                mraidController.setState(SASMRAIDState.HIDDEN);
            }
        });
    }

    /**
     * Puts the web view (or the video player) back in the ad view, with the creative. Runs on the UI thread.
     */
    private void restoreWebView() {
        if (creativeView.getParent() != this) {
            ((ViewGroup) creativeView.getParent()).removeView(creativeView);
            // At index 0, below the loader and the close button, as in init.
            addView(creativeView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        backButtonCollapses = false;
        // The activity gets back the orientation it had before the first lock.
        if (orientationLockedActivity != null) {
            orientationLockedActivity.setRequestedOrientation(orientationBeforeLock);
            orientationLockedActivity = null;
        }
        if (closeButton != null && closeButton.getParent() != null) {
            ((ViewGroup) closeButton.getParent()).removeView(closeButton);
        }
        // A creative never replaced keeps running, with no reload.
        if (creativeReplaced) {
            loadCreative();
        }
    }

    /**
     * @return whether the ad expands to the full screen (interstitials)
     */
    public boolean isFullScreenExpand() {
        return false;
    }

    public boolean isExpanded() {
        // Only EXPANDED: a resized ad does not count as expanded.
        return SASMRAIDState.EXPANDED.equals(mraidController.getState());
    }

    /**
     * @param width a width in pixels
     * @return the height in pixels that keeps the ratio of the ad displayed at this width, -1 if its size is unknown
     */
    public int getOptimalHeight(int width) {
        SASAdElement adElement = mCurrentAdElement;
        if (adElement == null) {
            return -1;
        }
        SASMediationAdElement mediationAd = adElement.getSelectedMediationAd();
        int adWidth = mediationAd != null ? mediationAd.getWidth() : adElement.getWidth();
        int adHeight = mediationAd != null ? mediationAd.getHeight() : adElement.getHeight();
        if (adWidth <= 0 || adHeight <= 0) {
            return -1;
        }
        // The product is computed in long so it cannot overflow. For example, width 1080 for a 320
        // × 250 ad gives 1080 × 250 / 320 = 843, with the fraction truncated.
        return (int) ((long) width * adHeight / adWidth);
    }

    /**
     * Sets the container the ad expands into; null for the activity's content view.
     */
    public void setExpandParentContainer(@Nullable FrameLayout expandParentContainer) {
        this.expandParentContainer = expandParentContainer;
    }

    @Nullable
    public FrameLayout getExpandParentContainer() {
        return expandParentContainer;
    }

    /**
     * @return the view the ad expands into: its expand parent container, else the content view of its window or
     * activity; null if it has none
     */
    @Nullable
    public FrameLayout getExpandParentView() {
        if (expandParentContainer != null) {
            return expandParentContainer;
        }
        View content = getRootView().findViewById(android.R.id.content);
        // When the root view holds no FrameLayout content, as before the view is attached, the
        // activity's content view is used.
        if (!(content instanceof FrameLayout) && getContext() instanceof Activity) {
            content = ((Activity) getContext()).findViewById(android.R.id.content);
        }
        return content instanceof FrameLayout ? (FrameLayout) content : null;
    }

    //endregion

    //region Parallax

    public int getParallaxMarginTop() {
        return parallaxMarginTop;
    }

    /**
     * Sets the top of the area the parallax ad shows through, in pixels from the top of the screen;
     * {@link SASBannerView#SAS_PARALLAX_AUTOMATIC_OFFSET} for the top of this view.
     */
    public void setParallaxMarginTop(int parallaxMarginTop) {
        this.parallaxMarginTop = parallaxMarginTop;
        applyParallax();
    }

    /**
     * Sets the bottom of the area the parallax ad shows through, in pixels from the top of the screen;
     * {@link SASBannerView#SAS_PARALLAX_AUTOMATIC_OFFSET} for the bottom of this view.
     */
    public void setParallaxMarginBottom(int parallaxMarginBottom) {
        this.parallaxMarginBottom = parallaxMarginBottom;
        applyParallax();
    }

    /**
     * Sets the offset, in pixels, of the parallax ad's image.
     */
    public void setParallaxOffset(int parallaxOffset) {
        this.parallaxOffset = parallaxOffset;
        applyParallax();
    }

    /**
     * Gives the parallax margins to the creative (mraid.setParallaxMargins of the bridge).
     */
    private void applyParallax() {
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                getLocationOnScreen(location);
                // Automatic margins are this view's screen top and bottom. For example, a view at
                // y 400 with a height of 250 sends 400 and 650.
                int top = parallaxMarginTop == SASBannerView.SAS_PARALLAX_AUTOMATIC_OFFSET ? location[1] : parallaxMarginTop;
                int bottom = parallaxMarginBottom == SASBannerView.SAS_PARALLAX_AUTOMATIC_OFFSET ? location[1] + getHeight() : parallaxMarginBottom;
                executeJavascriptOnMainWebView("mraid.setParallaxMargins(" + top + "," + bottom + "," + parallaxOffset + ")");
            }
        });
    }

    //endregion

    //region Threads and life cycle

    /**
     * Runs on the UI thread: at once if called there, else posted.
     */
    public void executeOnUIThread(Runnable runnable) {
        if (SCSUtil.isUIThread()) {
            // On the UI thread, the work is done before the call returns.
            runnable.run();
        } else {
            SASUtil.getMainLooperHandler().post(runnable);
        }
    }

    public NativeVideoStateListener getNativeVideoStateListener() {
        return nativeVideoStateListener;
    }

    public void setNativeVideoStateListener(NativeVideoStateListener nativeVideoStateListener) {
        this.nativeVideoStateListener = nativeVideoStateListener;
    }

    public void setOnCrashListener(OnCrashListener onCrashListener) {
        this.onCrashListener = onCrashListener;
    }

    /**
     * @return whether the application is a Unity one (its player class is present): video surfaces then show above
     * the Unity player's own surface
     */
    public static boolean isUnityModeEnabled() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Removes the ad and cancels any load and refresh, with no listener call.
     */
    public void reset() {
        // Everything is cancelled with no listener call: neither a pending load nor a refresh
        // reaches proxyAdResponseHandler.
        SASUtil.getMainLooperHandler().removeCallbacks(refreshRunnable);
        adElementProvider.cancelRequest();
        adViewController.pendingLoadAd = false;
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                removeLoaderView(loaderView);
                clearCreative();
                creativeHtml = null;
                // Unloads the creative's page so it stops running.
                webView.loadUrl("about:blank");
                mraidController.setState(SASMRAIDState.LOADING);
                mCurrentAdElement = null;
            }
        });
    }

    /**
     * Frees the ad view: call it when done with it.
     */
    public void onDestroy() {
        // Set before reset, so a load ending in the meantime schedules no refresh.
        refreshInterval = 0;
        reset();
        sensorController.init();
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Queued after reset's runnable on the same thread, so the creative is cleared
                // before the web view is destroyed.
                webView.destroy();
                if (nativeVideoLayer != null) {
                    nativeVideoLayer.release();
                }
            }
        });
        stopDedicatedThread();
    }

    private void stopDedicatedThread() {
        synchronized (handlerLock) {
            if (mDedicatedThread != null) {
                // quit discards the messages still queued, so queued loads never run.
                mDedicatedThread.quit();
                mDedicatedThread = null;
                mDedicatedHandler = null;
            }
        }
    }

    //endregion
}
