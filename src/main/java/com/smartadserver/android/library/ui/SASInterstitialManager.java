package com.smartadserver.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.openmeasurement.SCSOpenMeasurementManager;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.controller.mraid.SASMRAIDController;
import com.smartadserver.android.library.exception.SASAdDisplayException;
import com.smartadserver.android.library.exception.SASException;
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse;
import com.smartadserver.android.library.mediation.SASMediationAdContent;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASAdStatus;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASKeywordBiddingAdElement;
import com.smartadserver.android.library.model.SASMediationAdElement;
import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter;
import com.smartadserver.android.library.thirdpartybidding.SASInterstitialBidderAdapter;
import com.smartadserver.android.library.util.logging.SASLog;

import java.util.HashMap;

/**
 * {@link SASInterstitialManager} loads and displays interstitial ads. Delegate management of {@link InterstitialView}.
 */
public class SASInterstitialManager {

    private static final String TAG = SASInterstitialManager.class.getSimpleName();

    /**
     * Bundle key to store the interstitialId
     */
    final static String INTERSTITIAL_ID = "InterstitialId";

    /**
     * map used to store the interstitial views that requested a dedicated activity
     */
    static HashMap<Long, InterstitialView> idsToInterstitials = new HashMap<>();

    /**
     * SASAdPlacement
     */
    private SASAdPlacement adPlacement;

    /**
     * SASBiddingAdResponse
     */
    private SASBiddingAdResponse biddingAdResponse;

    /**
     * View of managed interstitial
     */
    private final InterstitialView interstitialView;

    /**
     * Time expiration if showable
     */
    private long expirationDate;

    /**
     * Listener of interstitial
     */
    private InterstitialListener interstitialListener;

    /**
     * True if inter is showing
     */
    private boolean isShowing = false;

    /**
     * Listener for ad view crashes.
     */
    private OnCrashListener onCrashListener = null;

    /**
     * An interface to listen for the interstitial crashing
     */
    public interface OnCrashListener {
        /**
         * Called when the webview in the ad view is crashing
         *
         * @param interstitialManager the interstitial manager that is crashing
         * @param detail              the native {@link RenderProcessGoneDetail} object holding info about the crash
         * @return true if the crash is handled by the listener, false otherwise. If false is returned, the application will
         * typically crash immediately afterward
         */
        boolean onCrash(SASInterstitialManager interstitialManager, RenderProcessGoneDetail detail);
    }

    /**
     * Creates a new SASInterstitialManager instance.
     *
     * @param context   the Android {@link Context}.
     * @param placement a {@link SASAdPlacement} object giving the placement information of the interstitial format.
     */
    public SASInterstitialManager(@NonNull Context context, @NonNull SASAdPlacement placement) {
        // Checked at runtime despite @NonNull. Exactly one of adPlacement and biddingAdResponse is
        // set per instance.
        if (placement == null) {
            throw new IllegalArgumentException("The SASAdPlacement object can not be null");
        }

        adPlacement = placement;

        // create Interstitial view
        interstitialView = createInterstitialView(context);
    }

    /**
     * Creates a new SASInterstitialManager instance.
     *
     * @param context           the Android {@link Context}.
     * @param biddingAdResponse a {@link SASBiddingAdResponse} object giving the In-App bidding response.
     */
    public SASInterstitialManager(@NonNull Context context, @NonNull SASBiddingAdResponse biddingAdResponse) {
        if (biddingAdResponse == null) {
            throw new IllegalArgumentException("The SASBiddingAdResponse object can not be null.");
        }

        this.biddingAdResponse = biddingAdResponse;

        // create Interstitial view
        interstitialView = createInterstitialView(context);
    }

    /**
     * Creates the interstitial view that will display the interstitial.
     *
     * @param context the Android {@link Context}.
     */
    protected InterstitialView createInterstitialView(@NonNull Context context) {
        return new InterstitialView(context);
    }

    // ---------- Ad loading method

    /**
     * Load an ad with given keywords
     *
     * @param keywords String which contains keywords
     */
    public void loadAd(@Nullable String keywords) {
        // Keywords are ignored when loading from a bidding response.
        if (biddingAdResponse != null) {
            interstitialView.loadAd(biddingAdResponse);
        } else {
            loadAd(null, keywords);
        }
    }

    /**
     * Load an ad.
     * <p/>
     * Loading of the ad is asynchronous and this method will not return information on the result of the operation.
     * You should set a{@link InterstitialListener} listener on this manager to be notified when the ad
     * is ready to be displayed or if has failed to load.
     */
    public void loadAd() {
        // The cast picks loadAd(String) over loadAd(SASBidderAdapter), since a bare null would be
        // ambiguous.
        loadAd((String) null);
    }

    /**
     * Load an ad for a third party bidder (failover case).
     *
     * @param bidderAdapter the {@link SASBidderAdapter}that has returned a successful ad response.
     */
    public void loadAd(@Nullable SASBidderAdapter bidderAdapter, @Nullable String keywords) {
        // A null placement means this manager was built from a bidding response. Loading with a
        // bidder adapter is rejected through the listener and nothing is loaded.
        if (adPlacement == null) {
            synchronized (this) {
                if (interstitialListener != null) {
                    Exception exception = new SASException(
                            "Can not pass a SASBidderAdapter object when loading an Interstitial from an InApp bidding ad response");
                    interstitialListener.onInterstitialAdFailedToLoad(this, exception);
                }
            }
            return;
        }

        interstitialView.loadAd(adPlacement, bidderAdapter, keywords);
    }

    /**
     * @see SASInterstitialManager#loadAd(SASBidderAdapter, String)
     */
    public void loadAd(@Nullable SASBidderAdapter bidderAdapter) {
        loadAd(bidderAdapter, null);
    }

    /**
     * Returns <code>true</code> if the ad can be shown.
     *
     * @return <code>true</code> if an ad has been loaded, is not already displayed and is not expired.
     */
    public boolean isShowable() {
        // expirationDate starts at 0, so this is false before any load. currentProxyHandler is
        // cleared by reset and after every show attempt, which allows one show per load. The
        // showing flag is not checked here.
        return interstitialView.currentProxyHandler != null && System.currentTimeMillis() < expirationDate;
    }

    /**
     * Displays the ad.
     * <p/>
     * If the ad can not be displayed, the attached {@link SASInterstitialManager.InterstitialListener} will be notified with a call to
     * {@link com.smartadserver.android.library.ui.SASInterstitialManager.InterstitialListener#onInterstitialAdFailedToShow(SASInterstitialManager, Exception)} )} and the interstitial ad won't be displayed.
     */
    public void show() {
        // When already showing, the call is ignored without any failure callback.
        if (!isShowing()) {
            interstitialView.show(true);
        }
    }

    /**
     * Gets the current {@link InterstitialListener} attached to this manager.
     *
     * @return the current {@link InterstitialListener} attached to this manager.
     */
    public synchronized InterstitialListener getInterstitialListener() {
        return interstitialListener;
    }

    /**
     * Sets the {@link InterstitialListener} to attach to this manager.
     *
     * @param interstitialListener the {@link InterstitialListener} to set for this manager.
     */
    public synchronized void setInterstitialListener(@Nullable InterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    /**
     * Reset the interstitial view, and free any resources associated with this interstitial ad.
     * <p/>
     * If you have listeners on {@link InterstitialView}, they won't be called for the ad that is being reset.
     */
    public void reset() {
        interstitialView.reset();
    }

    /**
     * Gets the status of the interstitial manager
     */
    public SASAdStatus getAdStatus() {
        // Priority is loading, then showing, then ready or expired by expirationDate, otherwise
        // not available.
        SASAdStatus adManagerStatus = SASAdStatus.NOT_AVAILABLE;
        // is the adview in the middle of loading something
        if (interstitialView.getAdViewController().isPendingLoadAd()) {
            adManagerStatus = SASAdStatus.LOADING;
        } else if (isShowing()) {
            adManagerStatus = SASAdStatus.SHOWING;
        } else if (interstitialView.currentProxyHandler != null) {
            adManagerStatus = System.currentTimeMillis() < expirationDate ? SASAdStatus.READY : SASAdStatus.EXPIRED;
        }

        return adManagerStatus;
    }

    /**
     * Indicates if the interstitial is visible (dedicated activity or ad view insertion)
     */
    private synchronized boolean isShowing() {
        return isShowing;
    }

    /**
     * @see #isShowing()
     */
    private synchronized void setShowing(boolean showing) {
        isShowing = showing;
    }

    // ---------- Access to data from underlying ad view
    public SASAdElement getCurrentAdElement() {
        return interstitialView.getCurrentAdElement();
    }

    // ---------- getters
    public SASAdPlacement getAdPlacement() {
        return adPlacement;
    }

    public ViewGroup getInternalWebViewContainer() {
        return interstitialView.getWebView();
    }

    public ViewGroup getInterstitialView() {
        return interstitialView;
    }

    public SASAdView.NativeVideoStateListener getNativeVideoStateListener() {
        return interstitialView.getNativeVideoStateListener();
    }

    // ---------- setters
    public void setNativeVideoStateListener(SASAdView.NativeVideoStateListener nativeVideoStateListener) {
        interstitialView.setNativeVideoStateListener(nativeVideoStateListener);
    }

    public void setMessageHandler(SASAdView.MessageHandler messageHandler) {
        interstitialView.setMessageHandler(messageHandler);
    }

    public SASAdView.MessageHandler getMessageHandler() {
        return interstitialView.getMessageHandler();
    }

    public void sendMessageToWebView(String message) {
        interstitialView.sendMessageToWebView(message);
    }

    public void onDestroy() {
        interstitialView.onDestroy();
    }

    /**
     * Set the {@link OnCrashListener} that will be called when a crash of the ad view occurs.
     */
    public void setOnCrashListener(OnCrashListener onManagerCrashListener) {
        this.onCrashListener = onManagerCrashListener;

        // create the appropriate forwarding onAdViewCrashListener, that will forward call to the onAdViewCrashListener passed as parameter to this method
        SASAdView.OnCrashListener onAdViewCrashListener = (onManagerCrashListener == null) ?
                null :
                new SASAdView.OnCrashListener() {
                    @Override
                    public boolean onCrash(SASAdView adView, RenderProcessGoneDetail detail) {
                        // forward to onManagerCrashListener
                        return onManagerCrashListener.onCrash(SASInterstitialManager.this, detail);
                    }
                };

        // A null listener clears the forwarding listener on the ad view.
        interstitialView.setOnCrashListener(onAdViewCrashListener);
    }

    public OnCrashListener getOnCrashListener() {
        return onCrashListener;
    }

    // ---------- Subclasses

    /**
     * Extends {@link SASAdView}, handles callbacks APIs towards {@link SASInterstitialManager.InterstitialListener}
     * and a {@link SASAdView.OnStateChangeListener} to dismiss the interstitial when the ad view is closed.
     */
    public class InterstitialView extends SASAdView {

        /**
         * Timer used to force the collapse of the ad view once the ad duration has elapsed.
         */
        private java.util.Timer mAdTimer;

        /**
         * Handler link
         */
        protected ProxyHandler currentProxyHandler = null;

        /**
         * Activity container of interstitial
         */
        FrameLayout previousExpandParentContainer = null;
        SASInterstitialActivity hostingActivity = null;

        /**
         * Associated ad is of mediation type
         */
        boolean isMediation = false;

        /**
         * Add is of mediation type and has been shown
         */
        private boolean mediationShown = false;

        protected InterstitialView(Context context) {
            super(context);

            this.addStateChangeListener(proxyOnStateChangeListener);

            proxyAdResponseHandler = new AdResponseHandler() {
                @Override
                public void adLoadingCompleted(SASAdElement adElement) {
                    // Listener callbacks run under the manager lock, the same lock that guards
                    // setInterstitialListener.
                    synchronized (SASInterstitialManager.this) {
                        if (interstitialListener != null) {
                            interstitialListener.onInterstitialAdLoaded(SASInterstitialManager.this, adElement);
                        }
                    }
                }

                @Override
                public void adLoadingFailed(Exception exception) {
                    synchronized (SASInterstitialManager.this) {
                        if (interstitialListener != null) {
                            interstitialListener.onInterstitialAdFailedToLoad(SASInterstitialManager.this, exception);
                        }
                    }
                    // stops maybe started activity
                    finishDedicatedActivityIfNecessary();
                }
            };

            // when loading from a bidding response, wrap the proxyAdResponseHandler in a ProxyHandler
            if (biddingAdResponse != null) {
                // The bidding path does not go through the overridden loadAd below, which does the
                // ProxyHandler wrapping for placements. Wrapping here routes completion through
                // ProxyHandler.adLoadingCompleted, which sets currentProxyHandler and
                // expirationDate. isShowable depends on both.
                proxyAdResponseHandler = new ProxyHandler(proxyAdResponseHandler);
            }

            // set the webview size to the real device dimension, as an interstitial is not part of the view hierarchy
            if (getContext() instanceof Activity) {
                Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                Point size = new Point();

                display.getRealSize(size);

                int width = size.x;
                int height = size.y;

                this.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                // Lays out at the full real display size set by the measure above.
                layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
        }

        /**
         * Fires the impressions pixels and javascript
         */
        @Override
        protected void fireImpressionPixels() {
            // nothing to do here, impressions are only fired when ad is shown to user
        }

        /**
         * Sends an impression event to "listeners"
         */
        void fireInterstitialShownEvent(boolean isMediation) {
            // Recorded so the dismissed event for a mediation ad is sent only if that ad was
            // actually shown.
            this.mediationShown = isMediation;
            if (interstitialListener != null) {
                interstitialListener.onInterstitialAdShown(SASInterstitialManager.this);
            }
            new SASRemoteLoggerManager(biddingAdResponse != null, adPlacement).logAdShow(
                    adPlacement, this.getExpectedFormatType(), mCurrentAdElement);
        }

        /**
         * Notifies the onPrepared listener.
         */
        @Override
        public void fireOnPreparedListener() {
            // no behavior on interstitial. Fired by fireImpressionAndOnPreparedPixel() when the ad is really displayed to user
        }

        /**
         * Finishes the dedicated activity used to display the interstitial.
         */
        private void finishDedicatedActivityIfNecessary() {
            final Activity activity = hostingActivity;
            if (activity != null) {
                // Cleared before finish so a second call, from a load failure or a close event,
                // finishes the activity only once.
                hostingActivity = null;

                // restore our ad view to its old parent
                setExpandParentContainer(previousExpandParentContainer);

                activity.finish();
            }
        }

        /**
         * Load an ad.
         * <p/>
         * Loading of the ad is asynchronous and this method will not return information on the result of the operation.
         * You should set a{@link InterstitialListener} listener on this manager to be notified when the ad
         * is ready to be displayed or if has failed to load.
         *
         * @param placement   the {@link SASAdPlacement} object giving the placement information of the interstitial format.
         * @param handler     the handler that will receive information the result of the ad loading.
         * @param bidderAdapter (Optional) Pass a third party bidding adapter that received No Bid in order to perform possible mediated passback request.
         * @param keywordsStr (Optional) String containing keywords describing the app content to help target the ad.
         */
        @Override
        protected void loadAd(SASAdPlacement placement, AdResponseHandler handler, boolean mustExpand, @Nullable SASBidderAdapter bidderAdapter, @Nullable String keywordsStr) throws IllegalStateException {
            SASAdElement adElement = getCurrentAdElement();
            // A showable ad is not replaced. The same placement re-sends the loaded event with the
            // current element. A different placement gets a failure. With no listener, nothing
            // happens and nothing is loaded.
            if (isShowable() && adElement != null) {
                // interstitial is already loaded and showable
                // fire the onAdLoaded event
                synchronized (SASInterstitialManager.this) {
                    if (interstitialListener != null) {
                        if (placement.equals(currentAdPlacement)) {
                            interstitialListener.onInterstitialAdLoaded(SASInterstitialManager.this, adElement);
                        } else {
                            Exception exception = new IllegalStateException("An ad was already loaded on a different placement," +
                                    "you need to show it before trying to load a new one");
                            interstitialListener.onInterstitialAdFailedToLoad(SASInterstitialManager.this, exception);
                        }
                    }
                }
            } else {
                // interstitials. Fullscreen (simulated fullscreen for the interstitial dedicated activity if expected)
                currentAdPlacement = placement;
                super.loadAd(placement, new InterstitialView.ProxyHandler(handler), false, bidderAdapter, keywordsStr);
            }
        }

        /**
         * Reset the webview, and free any resources associated with the adview.
         * <p/>
         * If you have listeners on {@link SASAdView}, they won't be called for the view that is being reset.
         */
        @Override
        public void reset() {
            // Cleared before super.reset so the ad stops being showable. The notify wakes one
            // thread waiting in showInterstitial.
            currentProxyHandler = null;
            super.reset();
            mediationShown = false;
            synchronized (proxyOnStateChangeListener) {
                proxyOnStateChangeListener.notify();
            }
        }

        // From open click
        @Override
        public synchronized void markAdOpened() {
            super.markAdOpened();
            // relay open event to EventListeners
            if (interstitialListener != null) {
                interstitialListener.onInterstitialAdClicked(SASInterstitialManager.this);
            }
        }

        @Override
        public SASFormatType getExpectedFormatType() {
            return SASFormatType.INTERSTITIAL;
        }

        @Override
        public boolean isFullScreenExpand() {
            return true;
        }

        public void show(boolean allowDedicatedActivity) {
            if (isShowable()) {
                // Set before either display path starts, so a second show() is ignored by the
                // manager's show() until the ad closes or fails.
                setShowing(true);

                // construct dedicated intent
                SASAdElement adElement = getCurrentAdElement();
                boolean displayOnCurrentActivity = (adElement != null) ? adElement.isDisplayInterstitialViewOnCurrentActivity() : false;

                // determine if we have to display a dedicated activity
                boolean needDedicatedActivity = allowDedicatedActivity && !displayOnCurrentActivity && !isMediation;

                if (needDedicatedActivity) {
                    Intent myIntent = new Intent(getContext(), SASInterstitialActivity.class);
                    // Needed because getContext() may not be an Activity, and starting an activity
                    // from a non-Activity context requires a new task.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // give the activity the id of this interstitial, so it will be able to retrieve it
                    long interstitialId = System.identityHashCode(this);
                    idsToInterstitials.put(interstitialId, this);

                    // prepare a holder for our ad view
                    previousExpandParentContainer = getExpandParentContainer();

                    myIntent.putExtra(INTERSTITIAL_ID, interstitialId);
                    getContext().startActivity(myIntent);
                } else {
                    showImpl();
                }
            } else {
                interstitialFailedToShow(new SASAdDisplayException("No interstitial ad to show or the ad has expired." +
                        "You need to call loadAd() first"));
            }
        }

        /**
         * Locks this view, then the manager. The listener is notified first. The view is closed
         * only if it was marked showing.
         */
        private synchronized void interstitialFailedToShow(Exception exception) {
            synchronized (SASInterstitialManager.this) {
                // notify listener
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdFailedToShow(SASInterstitialManager.this, exception);
                }
                // clean up
                if (isShowing()) {
                    setShowing(false);
                    close();
                }
            }
        }

        @Override
        public void onViewabilityStatusChange(SCSViewabilityStatus viewabilityStatus) {
            // During mediation or third-party bidder display, the reported status depends only on
            // the MRAID state. "expanded" reports fully visible (1.0). Any other state reports not
            // visible (0.0).
            if (mCurrentAdElement != null &&
                    (mCurrentAdElement.getSelectedMediationAd() != null || mBidderAdapter instanceof SASInterstitialBidderAdapter)) {
                // we're in mediation: override the viewability status chosen depending on the current state
                if ("expanded".equals(getMRAIDController().getState())) {
                    // interstitial mraid state is expanded: return a visible and fully viewable viewability status
                    viewabilityStatus = new SCSViewabilityStatus(true, 1.0);
                } else {
                    // interstitial mraid state is not expanded: return a not visible viewability status
                    viewabilityStatus = new SCSViewabilityStatus(false, 0.0);
                }
            }

            super.onViewabilityStatusChange(viewabilityStatus);
        }

        private void showImpl() {
            // When there is no dedicated handler, nothing is posted and no listener is notified.
            synchronized (handlerLock) {
                if (mDedicatedHandler != null) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (currentProxyHandler != null) {
                                    // Passes false so the loaded event is not sent a second time
                                    // at display.
                                    currentProxyHandler.showInterstitial(false);

                                    // handle mediation display
                                    if (isMediation) {
                                        SASAdElement adElement = getCurrentAdElement();
                                        SASMediationAdElement selectedMediationAdElement = adElement != null ? adElement.getSelectedMediationAd() : null;
                                        SASMediationAdContent mediationAdContent = selectedMediationAdElement != null ? selectedMediationAdElement.getMediationAdContent() : null;

                                        // display mediation ad
                                        if (mediationAdContent != null) {
                                            // The shown event and the impression pixels for
                                            // mediation fire only from this callback. If no
                                            // mediation content is found, neither is fired here.
                                            mediationAdContent.show(new SASMediationAdContent.SASMediationAdContentListener() {
                                                @Override
                                                public void onMediationAdShown() {
                                                    synchronized (SASInterstitialManager.this) {
                                                        // fire onInterstitialShow event
                                                        InterstitialView.this.fireInterstitialShownEvent(true);
                                                    }

                                                    // fire impression and onPrepared notifications as they have not been fired yet for the underlying HTML ad
                                                    fireImpressionAndOnPreparedPixel();
                                                }

                                                @Override
                                                public void onMediationAdFailedToShow(String error) {
                                                    // error indicated: consider that we can not display the ad. Transfer error to the listener.
                                                    interstitialFailedToShow(new SASAdDisplayException(error));
                                                }
                                            });
                                        }

                                        // The bidder interstitial is shown after any mediation
                                        // content show request.
                                        if (mBidderAdapter != null && mBidderAdapter instanceof SASInterstitialBidderAdapter) {
                                            ((SASInterstitialBidderAdapter) mBidderAdapter).showBidderInterstitial();
                                        }
                                    } else {
                                        // fire impression and onPrepared notifications now as the interstitial is really displayed
                                        fireImpressionAndOnPreparedPixel();
                                    }
                                } else {
                                    throw new SASAdDisplayException("No interstitial are ready to be displayed.");
                                }
                            } catch (SASAdDisplayException e) {
                                interstitialFailedToShow(e);
                            }

                            // Cleared whether the show succeeded or failed, so another loadAd is
                            // needed before the next show.
                            currentProxyHandler = null;
                        }
                    };

                    mDedicatedHandler.post(r);
                }
            }
        }

        /**
         * Fire impression pixels and onPrepared event. This is done when the ad is displayed.
         * Automatically fired for display ads, but must be manually called for mediation when the mediation ad has really been displayed.
         */
        void fireImpressionAndOnPreparedPixel() {
            // Calls the SASAdView implementations directly, because this class overrides both
            // methods as no-ops to defer them until display.
            super.fireImpressionPixels();
            super.fireOnPreparedListener();
        }

        @Override
        public void expand(String url, int width, int height, boolean supportsBackButton) {
            // interstitial dedicated activity does not support going beyond the range of the device screen resolution.
            // So the expansion size will always be set to MATCH_PARENT

            super.expand(url, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, supportsBackButton);
        }

        @Override
        public void expand(String url, int width, int height, int contentViewX, int contentViewY, boolean allowOffscreen, boolean useCustomClose, boolean lockOrientation, String contentString, boolean supportsBackButton) {
            // The back button flag is always passed as false.
            super.expand(url, width, height, contentViewX, contentViewY, allowOffscreen, useCustomClose, lockOrientation, contentString, false);
        }

        @Override
        public void collapseImpl() {
            // Collapsing an interstitial always closes it too.
            super.collapseImpl();
            close();
        }

        private void cleanup() {

            if (mAdTimer != null) {
                mAdTimer.cancel();

                SASLog.getSharedInstance().logDebug(TAG, "cancel timer");
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            cleanup();
        }

        /**
         * closeImpl is overriden in order to finish the dedicated activity if necessary
         */
        @Override
        public void closeImpl() {
            // find OpenMeasurement session attached to this container and stop it
            if (mCurrentAdElement != null) {
                // The Open Measurement session is stopped before the close is posted.
                SCSOpenMeasurementManager.AdViewSession adViewSession =
                        SCSOpenMeasurementManager.getInstance().getSession(getMeasuredAdView());

                if (adViewSession != null) {
                    adViewSession.stopSession();
                }
            }

            // super.closeImpl runs on the dedicated handler. The following notifyAll wakes a
            // thread waiting in showInterstitial, so a close before expansion does not leave it
            // blocked. cleanup then cancels the ad timer.
            synchronized (handlerLock) {
                // the SASAdView may have crashed while the interstitial is closing, so be extra cautious when checking for mDedicatedHandler existence
                if (mDedicatedHandler != null) {
                    mDedicatedHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InterstitialView.super.closeImpl();
                            synchronized (proxyOnStateChangeListener) {
                                // notifies any waiter that we closed the interstitial
                                // (see showInterstitial() in ProxyHandler)
                                proxyOnStateChangeListener.notifyAll();
                            }
                            cleanup();
                        }
                    });
                }
            }
        }

        @Override
        public void installLoaderView(View loaderView) {
            // do nothing
        }

        @Override
        public void removeLoaderView(View loaderView) {
            // do nothing
        }

        /**
         * This onLayout override is needed to install the loader view and remove it when interstitial is loaded.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // IMPORTANT: force the changed parameter at true, because of the special size of an interstitial view
            // (spanning the whole device screen instead of original size), and thus a loader view install / remove is needed
            super.onLayout(true, left, top, right, bottom);
        }

        @Override
        public synchronized void fireVideoEvent(int videoEvent) {
            super.fireVideoEvent(videoEvent);
            if (interstitialListener != null) {
                interstitialListener.onInterstitialAdVideoEvent(SASInterstitialManager.this, videoEvent);
            }
        }

        /**
         * Sub class of AdResponseHandler used to intercept the onAdLoaded listener in order to change the expiration timers
         */
        protected class ProxyHandler implements AdResponseHandler {
            RuntimeException runtimeException;
            AdResponseHandler delegateHandler;

            public ProxyHandler(AdResponseHandler delegate) {
                delegateHandler = delegate;
            }

            public void showInterstitial(boolean resetListener) throws SASAdDisplayException {

                // check if the interstitial can be shown
                FrameLayout expandParentView = getExpandParentView();
                // Mediation ads do not need an expand parent view. Other ads fail to show without
                // one.
                if (!isMediation && expandParentView == null) {
                    throw new SASAdDisplayException("Interstitial view could not be displayed. Ensure either that the parent Activity is passed to its constructor or that this interstitial is part of the UI hierarchy ");
                }

                // When true, the delegate is sent the loaded event again for the current element
                // before display.
                if (resetListener && mCurrentAdElement != null) {
                    notifyDelegateHandler(mCurrentAdElement);
                }

                // standard interstitial display
                final SASMRAIDController mraidController = getMRAIDController();

                // Visibility must be changed on the UI thread.
                executeOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);
                    }
                });

                synchronized (proxyOnStateChangeListener) {

                    // if interstitial is already expanded, this show is a replay: we don't need to call expand() again
                    String mraidState = mraidController.getState();
                    // If the MRAID state is null, or already "expanded" (a replay of the same ad),
                    // expand is not called and the wait is skipped.
                    if (mraidState != null && !"expanded".equals(mraidState)) {
                        // put interstitial view in expanded state
                        mraidController.expand();

                        // wait until the ad view is expanded or closed
                        try {
                            // Blocks the thread running this method until another thread notifies
                            // this listener's monitor. The wakeups come from the type 0 state
                            // event, from the runnable posted by closeImpl and from reset. An
                            // interrupt only prints the stack trace and falls through to the timer
                            // check.
                            proxyOnStateChangeListener.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // set the ad timer to force final collapse after the add duration delay
                if ("expanded".equals(mraidController.getState())) {
                    // No timer is started when there is no ad element or the duration is 0 or
                    // negative.
                    final int duration = (mCurrentAdElement != null) ? mCurrentAdElement.getAdDuration() : 0;
                    if (duration > 0) {
                        mAdTimer = new java.util.Timer();
                        // Runs every 250 ms after a first 250 ms delay. Time is counted down only
                        // while the ad is viewable. Collapse happens once the count drops below
                        // zero. With a duration of 1000, the count goes 1000, 750, 500, 250, 0,
                        // -250, so the ad collapses after five viewable ticks, about 1250 ms of
                        // viewable time.
                        mAdTimer.scheduleAtFixedRate(new java.util.TimerTask() {
                            int remainingTime = duration;

                            @Override
                            public void run() {
                                if (getMRAIDController().isViewable()) {
                                    remainingTime -= 250;
                                }
                                if (remainingTime < 0) {
                                    // An ad the user has opened is not collapsed automatically.
                                    // The timer is still cancelled below in both cases.
                                    if (!isAdWasOpened()) {
                                        executeOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                collapse();
                                            }
                                        });
                                    }
                                    mAdTimer.cancel();
                                }
                            }
                        }, 250, 250);
                    }
                }

                // Rethrows an exception raised by the delegate's adLoadingCompleted. It was stored
                // by notifyDelegateHandler, so it surfaces to the caller of showInterstitial after
                // the display work is done.
                if (runtimeException != null) {
                    throw runtimeException;
                }
            }

            private void notifyDelegateHandler(SASAdElement adElement) {
                try {
                    if (delegateHandler != null) {
                        delegateHandler.adLoadingCompleted(adElement);
                    }
                } catch (RuntimeException e) {
                    // The exception is kept rather than propagated, so a throwing listener cannot
                    // interrupt load completion. showInterstitial throws it later.
                    runtimeException = e;
                }
            }

            @Override
            public void adLoadingCompleted(SASAdElement adElement) {
                SASLog.getSharedInstance().logDebug(TAG, "adLoadingCompleted in interstitial");

                // store current proxy handler as the current one
                currentProxyHandler = this;

                SASAdElement currentAdElement = getCurrentAdElement();
                if (currentAdElement != null) {
                    // Keyword bidding elements count as mediation as well. When there is no
                    // current element, isMediation keeps its previous value.
                    isMediation = (currentAdElement.getSelectedMediationAd() != null) || currentAdElement instanceof SASKeywordBiddingAdElement;
                }

                // The TTL is compared against System.currentTimeMillis, so it is treated as
                // milliseconds. A TTL of 300000 keeps the ad showable for five minutes. A TTL of 0
                // makes it expire at once, because isShowable uses a strict less-than.
                expirationDate = System.currentTimeMillis() + adElement.getTimeToLive();

                // notify the real listener
                notifyDelegateHandler(adElement);
            }

            @Override
            public void adLoadingFailed(Exception e) {
                if (delegateHandler != null) {
                    delegateHandler.adLoadingFailed(e);
                }
            }
        }

        /**
         * State change listener for the interstitial. Also insure that the interstitial is dismissed (finishes the dedicated activity) when the underlying ad view state switch to "closed".
         */
        private final OnStateChangeListener proxyOnStateChangeListener = new OnStateChangeListener() {
            @Override
            public synchronized void onStateChanged(StateChangeEvent event) {

                switch (event.getType()) {
                    // For event type EXPANDED, the waiting thread is woken first. The shown event fires
                    // here only for non-mediation ads, since mediation fires it from
                    // onMediationAdShown.
                    case StateChangeEvent.EXPANDED:
                        // notify android thread when webview is opened
                        synchronized (proxyOnStateChangeListener) {
                            proxyOnStateChangeListener.notifyAll();
                        }
                        synchronized (SASInterstitialManager.this) {
                            if (!isMediation) {
                                fireInterstitialShownEvent(false);
                            }
                        }
                        break;
                    // For event type CLOSED, showing is cleared and the dismissed event is sent unless
                    // this is a mediation ad that was never shown. Any dedicated activity is then
                    // finished. Other event types are ignored.
                    case StateChangeEvent.CLOSED:
                        setShowing(false);
                        // notify listener
                        synchronized (SASInterstitialManager.this) {
                            if (!isMediation || mediationShown) {
                                if (interstitialListener != null) {
                                    interstitialListener.onInterstitialAdDismissed(SASInterstitialManager.this);
                                }
                            }
                        }
                        finishDedicatedActivityIfNecessary();

                        break;
                }
            }
        };

    }

    /**
     * Listener notified of interstitials events.
     */
    public interface InterstitialListener {

        /**
         * Notify listener that an interstitial has been successfully loaded, and is ready to be displayed.
         *
         * @param adManager the interstitial manager that loaded the interstitial.
         * @param adElement information on the ad loaded.
         */
        void onInterstitialAdLoaded(SASInterstitialManager adManager, SASAdElement adElement);

        /**
         * Notify listener that an interstitial has failed to load.
         *
         * @param adManager the interstitial manager that tried to load the interstitial.
         * @param exception the detailed exception for the loading failure.
         */
        void onInterstitialAdFailedToLoad(SASInterstitialManager adManager, Exception exception);

        /**
         * Notify listener that an interstitial has failed to show.
         *
         * @param adManager the interstitial manager that tried to display the interstitial.
         * @param exception the detailed exception for the error that occured while trying to display the interstitial
         */
        void onInterstitialAdFailedToShow(SASInterstitialManager adManager, Exception exception);

        /**
         * Notify listener that the interstitial is now displayed to user.
         *
         * @param adManager the interstitial manager that displayed the interstitial.
         */
        void onInterstitialAdShown(SASInterstitialManager adManager);

        /**
         * Notify that an interstitial has been clicked by user.
         *
         * @param adManager current interstitial manager that is showing the interstitial.
         */
        void onInterstitialAdClicked(SASInterstitialManager adManager);

        /**
         * Notify that the interstitial has been dismissed by user.
         *
         * @param adManager current interstitial manager that was showing the interstitial.
         */
        void onInterstitialAdDismissed(SASInterstitialManager adManager);

        /**
         * Notify that a video event occurred on the interstitial.
         *
         * @param adManager current interstitial manager instance.
         * @param event     one of the SASNativeVideoAdEvent events to propagate
         *
         */
        void onInterstitialAdVideoEvent(SASInterstitialManager adManager, int event);
    }
}
