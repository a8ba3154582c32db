package com.smartadserver.android.library.model;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.exception.SASPendingRequestException;
import com.smartadserver.android.library.mediation.SASMediationAdManager;
import com.smartadserver.android.library.network.SASHttpAdElementProvider;
import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.location.SASLocationManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SASNativeAdManager is the main entry class for Smart Native Ads integration.
 * Its role is to load the native ad content and trigger the associated events.
 */
public class SASNativeAdManager {

    /**
     * Callback listener for {@link SASNativeAdManager}
     */
    public interface NativeAdListener {
        /**
         * Method called once ad is successfully loaded.
         * @param nativeAdElement SASNativeAdElement object representing the loaded ad
         */
        void onNativeAdLoaded(SASNativeAdElement nativeAdElement);

        /**
         * Method called when ad loading failed
         * @param e Exception related to the failure
         */
        void onNativeAdFailedToLoad(Exception e);

    }

    /**
     * Android context
     */
    private final Context context;

    /**
     * The adPlacement used by the NativeAdManager
     */
    private final SASAdPlacement adPlacement;

    /**
     * NativeAdListener of this NativeAdManager
     */
    private NativeAdListener nativeAdListener;

    /**
     * The SASHttpAdElementProvider used to fetch actual ad content
     */
    private final SASHttpAdElementProvider adElementProvider;

    // Pixel manager used for no ad pixel calls
    private final SCSPixelManager pixelManager;

    // A lock to synchronize calls that use the handler between caller and dedicated thread
    private final Object handlerLock = new Object();

    // The dedicated thread and its handler, released in onDestroy()
    private HandlerThread mDedicatedThread;
    private Handler mDedicatedHandler;

    // Track if the SASNativeAdManager has a pending request
    boolean pendingAdRequest;

    /**
     * Create a NativeAdManager instance associated with the given adPlacement.
     * @param context - the Android context
     * @param adPlacement - the associated adPlacement
     * @throws IllegalArgumentException when provided adPlacement is null
     */
    public SASNativeAdManager(Context context, SASAdPlacement adPlacement) {
        // Checked before anything else, so a rejected instance never starts a handler thread.
        if (adPlacement==null) {
            throw new IllegalArgumentException("placement config can not be null");
        }
        this.context = context;
        adElementProvider = new SASHttpAdElementProvider(context);
        // The application context is used so the shared pixel manager does not hold on to an
        // Activity context.
        pixelManager = SCSPixelManager.getSharedInstance(context.getApplicationContext());
        // The identity hash makes each manager's worker thread name distinct.
        mDedicatedThread = new HandlerThread("SASNativeAdManagerHandlerThread-" + System.identityHashCode(this));
        mDedicatedThread.start();
        // Requests posted to this handler run on the dedicated thread, off the caller's thread.
        mDedicatedHandler = new Handler(mDedicatedThread.getLooper());
        this.adPlacement = adPlacement;
    }

    /**
     * Returns the native ad listener
     * @return the native ad listener
     */
    public synchronized NativeAdListener getNativeAdListener() {
        return nativeAdListener;
    }

    /**
     * Set the native ad listener
     * @param nativeAdListener the native ad listener
     */
    public synchronized void setNativeAdListener(NativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    /**
     * Loads a native ad according to the configuration provided at construction
     * @throws IllegalStateException when SDK is not properly configured
     */
    public void loadNativeAd() throws IllegalStateException {
        loadNativeAd(null);
    }

    /**
     * Loads a native ad according to the configuration provided at construction
     * Use a optional SASBidderAdapter instance to get third party demand into Smart SDK mediation
     *
     * @param bidderAdapter The bidderAdapter used to get ad from/as a third party demand
     */
    public void loadNativeAd(SASBidderAdapter bidderAdapter) throws IllegalStateException {
        // A missing configuration is thrown to the caller rather than reported through the
        // listener.
        if (!SASConfiguration.getSharedInstance().isConfigured()) {
            throw new IllegalStateException("The Smart Display SDK is not yet configured for this application. Please make sure you call 'SASConfiguration.getSharedInstance().configure(CONTEXT, YOUR_SITE_ID, YOUR_BASE_URL)' before making any ad call.");
        }

        // compute expiration time for the whole ad call
        final long expirationTime = System.currentTimeMillis() + SASConfiguration.getSharedInstance().getAdCallTimeout();

        // ensure a request is not already pending
        if (pendingAdRequest) {
            // A second load while one is in flight is rejected through the listener; the in-flight
            // request carries on.
            synchronized (this) {
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdFailedToLoad(new SASPendingRequestException("An ad request is currently pending on this SASNativeAdManager"));
                }
            }
            return;
        }

        // instantiate a proxy NativeAdListener responsible for handling HB demand, handling ad call results and passing the ad call result to the real client
        final NativeAdListener proxyNativeAdListener = new NativeAdListener() {
            @Override
            public void onNativeAdLoaded(final SASNativeAdElement nativeAdElement) {

                // get time remaining for mediation fetch
                final long timeToFetch = expirationTime - System.currentTimeMillis();

                // trigger HB mediation if necessary
                SASMediationAdElement[] mediationAdElements = nativeAdElement.getCandidateMediationAds();
                // Only when candidates exist does mediation run. Its time budget is whatever
                // remains of the ad call timeout, e.g. a 10000 ms timeout with the ad element
                // arriving after 7000 ms leaves 3000 ms. That budget can be zero or negative if
                // the timeout has already passed.
                if (mediationAdElements != null) {
                    // instantiate a SASMediationAdManager

                    // Create a new SASMediationAdManager with custom onAdClick() method so that clicks are counted and forwarded to the native ad element handlers
                    SASMediationAdManager mediationAdManager = new SASMediationAdManager(context, null) {

                        // The SASNativeAdElement that this SASMediationAdManager is linked to
                        final WeakReference<SASNativeAdElement> localNativeAdElement = new WeakReference<>(nativeAdElement);

                        @Override
                        protected void onAdClick() {
                            // The element is held weakly so the mediation manager does not keep it
                            // alive. If it has been collected, the click is ignored.
                            SASNativeAdElement adElement = this.localNativeAdElement.get();
                            if (adElement != null) {
                                adElement.triggerClickCount();
                                SASNativeAdElement.ClickHandler clickHandler = adElement.getClickHandler();
                                if ( clickHandler != null) {
                                    // No view is available for a mediation click, so null is
                                    // passed.
                                    clickHandler.handleClick(null, adElement);
                                }

                                // Manually call clic listener if any - mediation
                                SASNativeAdElement.OnClickListener clickListener = adElement.getOnClickListener();
                                if (clickListener!=null)
                                    clickListener.onNativeAdClick(null, adElement);
                            }
                        }
                    };

                    // Start mediation
                    SASMediationAdElement bestMediationElement = mediationAdManager.fetchAd(mediationAdElements, timeToFetch, nativeAdElement.getInventoryId(), nativeAdElement.getAdCallDate(), nativeAdElement.getNetworkId(), SASFormatType.NATIVE, adPlacement);

                    // check if we are supposed to render a native ad
                    boolean renderingAdMobNativeInHouse = nativeAdElement.getTitle() != null;

                    // Check for no ad
                    if (bestMediationElement!=null || renderingAdMobNativeInHouse) {
                        // bestMediationElement may be null here when the element has its own
                        // title; it is then rendered from its own fields.
                        nativeAdElement.setSelectedMediationAd(bestMediationElement);
                    }
                    else {
                        // no mediation ad - no title - consider it as a no ad case

                        // report no ad pixel
                        String noAdPixelUrl = nativeAdElement.getNoAdUrl();
                        // A null or empty no-ad URL sends no pixel.
                        if (noAdPixelUrl!=null && noAdPixelUrl.length()>0) {
                            pixelManager.callPixel(noAdPixelUrl, true);
                        }

                        // report failure using no ad exception
                        onNativeAdFailedToLoad(new SASNoAdToDeliverException(" No native mediation ad available. Details: " + mediationAdManager.getMediationErrors()));
                        // The failure path already clears the pending flag and notifies the
                        // client, so the success path must be skipped.
                        return;
                    }
                }

                // Cleared before notifying, so the client can start a new load from inside its
                // callback.
                pendingAdRequest = false;
                synchronized (this) {
                    // if there's a listener, call it
                    if (nativeAdListener != null) {
                        // nativeAdListener is the manager's client listener, not this proxy.
                        nativeAdListener.onNativeAdLoaded(nativeAdElement);
                    }
                }
            }

            @Override
            public void onNativeAdFailedToLoad(Exception e) {
                // notify the bidder adapter that the primary SDK lost a price competition
                if (bidderAdapter != null && e instanceof SASNoAdToDeliverException && bidderAdapter.getCompetitionType() == SASBidderAdapter.CompetitionType.Price) {
                    // This runs only for a no-ad result in a price competition. The adapter is
                    // told it won, then asked to render its own demand, in that order.
                    bidderAdapter.primarySDKLostBidCompetition();
                    bidderAdapter.primarySDKRequestedThirdPartyRendering();
                }

                // Cleared before notifying, so the client can retry from inside its callback.
                pendingAdRequest = false;
                synchronized (this) {
                    // if there's a listener, call it
                    if (nativeAdListener != null) {
                        nativeAdListener.onNativeAdFailedToLoad(e);
                    }
                }
            }
        };


        // Set before posting, so a second call made before the worker runs is rejected as pending.
        pendingAdRequest = true;
        // Holding the lock keeps onDestroy from nulling the handler between the null check and
        // post.
        synchronized (handlerLock) {
            if (mDedicatedHandler != null) {
                mDedicatedHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // fetch location if available
                                JSONObject locationJson = null;
                                // Location is read on the worker thread at request time, not when
                                // loadNativeAd is called.
                                Location location = SASLocationManager.getSharedInstance().getLocation();
                                if (location != null) {
                                    try {
                                        // Location JSON is built only when a location is known;
                                        // otherwise the request carries null.
                                        locationJson = new JSONObject();
                                        locationJson.put("longitude", location.getLongitude());
                                        locationJson.put("latitude", location.getLatitude());
                                    } catch (JSONException e) {
                                        // put throws only for NaN or infinite coordinates.
                                        // locationJson then keeps whatever was added before the
                                        // failure and is still sent.
                                        e.printStackTrace();
                                    }
                                }

                                // Create the ad request
                                SASAdRequest adRequest = new SASAdRequest(SASConfiguration.getSharedInstance().getBaseUrl(), adPlacement, locationJson, SASFormatType.NATIVE, false, bidderAdapter, false, null, null);

                                // load ad element
                                adElementProvider.loadNativeAd(adRequest, proxyNativeAdListener);
                            }
                        }
                );
            }
        }

    }


    /**
     * Call this method when the containing Activity is destroyed and you're done with the SASNativeAdManager.
     * It stops the dedicated handler thread.
     */
    public void onDestroy() {
        // This is the same lock loadNativeAd uses to post, so no post can race with the teardown.
        synchronized (handlerLock) {
            if (mDedicatedThread != null) {
                // stop message handler

                mDedicatedThread.quit();
                // With the handler nulled, later loadNativeAd calls post nothing. quit() also
                // drops any request not yet run.
                mDedicatedHandler = null;
                mDedicatedThread = null;
            }
        }
    }
}
