/*
 * Runs a chain of mediation adapters, one at a time, until one delivers an ad for the host view or
 * a shared time budget runs out. fetchAd loads each adapter by class name and picks a listener
 * that matches the view type: banner, interstitial or rewarded video, or native. It posts the
 * adapter request to the main looper, then blocks the calling thread on the listener's monitor
 * until a callback notifies it or the element's time slice ends. On success the element gets a
 * SASMediationAdContent that wraps the adapter for show and destroy, and that element is returned.
 * Error messages per SDK are kept for getMediationErrors, and a tracking JSON covering every
 * attempted request is logged and posted asynchronously.
 */
package com.smartadserver.android.library.mediation;

import android.content.Context;
import android.view.View;

import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.exception.SASAdDisplayException;
import com.smartadserver.android.library.json.SASMediationTrackingJSONFactory;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASMediationAdElement;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASBannerView;
import com.smartadserver.android.library.ui.SASInterstitialManager;
import com.smartadserver.android.library.util.SASConstants;
import com.smartadserver.android.library.util.SASUtil;
import com.smartadserver.android.library.util.logging.SASLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SASMediationAdManager class is responsible to manage the successive call to mediation Adapters for a given {@link SASAdView}
 */

public class SASMediationAdManager {

    /**
     * Log tag for every debug message written by this class.
     */
    private static final String TAG = "SASMediationAdManager";
    /**
     * Handed to each adapter request and used to reach the pixel manager when click count pixels
     * fire.
     */
    private Context context;
    /**
     * Its runtime class decides which adapter interface and listener each element must use. It may
     * be null, in which case the native path is taken and no view size is sent.
     */
    private SASAdView sasAdView;
    /**
     * Winner of the latest fetchAd call. It is reset at the start of each call, so it stays null
     * when no element succeeds.
     */
    private SASMediationAdElement lastMediationAd = null;
    /**
     * Error messages from the latest fetchAd, keyed by SDK name, or by adapter class name when the
     * name is empty. Null until fetchAd first runs.
     */
    private HashMap<String, String> mediationErrors = null;
    /**
     * Created lazily by getRemoteLoggerManager. It is package-visible, so code in the same package
     * can set it before the first error is logged.
     */
    SASRemoteLoggerManager remoteLoggerManager = null;
    /**
     * Keys read from an element's placement config map: placementInfo is passed to the adapter
     * request, and reward holds a JSON object with currency and amount entries used as the default
     * reward.
     */
    private static final String PLACEMENT_INFO_KEY = "placementInfo";
    private static final String REWARD_KEY = "reward";
    private static final String REWARD_CURRENCY_KEY = "currency";
    private static final String REWARD_AMOUNT_KEY = "amount";


    /**
     * Only stores the context and view; no adapter work happens until fetchAd is called.
     */
    public SASMediationAdManager(Context context, SASAdView sasAdView) {
        this.context = context;
        this.sasAdView = sasAdView;
    }

    /**
     * Goes through the mediation chain until one mediation adapter returns an ad
     * @param mediationAdElements	an array of {@link SASMediationAdElement} containing the mediation adapter info for each mediationAd
     * @param timeout		the timeout for the mediation chain in ms
     * @param inventoryId		passed to the mediation tracking JSON
     * @param adCallDate	passed to the mediation tracking JSON
     * @param networkId	passed to the mediation tracking JSON
     * @param formatType	The format of the ad to load
     * @param placement		the placement of the ad, may be null
     * @return				the mediation Ad element if the mediation chain has been successful, null otherwise.
     */
    public SASMediationAdElement fetchAd(SASMediationAdElement[] mediationAdElements, long timeout, long inventoryId, long adCallDate, int networkId, SASFormatType formatType, SASAdPlacement placement) {

        // Both are reset here so the return value and getMediationErrors reflect only this call.
        lastMediationAd = null;
        mediationErrors = new HashMap<>();

        // One absolute deadline covers the whole chain. For example, a 3000 ms timeout and a first
        // adapter that answers after 1200 ms leave about 1800 ms for the next element.
        long mediationDeadline = System.currentTimeMillis()+timeout;

        long splitTimeout;

        // Shared by every element in the chain. The view size entries are set once, while the GDPR
        // entries are overwritten per element, so an element whose config lacks a GDPR key sends
        // null rather than the previous element's value.
        HashMap<String, Object> clientSideParameters = new HashMap<>();
        if(sasAdView != null) {
            // Sizes are passed as strings, so a 320 by 50 view gives "320" and "50". They are read
            // once, at fetch time.
            clientSideParameters.put(SASMediationAdapter.AD_VIEW_HEIGHT_KEY, sasAdView.getHeight()+"");
            clientSideParameters.put(SASMediationAdapter.AD_VIEW_WIDTH_KEY, sasAdView.getWidth()+"");
        }

        // Holds one item per element whose adapter request was actually issued; elements skipped
        // earlier add none.
        ArrayList<SASMediationTrackingJSONFactory.MediationLogItem> mediationLogItemArrayList = new ArrayList<>();
        for (int i =0; i< mediationAdElements.length; i++) {
            // Clamped at 0 so that a passed deadline gives a zero budget rather than a negative
            // one.
            long remainingTime = Math.max(0, (mediationDeadline - System.currentTimeMillis()));

            // The last element takes exactly what is left of the budget.
            if(i == mediationAdElements.length-1) {
                splitTimeout = remainingTime;
            } else {
                // Multiplying by 1f leaves the whole remaining budget to the current element, so
                // both branches give it all the time left. Later elements only get what earlier
                // ones did not use.
                splitTimeout = (long)(remainingTime * 1f);
            }

            final SASMediationAdElement currentMediationAdFinal = mediationAdElements[i];

            // if there is an adView, copy the response of its current ad element to the currentMediationAdFinal
            if (sasAdView != null) {
                // When the view already holds an ad element, its ad response string is copied onto
                // each mediation element before that element is tried.
                SASAdElement currentAdElement = sasAdView.getCurrentAdElement();

                if (currentAdElement != null) {

                    // set the response of the current mediation ad with the response of sasAdView
                    currentMediationAdFinal.setAdResponseString(currentAdElement.getAdResponseString());
                }
            }

            // A missing config map is replaced by an empty one, so the lookups below return null
            // instead of failing. This reference is also captured by the rewarded listener to
            // build the default reward.
            final HashMap<String, String> placementConfigHashMap;
            if(currentMediationAdFinal.getPlacementConfigHashMap() != null) {
                placementConfigHashMap = currentMediationAdFinal.getPlacementConfigHashMap();
            } else {
                placementConfigHashMap = new HashMap<>();
            }
            final String placementInfo =  placementConfigHashMap.get(PLACEMENT_INFO_KEY);

            clientSideParameters.put(SASMediationAdapter.GDPR_APPLIES_KEY, placementConfigHashMap.get(SASMediationAdapter.GDPR_APPLIES_KEY));
            clientSideParameters.put(SASMediationAdapter.GDPR_CONSENT_KEY, placementConfigHashMap.get(SASMediationAdapter.GDPR_CONSENT_KEY));

            String className = currentMediationAdFinal.getMediationAdapterClassName();


            String mediationSDKName = currentMediationAdFinal.getMediationSDKName();

            // An empty or null SDK name falls back to the adapter class name, so errors still land
            // under a usable key.
            if(mediationSDKName == null || mediationSDKName.length() == 0) {
                mediationSDKName = className;
            }

            SASMediationAdapter mediationAdapter = null;
            SASFormatType mediationAdFormatType =  currentMediationAdFinal.getFormatType();


            // format is not the correct one
            if (mediationAdFormatType != formatType) {
                // An element whose declared format differs from the placement's format is skipped
                // before any class loading. It records an error and adds no tracking item.
                String errorMessage = "The format type for the " + currentMediationAdFinal.getMediationSDKName() + " mediation Ad is " + mediationAdFormatType + " whereas " + formatType + " is expected by the placement";

                // put replaces any earlier entry for this name, unlike the failure and timeout
                // paths below, which append with a "|" separator.
                mediationErrors.put(mediationSDKName, errorMessage);

                // log error to remote log server
                getRemoteLoggerManager().logInvalidFormatError(new Exception(errorMessage), formatType, currentMediationAdFinal, SASRemoteLogger.ChannelType.MEDIATION, null);

                continue;

            }


            SASLog.getSharedInstance().logDebug(TAG, "splitTimeout for mediation SDK Adapter " + className + ":" + splitTimeout +" remaining time:" + remainingTime);
            // Extra parameters come from the placement. With a null placement the key is never set
            // during the call.
            if(placement != null) {
                Map<Object, Object> mediationExtraParameters = placement.getMediationExtraParameters();
                clientSideParameters.put(SASMediationAdapter.MEDIATION_EXTRA_PARAMETERS_KEY, mediationExtraParameters);
            }



            try {
                // The adapter is built by reflection through its public no-argument constructor. A
                // missing class, a missing constructor, or a class that does not implement
                // SASMediationAdapter all land in the catch, leave mediationAdapter null and skip
                // the element.
                Class<?> cls = Class.forName(className);
                mediationAdapter = (SASMediationAdapter)cls.getConstructor().newInstance();
            } catch (Exception e) {
                SASLog.getSharedInstance().logDebug(TAG, className+" class can not be instantiated");
                mediationErrors.put(mediationSDKName, e.toString());

                // log error to remote log server
                getRemoteLoggerManager().logMediationError(new Exception(e.toString()), placement, formatType, currentMediationAdFinal);
            }


            // Null here means instantiation failed, so this element produces no request and no
            // tracking item.
            if (mediationAdapter != null) {

                SASMediationAdapterListenerInternal internalAdapterListener;

                // A banner view needs a banner adapter. An interstitial view needs a rewarded
                // video adapter when its expected format is rewarded video, and an interstitial
                // adapter otherwise. Any other view, including null, needs a native adapter. A
                // mismatch records an error, logs it remotely and moves on to the next element.
                if (sasAdView instanceof SASBannerView) {
                    // we create the mediation banner view specializing SASMediationAdapterListener. Using this custom banner listener will notify the adapter about Ad callback calls
                    if (mediationAdapter instanceof SASMediationBannerAdapter) {
                        // Banner callbacks mirror the adapter's full screen and close events as
                        // the MRAID states expanded and default. A click runs the onAdClick hook,
                        // then fires the element's click count pixel.
                        internalAdapterListener = new SASBannerAdapterListenerInternal() {
                            @Override
                            public void onAdFullScreen() {
                                super.onAdFullScreen();
                                //notify the MRAID controller that setState("expanded") has been called.
                                sasAdView.getMRAIDController().setState("expanded");

                            }

                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                //notify the MRAID controller that setState("default") has been called.
                                sasAdView.getMRAIDController().setState("default");

                            }

                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();

                                // Handle inApp behaviour
                                SASMediationAdManager.this.onAdClick();

                                // fire clickCountPixels
                                SCSPixelManager.getSharedInstance(context).callPixel(currentMediationAdFinal.getClickCountUrl(), true);
                            }
                        };
                    } else {
                        String errorMessage = className+" class is not an instance of SASMediationBannerAdapter";
                        SASLog.getSharedInstance().logDebug(TAG, errorMessage);
                        mediationErrors.put(mediationSDKName, errorMessage);

                        // log error to remote log server
                        getRemoteLoggerManager().logMediationError(new Exception(errorMessage), placement, formatType, currentMediationAdFinal);

                        continue;
                    }
                } else if (sasAdView instanceof SASInterstitialManager.InterstitialView) {
                    // if we are in a reward video expected format type context : check if the mediation ad adapter is a SASMediationRewardedVideoAdapter

                    if(SASFormatType.REWARDED_VIDEO == sasAdView.getExpectedFormatType()) {
                        if (mediationAdapter instanceof SASMediationRewardedVideoAdapter) {
                            // we create the mediation interstitial manager specializing SASMediationAdapterListener. Using this custom interstitial manager listener will notify the adapter about Ad callback calls
                            internalAdapterListener = new SASRewardedVideoAdapterListenerInternal() {

                                // Holds the reward between onReward and onAdClosed, so the view
                                // only receives it once the ad is closed.
                                SASReward sasReward = null;

                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();


                                    // send the reward to the ad
                                    if(sasReward != null) {
                                        // Cleared after firing, so a second close event does not
                                        // deliver the same reward twice.
                                        sasAdView.fireReward(sasReward);
                                        // avoid to send multiple time the same reward
                                        sasReward = null;
                                    }

                                    // if the adView is in an interstitial context : close it
                                    sasAdView.executeOnUIThread(new Runnable() {
                                        // The reward is fired before the close is queued on the UI
                                        // thread.
                                        @Override
                                        public void run() {
                                            sasAdView.close();
                                        }
                                    });
                                }

                                // A null reward from the adapter means the default from the
                                // placement config is used. For example, a reward entry of
                                // {"currency":"coins","amount":5} gives SASReward("coins", 5.0).
                                // If the entry is missing, or its JSON lacks either key, the
                                // stored reward becomes null and nothing fires on close.
                                @Override
                                public void onReward(SASReward sasReward) {

                                    // Adapter use default reward expected
                                    if (sasReward == null) {

                                        // default reward case (comes from placement config hashmap extracted from the ad response)
                                        try {
                                            String rewardJSONString = placementConfigHashMap.get(REWARD_KEY);
                                            if (rewardJSONString != null) {
                                                JSONObject rewardJSON = new JSONObject(rewardJSONString);
                                                sasReward = new SASReward(rewardJSON.getString(REWARD_CURRENCY_KEY), rewardJSON.getDouble(REWARD_AMOUNT_KEY));
                                            }
                                        }catch(JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }
                                    // Overwrites any earlier value, so only the last onReward
                                    // before the close counts.
                                    this.sasReward = sasReward;
                                }



                                @Override
                                public void onAdClicked() {
                                    super.onAdClicked();

                                    // Handle inApp behaviour
                                    SASMediationAdManager.this.onAdClick();

                                    //log clickCountPixels
                                    SCSPixelManager.getSharedInstance(context).callPixel(currentMediationAdFinal.getClickCountUrl(), true);
                                }

                                @Override
                                public void onRewardedVideoShown() {
                                    super.onRewardedVideoShown();

                                    // Shown and failed-to-show events are forwarded only when the
                                    // element has content and that content has a listener. The
                                    // content is only attached once the request succeeds.
                                    SASMediationAdContent mediationAdContent = currentMediationAdFinal.getMediationAdContent();
                                    if (mediationAdContent != null && mediationAdContent.getListener() != null) {
                                        mediationAdContent.getListener().onMediationAdShown();
                                    }

                                }

                                @Override
                                public void onRewardedVideoFailedToShow(String reason) {
                                    super.onRewardedVideoFailedToShow(reason);
                                    SASMediationAdContent mediationAdContent = currentMediationAdFinal.getMediationAdContent();
                                    if (mediationAdContent != null && mediationAdContent.getListener() != null) {
                                        mediationAdContent.getListener().onMediationAdFailedToShow(reason);
                                    }

                                    // if the adView is in an interstitial context : close it
                                    sasAdView.executeOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sasAdView.close();
                                        }
                                    });

                                }

                            };
                        } else {
                            String errorMessage = className+" class is not an instance of SASMediationRewardedVideoAdapter";
                            SASLog.getSharedInstance().logDebug(TAG, errorMessage);
                            mediationErrors.put(mediationSDKName, errorMessage);

                            // log error to remote log server
                            getRemoteLoggerManager().logMediationError(new Exception(errorMessage), placement, formatType, currentMediationAdFinal);

                            continue;
                        }
                    } else {
                        // we create the mediation interstitial manager specializing SASMediationAdapterListener. Using this custom interstitial manager listener will notify the adapter about Ad callback calls
                        if (mediationAdapter instanceof SASMediationInterstitialAdapter) {

                            // On close the view is closed on the UI thread. A click runs onAdClick
                            // and fires the click count pixel, and shown or failed-to-show events
                            // go to the content listener.
                            internalAdapterListener = new SASInterstitialAdapterListenerInternal() {

                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();

                                    // if the adView is in an interstitial context : close it
                                    sasAdView.executeOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sasAdView.close();
                                        }
                                    });
                                }

                                @Override
                                public void onAdClicked() {
                                    super.onAdClicked();

                                    // Handle inApp behaviour
                                    SASMediationAdManager.this.onAdClick();

                                    //log clickCountPixels
                                    SCSPixelManager.getSharedInstance(context).callPixel(currentMediationAdFinal.getClickCountUrl(), true);
                                }

                                @Override
                                public void onInterstitialShown() {
                                    super.onInterstitialShown();

                                    SASMediationAdContent mediationAdContent = currentMediationAdFinal.getMediationAdContent();
                                    if (mediationAdContent != null && mediationAdContent.getListener() != null) {
                                        mediationAdContent.getListener().onMediationAdShown();
                                    }

                                }

                                @Override
                                public void onInterstitialFailedToShow(String reason) {
                                    super.onInterstitialFailedToShow(reason);
                                    SASMediationAdContent mediationAdContent = currentMediationAdFinal.getMediationAdContent();
                                    if (mediationAdContent != null && mediationAdContent.getListener() != null) {
                                        mediationAdContent.getListener().onMediationAdFailedToShow(reason);
                                    }

                                    // if the adView is in an interstitial context : close it
                                    sasAdView.executeOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sasAdView.close();
                                        }
                                    });

                                }

                            };

                        } else {
                            String errorMessage = className+" class is not an instance of SASMediationInterstitialAdapter";
                            SASLog.getSharedInstance().logDebug(TAG, errorMessage);
                            mediationErrors.put(mediationSDKName, errorMessage);

                            // log error to remote log server
                            getRemoteLoggerManager().logMediationError(new Exception(errorMessage), placement, formatType, currentMediationAdFinal);

                            continue;
                        }
                    }

                } else {

                    // native ad context: the adapter must be a SASMediationNativeAdAdapter
                    if (mediationAdapter instanceof SASMediationNativeAdAdapter) {

                        // A native click only runs the onAdClick hook; unlike the other listeners,
                        // it fires no click count pixel.
                        internalAdapterListener = new SASNativeAdAdapterListenerInternal() {

                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();

                                // Handle inApp behaviour
                                SASMediationAdManager.this.onAdClick();
                            }

                        };

                    } else {
                        String errorMessage = className+" class is not an instance of SASMediationNativeAdAdapter";
                        SASLog.getSharedInstance().logDebug(TAG, errorMessage);
                        mediationErrors.put(mediationSDKName, errorMessage);

                        // log error to remote log server
                        getRemoteLoggerManager().logMediationError(new Exception(errorMessage), placement, formatType, currentMediationAdFinal);

                        continue;
                    }

                }



                // Final copies let the posted runnable, and the content objects built on success,
                // reach this iteration's adapter and listener.
                final SASMediationAdapter mediationAdapterFinal = mediationAdapter;
                final SASMediationAdapterListenerInternal adapterListenerFinal = internalAdapterListener;

                // Start time for this element's tracking duration, which covers the request and
                // the wait.
                long startTimeStamp = System.currentTimeMillis();
                // Tracking outcome label. It becomes "ad", "noad" or "timeout" below, and stays
                // "error" for a failure response.
                String mediationResponse = "error";
                // The request is posted while this thread holds the listener's monitor, and a
                // callback that synchronizes on the listener before notifying (as adRequestFailed
                // does) cannot run until wait releases that monitor, so the wake-up cannot be
                // lost. Because the runnable runs on the main looper, fetchAd has to run on
                // another thread for the request to start during the wait.
                int adapterResponse;

                // call the ad request method of the adapter on the UIThread and wait for the response for the splitTimeout time.
                synchronized (adapterListenerFinal) {

                    // request the ad from the adapter on the main thread
                    SASUtil.getMainLooperHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The request method follows the view type. For an interstitial view
                            // it also follows the element's own format: INTERSTITIAL calls
                            // requestInterstitialAd and any other format calls
                            // requestRewardedVideoAd. A null placementInfo is sent as an empty
                            // string.
                            if(sasAdView instanceof SASBannerView) {
                                ((SASMediationBannerAdapter)mediationAdapterFinal).requestBannerAd(context, placementInfo != null ? placementInfo : "",clientSideParameters, (SASBannerAdapterListenerInternal) adapterListenerFinal);
                            } else if(sasAdView instanceof SASInterstitialManager.InterstitialView) {
                                if (currentMediationAdFinal.getFormatType() == SASFormatType.INTERSTITIAL) {
                                    ((SASMediationInterstitialAdapter)mediationAdapterFinal).requestInterstitialAd(context, placementInfo != null ? placementInfo : "",clientSideParameters, (SASInterstitialAdapterListenerInternal) adapterListenerFinal);
                                } else {
                                    ((SASMediationRewardedVideoAdapter)mediationAdapterFinal).requestRewardedVideoAd(context, placementInfo != null ? placementInfo : "",clientSideParameters, (SASRewardedVideoAdapterListenerInternal) adapterListenerFinal);
                                }
                            } else {
                                ((SASMediationNativeAdAdapter)mediationAdapterFinal).requestNativeAd(context, placementInfo != null ? placementInfo : "",clientSideParameters, (SASNativeAdAdapterListenerInternal) adapterListenerFinal);
                            }
                        }
                    });

                    // With a zero budget there is no wait, but the request is still posted. The
                    // response read right after falls into the timeout branch while it is still
                    // NO_RESPONSE.
                    if(splitTimeout > 0) {
                        try {
                            // A single wait that ends on notify, on timeout or on interruption; in
                            // every case the current response is then read.
                            adapterListenerFinal.wait(splitTimeout);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Read while still holding the monitor, so a synchronized callback cannot
                    // change it during the read.
                    adapterResponse = adapterListenerFinal.getResponse();
                }


                // On success the element becomes the result and gets content that wraps the
                // adapter. The loop stops once the tracking item has been added.
                if (adapterResponse == SASMediationAdapterListenerInternal.RESPONSE_SUCCESS) {
                    mediationResponse = "ad";
                    // we set last valid MediationAd as the current one
                    lastMediationAd = currentMediationAdFinal;


                    // set the MRAIDController state according to the ad type
                    if (sasAdView instanceof SASBannerView) {
                        // The adapter's banner size replaces the element's size only when both
                        // values are above -1. For example, 300 and 250 set 300x250, while -1 for
                        // either value keeps the size already on the element.
                        int width = ((SASBannerAdapterListenerInternal) adapterListenerFinal).getBannerWidth();
                        int height = ((SASBannerAdapterListenerInternal) adapterListenerFinal).getBannerHeight();

                        if(width > -1 && height > -1) {
                            // update the SASMediationAdElement sizes according to new ones received from the sdk adapter
                            currentMediationAdFinal.setWidth(width);
                            currentMediationAdFinal.setHeight(height);
                        }

                        // switch mraid states
                        sasAdView.getMRAIDController().setState("default");


                        // This content hands out the adapter's banner view, and destroy is
                        // forwarded to the adapter.
                        currentMediationAdFinal.setMediationAdContent(new SASMediationAdContent() {


                            // return mediatedAdView = html content from the SDK
                            @Override
                            public View getMediatedAdView() {
                                return ((SASBannerAdapterListenerInternal) adapterListenerFinal).getMediatedBanner();
                            }

                            @Override
                            public void show(SASMediationAdContentListener mediationAdContentListener) throws SASAdDisplayException {
                                super.show(mediationAdContentListener);
                            }

                            @Override
                            public void onDestroy() {
                                mediationAdapterFinal.onDestroy();
                            }

                            @Override
                            public SASMediationNativeAdContent getNativeAdContent() {
                                return null;
                            }
                        });

                    } else if (sasAdView instanceof SASInterstitialManager.InterstitialView) {

                        // if MRAID state is "loading", this is the first ad and we must switch to default (callReady) for opening the interstitialView
                        if("loading".equals(sasAdView.getMRAIDController().getState())) {
                            // switch mraid states
                            sasAdView.getMRAIDController().setState("default");
                            // we also need to set the close property to "use Custom" in order for the CloseButton to be hidden.
                            sasAdView.getMRAIDController().setExpandUseCustomCloseProperty(true);
                        }

                        // Interstitial content is shown by the adapter itself, so
                        // getMediatedAdView returns null. Any exception from showInterstitial is
                        // rethrown as SASAdDisplayException, whose message is "null" when the
                        // cause has none.
                        if (currentMediationAdFinal.getFormatType() == SASFormatType.INTERSTITIAL) {

                            currentMediationAdFinal.setMediationAdContent(new SASMediationAdContent() {



                                @Override
                                public void show(SASMediationAdContentListener mediationAdContentListener) throws SASAdDisplayException {
                                    super.show(mediationAdContentListener);

                                    try {
                                        ((SASMediationInterstitialAdapter)mediationAdapterFinal).showInterstitial();
                                    } catch (Exception e) {
                                        throw new SASAdDisplayException(""+e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onDestroy() {
                                    mediationAdapterFinal.onDestroy();
                                }

                                // return null since the SDK ad is displayed on its own and does not need to be wrapped into the InterstitialView
                                @Override
                                public View getMediatedAdView() {
                                    return null;
                                }

                                @Override
                                public SASMediationNativeAdContent getNativeAdContent() {
                                    return null;
                                }
                            });

                        } else {
                            // if this is a reward video ad
                            currentMediationAdFinal.setMediationAdContent(new SASMediationAdContent() {



                                @Override
                                public void show(SASMediationAdContentListener mediationAdContentListener) throws SASAdDisplayException {
                                    super.show(mediationAdContentListener);

                                    try {
                                        ((SASMediationRewardedVideoAdapter)mediationAdapterFinal).showRewardedVideoAd();
                                    } catch (Exception e) {
                                        throw new SASAdDisplayException(""+e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onDestroy() {
                                    mediationAdapterFinal.onDestroy();
                                }

                                @Override
                                public View getMediatedAdView() {
                                    return null;
                                }

                                @Override
                                public SASMediationNativeAdContent getNativeAdContent() {
                                    return null;
                                }
                            });
                        }

                    } else  {
                        // add content for native ad
                        currentMediationAdFinal.setMediationAdContent(new SASMediationAdContent() {

                            // Native content has no view. The native content is read from the
                            // listener each time it is requested.
                            @Override
                            public View getMediatedAdView() {
                                return null;
                            }

                            @Override
                            public SASMediationNativeAdContent getNativeAdContent() {
                                return ((SASNativeAdAdapterListenerInternal) adapterListenerFinal).getMediationNativeAdContent();
                            }

                            @Override
                            public void show(SASMediationAdContentListener mediationAdContentListener) throws SASAdDisplayException {
                                super.show(mediationAdContentListener);
                            }

                            @Override
                            public void onDestroy() {
                                mediationAdapterFinal.onDestroy();
                            }
                        });
                    }


                } else if (adapterResponse == SASMediationAdapterListenerInternal.RESPONSE_FAILURE || adapterResponse == SASMediationAdapterListenerInternal.RESPONSE_NOAD) {
                    // handle in case of error or noAd response

                    String errorMessage = adapterListenerFinal.getError();
                    // A no-ad answer is only recorded locally, while a failure is also sent to the
                    // remote logger.
                    if (adapterResponse == SASMediationAdapterListenerInternal.RESPONSE_NOAD) {
                        mediationResponse = "noad";
                    } else {
                        // log error to remote log server
                        getRemoteLoggerManager().logMediationError(new Exception(errorMessage), placement, formatType, currentMediationAdFinal);
                    }

                    // Errors for the same SDK name are joined with "|". For example, two elements
                    // of one network that both return no ad give "msg1|msg2".
                    String previousMediationError = mediationErrors.get(mediationSDKName);
                    if(previousMediationError != null) {
                        errorMessage = previousMediationError + "|" + errorMessage;
                    }

                    mediationErrors.put(mediationSDKName, errorMessage);

                } else {

                    // handle in case of timeout
                    String errorMessage = "the mediation adapter "+className+" Ad network did not respond in "+splitTimeout+" ms";

                    // Any response other than success, failure or no ad, including NO_RESPONSE,
                    // lands here. The message quotes the element's time budget.
                    getRemoteLoggerManager().logAdLoadingTimeout(new Exception(errorMessage), placement, formatType, currentMediationAdFinal, null, SASRemoteLogger.ChannelType.MEDIATION);

                    mediationResponse = "timeout";
                    String previousMediationError = mediationErrors.get(mediationSDKName);
                    if(previousMediationError != null) {
                        errorMessage = previousMediationError + "|" + errorMessage;
                    }
                    mediationErrors.put(mediationSDKName, errorMessage);
                }

                // The rank is i + 1, the element's 1-based position in the input array, so skipped
                // elements leave gaps in the ranks.
                long durationMS = System.currentTimeMillis() - startTimeStamp;
                // mediation log item create with each loop to choose network
                SASMediationTrackingJSONFactory.MediationLogItem mediationLogItem = new SASMediationTrackingJSONFactory.MediationLogItem(currentMediationAdFinal.getInsertionId(), durationMS, mediationResponse, i + 1, currentMediationAdFinal.getMediationSDKName());
                mediationLogItemArrayList.add(mediationLogItem);

                // The loop stops at the first success; otherwise it tries the next element with
                // the time that is left.
                if(adapterResponse == SASMediationAdapterListenerInternal.RESPONSE_SUCCESS) {
                    break;
                }
            }


        }



        // log tracking infos
        if(mediationLogItemArrayList.size() > 0) {

            // Tracking is built only when at least one request was issued. It is printed, then
            // posted without waiting for the server.
            JSONObject jsonObject = SASMediationTrackingJSONFactory.createTrackingJSON(inventoryId, adCallDate, mediationLogItemArrayList,SASConstants.SDK_VERSION_ID, networkId);

            logTrackingJSON(jsonObject);
            sendTrackingJSON(jsonObject);
        }

        SASLog.getSharedInstance().logDebug(TAG, "Mediation SDK errors "+mediationErrors);

        // Null when every element was skipped, failed, returned no ad or timed out, or when the
        // array was empty.
        return lastMediationAd;

    }

    /**
     * The first error creates the manager and later errors reuse it. There is no synchronization
     * here, and fetchAd is its only caller.
     */
    private SASRemoteLoggerManager getRemoteLoggerManager() {

        if(remoteLoggerManager == null) {
            remoteLoggerManager = new SASRemoteLoggerManager();
        }

        return remoteLoggerManager;

    }


    /**
     * The method makes a network call to log the mediation infos.
     */
    private void sendTrackingJSON(JSONObject jsonObject) {

        // The JSON is posted as UTF-8 application/json through the shared OkHttp client. enqueue
        // runs the call on OkHttp's threads, so this method returns at once.
        OkHttpClient client = SCSUtil.getSharedOkHttpClient();

        // this is a post to the postEndPoint with the originally given parameters
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        // builds the request
        Request request = new Request.Builder().url("https://mediation-log.example/api/mediationLog").post(body).build();

        // asynchronously calls the backend
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Closing the response releases its connection back to the shared client; the
                    // body is never read.
                    response.close();
                } catch (Exception ignored) {
                    // ignored
                }
            }


            // Failures are dropped and the tracking post is not retried.
            @Override
            public void onFailure(Call call, IOException e) {
                //ignored
            }
        });

    }

    /**
     * debug method to check what is sent to the server
     */
    private void logTrackingJSON(JSONObject jsonObject) {
        try {
            // toString(1) indents nested JSON by one space per level.
            SASLog.getSharedInstance().logInfo("AdKit - Mediation Infos :" + jsonObject.toString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * returns the mediation errors for the last ad serving process
     */
    public HashMap<String, String> getMediationErrors() {
        // Returns the live map rather than a copy, so it is replaced when fetchAd runs again. Null
        // before the first fetchAd.
        return mediationErrors;
    }

    /**
     * Hook run by the banner, interstitial, rewarded and native click callbacks. It does nothing
     * here, so subclasses decide how a click is handled.
     */
    protected void onAdClick() {
        // to be overridden by subclasses
    }

}
