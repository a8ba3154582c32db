package com.smartadserver.android.instreamsdk.admanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.browser.customtabs.CustomTabsIntent;

import com.smartadserver.android.coresdk.components.openmeasurement.SCSOpenMeasurementManager;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLogUtils;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;
import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEventDefaultFactory;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityManager;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityManagerInterface;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityManagerListener;
import com.smartadserver.android.coresdk.components.viewabilitymanager.SCSViewabilityStatus;
import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.util.SCSAppUtil;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUrlUtil;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.vast.SCSVastAd;
import com.smartadserver.android.coresdk.vast.SCSVastAdInline;
import com.smartadserver.android.coresdk.vast.SCSVastConstants;
import com.smartadserver.android.coresdk.vast.SCSVastManager;
import com.smartadserver.android.coresdk.vast.SCSVastParsingException;
import com.smartadserver.android.coresdk.vast.SCSVastTimeoutException;
import com.smartadserver.android.coresdk.vast.SCSVastTrackingEvent;
import com.smartadserver.android.coresdk.vast.SCSVastTrackingEventFactory;
import com.smartadserver.android.coresdk.vast.SCSVastUniversalAdId;
import com.smartadserver.android.instreamsdk.SVSContentPlayerPlugin;
import com.smartadserver.android.instreamsdk.adplayer.SVSAdPlaybackEvent;
import com.smartadserver.android.instreamsdk.adplayer.SVSAdPlayer;
import com.smartadserver.android.instreamsdk.adplayer.SVSMediaURIProvider;
import com.smartadserver.android.instreamsdk.adplayer.exception.SVSAdPlaybackException;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRulesUtils;
import com.smartadserver.android.instreamsdk.components.SVSVideoTrackingEventManager;
import com.smartadserver.android.instreamsdk.components.SVSVideoTrackingEventManagerDefault;
import com.smartadserver.android.instreamsdk.components.SVSViewabilityTrackingEvent;
import com.smartadserver.android.instreamsdk.components.SVSViewabilityTrackingEventManager;
import com.smartadserver.android.instreamsdk.components.SVSViewabilityTrackingEventManagerDefault;
import com.smartadserver.android.instreamsdk.components.remotelogger.SVSRemoteLogger;
import com.smartadserver.android.instreamsdk.components.remotelogger.SVSRemoteLoggerManager;
import com.smartadserver.android.instreamsdk.components.remotelogger.SVSRemoteLoggerManagerDataSource;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adbreak.event.SVSAdBreakEvent;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.model.adobjects.media.SVSVideoMediaAdObject;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;
import com.smartadserver.android.instreamsdk.model.contentdata.SVSContentData;
import com.smartadserver.android.instreamsdk.network.SVSHttpPOSTHelper;
import com.smartadserver.android.instreamsdk.ui.SVSAdPlayerControls;
import com.smartadserver.android.instreamsdk.ui.SVSAdPlayerMainUI;
import com.smartadserver.android.instreamsdk.util.SVSConfiguration;
import com.smartadserver.android.instreamsdk.util.SVSConstants;
import com.smartadserver.android.instreamsdk.util.SVSLibraryInfo;
import com.smartadserver.android.instreamsdk.util.logging.SVSLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SVSAdManager's main feature is to drive the logic behind Instream ad management.
 * An SVSAdManager instance orchestrates all ad *rules*, ad *break* and ad *objects*
 */
@SuppressWarnings("unused")
public class SVSAdManager implements
        SVSAdPlayerControls.AdPlayerControlsListener,
        SVSAdBreakManagerListener,
        SCSViewabilityManagerListener,
        SVSRemoteLoggerManagerDataSource,
        SVSAdPlaybackEvent.OnAdPlaybackEventListener {

    private static final String TAG = "SVSAdManager";

    // key of the event name in video event parameters.
    private static final String VIDEO_EVENT_NAME_PARAMETER = "eventName";

    private static final String OPEN_MEASUREMENT_SPECIAL_URL = "OPEN_MEASUREMENT_EVENT";

    /**
     * Private context used by the SVSAdManager. Must be valid during the whole lifetime of the SVSAdManager.
     */
    private final Context context;

    /**
     * The {@link Handler} used to fire {@link UIInteractionListener} and {@link AdManagerListener} events.
     */
    private Handler listenerHandler;

    /**
     * The {@link SVSHttpPOSTHelper} instance used to perform SDK network calls.
     */
    private final SVSHttpPOSTHelper httpPOSTHelper;

    /**
     * The {@link SCSPixelManager} instance.
     */
    private final SCSPixelManager pixelManager;

    /**
     * The AdPlacement object that contains the placement info used to generate the ad calls of this SVSAdManager. This variable is set in the constructor of this class.
     */
    private final SVSAdPlacement adPlacement;

    /**
     * List of  {@link SVSAdRule} found during creation of this SVSAdManager. Set in the constructor of this class.
     */
    private final List<SVSAdRule> adRuleList;

    /**
     * AdPlayerConfiguration used to specify ad player parameters.
     */
    private final SVSAdPlayerConfiguration adPlayerConfiguration;

    /**
     * Additional {@link SVSContentData}. Used for ad targeting purpose. This variable is set in the constructor of this class.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final SVSContentData contentData;

    /**
     * The single 'OkHttpClient' instance  used to perform/monitor ad/pixels calls.
     */
    private OkHttpClient okHttpClient;

    /**
     * Keeps track of asynchronous ad/content requests.
     */
    private boolean adRequestInProgress = false;

    private Call currentAdCall = null;

    /**
     * {@link Timer} used to monitor VAST tag fetching time out.
     */
    private final Timer requestMonitoringTimer = new Timer();

    /**
     * Current {@link SCSVastManager} holding VAST object waiting to be displayed.
     */
    private SCSVastManager currentVastManager = null;

    /**
     * The main SVSVideoKit ui views holder
     */
    SVSAdPlayerMainUI mainLayout;

    /**
     * The {@link SVSContentPlayerPlugin} implementation that this SVSAdManager instance will use to get information about the
     * content that play when the SVSAdManager instance has finished to display ads.
     */
    private SVSContentPlayerPlugin contentPlayerPlugin;

    /**
     * The SVSAdBreakManager instance managing internal content player monitoring and ad break triggering.
     */
    private SVSAdBreakManager currentAdBreakManager = null;

    /**
     * Determines whether or not this SVSAdManager has already been started.
     * Initially false. Set to true during the first call to {@link #start(SVSContentPlayerPlugin)}
     */
    private boolean wasStarted = false;

    /**
     * List of {@link AdBreakEventListener} registered on this SVSAdManager
     */
    @Deprecated
    private final Set<AdBreakEventListener> adBreakEventListeners = new HashSet<>();

    /**
     * List of {@link AdManagerListener} registered on this SVSAdManager
     */
    private final Set<AdManagerListener> adManagerListeners = new HashSet<>();

    /**
     * Ad break play anticipation time. Fixed at 5000 ms
     */
    private int anticipationTime = 5000;

    /**
     * List of {@link UIInteractionListener} registered on this SVSAdManager
     */
    private final Set<UIInteractionListener> UIInteractionListeners = new HashSet<>();

    /**
     * True if the current content has completed. Do not modify this value directly to change the state of the content, use {@link #notifyContentHasCompleted()}
     */
    private boolean contentHasCompleted = false;

    /**
     * True if the current content playing has already started an ad break
     */
    private boolean adBreakHasStarted = false;

    /**
     * Holds the current ad object played
     */
    private SVSAdObject currentAdObjectBeingPlayed = null;

    /**
     * Holds the ad rule selected for current content duration.
     */
    private SVSAdRule selectedAdRule = null;

    /**
     * Holds the ad rule data selected for current ad break.
     */
    private SVSAdRuleData selectedAdRuleData = null;

    /**
     * Holds the current channel type used to display ads.
     */
    private SVSRemoteLogger.ChannelType currentChannelType = SVSRemoteLogger.ChannelType.UNKNOWN;

    private boolean adBreakPlayRequested;
    private boolean adBreakReadyToBePlayed;
    // marks the end of the ads playlist
    private static Object POISON_PILL = new Object();

    private boolean isStalled = false;
    private int currentAdPodPosition = 0;
    private SVSVideoTrackingEventManager videoTrackingEventManager;
    private SCSViewabilityManagerInterface viewabilityManager;
    private SVSViewabilityTrackingEventManager viewabilityTrackingEventManager;

    private boolean adBreakWasTerminated = false;


    ExecutorService executorService = Executors.newFixedThreadPool(3);
    Future<Void> currentPlayFirstAdFuture = null;


    private final SVSRemoteLoggerManager remoteLoggerManager;

    private LinkedBlockingQueue<Object> adsPlaylist = new LinkedBlockingQueue<>();
    ArrayList<SVSAdObject> playedAds = new ArrayList<>();
    HashSet<SCSVastUniversalAdId> playedCreativesUniversalAdIds = new HashSet<>();

    Future<Void> fillPlaylistFuture = null;
    private Callable<Void> playNextAdInPlaylistCallable;


    /**
     * SVSAdManager constructor. Use this constructor to manually instantiate an SVSAdManager.
     * If some parameters is null then the following default values will be used :
     * <ul>
     * <li>ad rules : {@link SVSConfiguration#getDefaultAdRules()}</li>
     * <li>ad player configuration : {@link SVSConfiguration#getDefaultAdPlayerConfiguration()}</li>
     * <li>content data : none</li>
     * </ul>
     * Note : SVSAdManager should be started by calling {@link #start(SVSContentPlayerPlugin)}
     * when the content is ready to play.
     *
     * @param adPlacement           The ad placement, must not be null.
     * @param adRules               The ad rules. Can be null. In that case the default ad rules defined in SVSConfiguration are used.
     * @param adPlayerConfiguration The ad player configuration. Can be null. In that case the default ad player configuration defined in SVSConfiguration is used.
     * @param contentData           The content data.
     * @throws IllegalArgumentException If the given SVSAdPlacement is null, this exception is thrown.
     */
    public SVSAdManager(Context context,
                        SVSAdPlacement adPlacement,
                        SVSAdRule[] adRules,
                        SVSAdPlayerConfiguration adPlayerConfiguration,
                        SVSContentData contentData) throws IllegalArgumentException {

        if (adPlacement == null) {
            throw new IllegalArgumentException("SVSAdPlacement parameter can not be null");
        }

        // The application context is kept so the manager does not hold on to an Activity. The UI
        // and the shared helpers still receive the given context.
        this.context = context.getApplicationContext();

        // Listener events are delivered on the creating thread's looper. If that thread has no
        // looper, the main looper is used.
        Looper threadLooper = Looper.myLooper();
        if (threadLooper == null) {
            threadLooper = Looper.getMainLooper();
        }

        listenerHandler = new Handler(threadLooper);
        httpPOSTHelper = SVSHttpPOSTHelper.getSharedInstance(context);
        pixelManager = SCSPixelManager.getSharedInstance(context);

        // set the passed AdPlacement
        this.adPlacement = adPlacement;

        // process and set the passed ad rules list
        if (adRules == null) {
            adRules = SVSConfiguration.getSharedInstance().getDefaultAdRules();
        }
        adRuleList = SVSAdRulesUtils.normalizeAndOrderAdRules(adRules);


        if (adPlayerConfiguration != null) {
            this.adPlayerConfiguration = adPlayerConfiguration;
        } else {
            this.adPlayerConfiguration = SVSConfiguration.getSharedInstance().getDefaultAdPlayerConfiguration();
        }

        // set the passed content data
        this.contentData = contentData;

        mainLayout = new SVSAdPlayerMainUI(context);

        // Configure the main UI layout that holds the ad player and the player controls
        mainLayout.setAdPlayerConfiguration(this.adPlayerConfiguration);
        getAdPlayer().addAdPlaybackEventListener(this);
        // Video events reported by the ad player are forwarded only while a tracking manager
        // exists, that is after the first ready-to-start event.
        getAdPlayer().setVideoTrackingEventListener(resourceValue -> {
            if (videoTrackingEventManager != null) {
                videoTrackingEventManager.trackVideoEvent(resourceValue);
            }
        });

        getAdPlayerControls().setAdPlayerControlsListener(this);


        remoteLoggerManager = createRemoteLoggerManager();
    }

    protected SVSRemoteLoggerManager createRemoteLoggerManager() {
        return new SVSRemoteLoggerManager(this);
    }

    SVSAdPlayer getAdPlayer() {
        return mainLayout.getAdPlayer();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setCreativeMediaURIProvider(SVSMediaURIProvider uriProvider) {
        mainLayout.getAdPlayer().setCreativeMediaURIProvider(uriProvider);
    }

    private SVSAdPlayerControls getAdPlayerControls() {
        return mainLayout.getAdPlayerControls();
    }

    private SVSAdObject createAdObjectFromVastAd(SCSVastAdInline vastAd) throws SVSAdObject.InvalidVastAdException {

        SVSAdObject adObject = new SVSAdObject(vastAd, adPlayerConfiguration.getPublisherOptions().isEnableVPAID());

        // With the universal ad id policy on, an ad with no universal ad id is rejected as
        // invalid. It then goes through the error pixels and the passback logic.
        if (adPlayerConfiguration.getPublisherOptions().isEnableUniversalAdIdControlPolicy()) {
            if (adObject.getUniversalAdIdList().size() == 0) {
                throw new SVSAdObject.InvalidVastAdException("No valid Universal Ad Id found", SCSVastConstants.VastError.SMART_VAST_ERROR_UNIVERSAL_AD_ID_REJECTED, vastAd, vastAd.getErrorUrls());
            }
        }

        return adObject;
    }


    private void tryToPlayPassback(long timeoutTimestamp) {

        Callable<Void> playPassbackCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SVSAdObject adObject = null;

                // Passbacks are tried one by one until one builds a valid ad object, none remain,
                // or the budget runs out. Each invalid passback fires its own error pixels.
                while (adObject == null) {

                    long timeBeforeTotalTimeout = timeoutTimestamp - System.currentTimeMillis();
                    if (timeBeforeTotalTimeout <= 0) {
                        break;
                    }
                    SCSVastAdInline passbackAd;
                    try {
                        if (currentVastManager == null) {
                            throw new SCSVastTimeoutException();
                        }
                        passbackAd = currentVastManager.getNextPassbackAd(timeBeforeTotalTimeout);
                    } catch (SCSVastTimeoutException e) {
                        SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_TOTAL_TIMEOUT, null, null);
                        break;
                    }

                    if (passbackAd != null) {

                        try {
                            adObject = createAdObjectFromVastAd(passbackAd);
                        } catch (SVSAdObject.InvalidVastAdException invalidVastAdException) {
                            SCSUtil.callErrorPixels(invalidVastAdException.getErrorPixels(), invalidVastAdException.getVastError().getVastErrorCode(), pixelManager);
                            SCSRemoteLogUtils.logVastError(remoteLoggerManager, invalidVastAdException.getVastError(), null, currentVastManager.getVastXML());
                        }

                    } else {
                        // break if there is no next passback ad
                        break;
                    }
                }

                // The playlist fill starts even if no passback was found. Ads from the pod can
                // still follow, and the fill is what eventually enqueues the poison pill.
                fillAdPodPlaylistIfNecessary();

                if (adObject != null) {
                    // start playing an appropriate ad object

                    mainLayout.setProgressBarVisibility(true);

                    playAd(adObject, timeoutTimestamp);
                } else {
                    // either no passback ad or timeout hit

                    playNextAdInPlaylistOrResumeContent();
                }

                return null;
            }
        };

        // If the time is already spent, no worker is submitted. The ad break ends here, and the
        // error logged depends on whether any ad of the pod has started.
        if (timeoutTimestamp > System.currentTimeMillis()) {
            executorService.submit(playPassbackCallable);
        } else {
            terminateAdBreak("Could not play any ad of the ad break (including passbacks) before timeout");

            SCSVastConstants.VastError errorToLog;
            // Log the right error depending on where the ad break failed
            if (currentAdPodPosition == 0) {
                errorToLog = SCSVastConstants.VastError.SMART_VAST_ERROR_TOTAL_TIMEOUT;
            } else {
                errorToLog = SCSVastConstants.VastError.VAST_LINEAR_ERROR_MEDIA_FETCH_TIMEOUT;
            }
            SCSRemoteLogUtils.logVastError(remoteLoggerManager, errorToLog, null, null);
        }
    }

    private synchronized void playAd(SVSAdObject adObject, long timeoutTimestamp) {

        // After onDestroy, `currentAdBreakManager` is null, so late calls from worker threads do
        // not load anything into the player.
        if (currentAdBreakManager != null) {

            SVSLog.getSharedInstance().logInfo("Playback requested for Ad with Id:\"" + adObject.getAdId() + "\"");

            if (adPlayerConfiguration.getPublisherOptions().isEnableUniversalAdIdControlPolicy()) {
                List<SCSVastUniversalAdId> universalAdIds = adObject.getUniversalAdIdList();

                boolean isRedundantCreative = false;

                // The played-ads set is read under the `playedAds` lock.
                // playNextAdInPlaylistOrResumeContent fills that set from another thread under the
                // same lock.
                synchronized (playedAds) {
                    for (SCSVastUniversalAdId universalAdId : universalAdIds) {
                        if (playedCreativesUniversalAdIds.contains(universalAdId)) {
                            isRedundantCreative = true;
                            break;
                        }
                    }
                }

                // A creative whose universal ad id has already been played in this ad break is not
                // loaded. It is reported as failed to start with progress -2, which sends it
                // through the error pixels and the passback path.
                if (isRedundantCreative) {
                    // failed to start, with universal ad id rejected as progress value
                    onAdPlaybackEvent(new SVSAdPlaybackEvent(SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START, adObject, timeoutTimestamp, SVSAdPlaybackEvent.UNIVERSAL_AD_ID_POLICY_REJECTED_PROGRESS));
                    return;
                }
            }

            remoteLoggerManager.mediaLoadingDidStart();

            // Inject the ad to the visual player
            getAdPlayer().loadAd(adObject, timeoutTimestamp);
        }
    }

    @Override
    public void onAdPlaybackEvent(SVSAdPlaybackEvent svsAdPlaybackEvent) {


        int eventType = svsAdPlaybackEvent.getType();

        // ready to start, started and failed to start events may concern an ad that is not the current one
        boolean isCorrectAdObject = eventType == SVSAdPlaybackEvent.AD_PLAYBACK_READY_TO_START ||
                eventType == SVSAdPlaybackEvent.AD_PLAYBACK_STARTED ||
                eventType == SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START ||
                currentAdObjectBeingPlayed == svsAdPlaybackEvent.getAdObject();

        if (!isCorrectAdObject) {
            return;
        }

        synchronized (this) {

            SVSAdObject adObject = svsAdPlaybackEvent.getAdObject();
            // Events that arrive after the ad break was terminated (which clears
            // `currentVastManager`) or after a reset are ignored.
            if (currentVastManager == null || adObject == null) {
                return;
            }

            long timeoutTimestamp = svsAdPlaybackEvent.getExpirationDate();
            long currentPlaybackTime = svsAdPlaybackEvent.getCurrentProgress();

            switch (eventType) {

                case SVSAdPlaybackEvent.AD_PLAYBACK_READY_TO_START: // ready to start

                    SVSLog.getSharedInstance().logInfo("Playback waiting to start Ad with Id:\"" + adObject.getAdId() + "\"");

                    HashMap<String, String> params = new HashMap<>();

                    params.put(VIDEO_EVENT_NAME_PARAMETER, "mediaplayback");
                    params.put("details", "Succeeded to load video media at url " + adObject.getVideoMedia().getUrl());
                    onVideoEventInternal(params, getCurrentAdBreakType(), 0);

                    remoteLoggerManager.mediaLoadingDidEnd(adObject);


                    SCSOpenMeasurementManager.getInstance().startSession(mainLayout.getAdPlayer(), adObject.getAdVerification(), true, false, remoteLoggerManager);

                    videoTrackingEventManager = instantiateVideoTrackingEventManager(adObject, currentAdPodPosition + 1);


                    videoTrackingEventManager.trackVideoEvent(SCSConstants.VideoEvent.LOADED);

                    // Once the ad break has started, later ads in the pod start right away. For
                    // the first ad, start waits for autoplay or for an explicit startAdBreak();
                    // until then only the "ready" ad break event (type 3) is fired.
                    if (adBreakHasStarted || isEnableAdBreakAutoplay()) {

                        getAdPlayer().startAd();
                    } else {
                        // ad break ready to start
                        fireAdBreakEventForEventType(SVSAdBreakEvent.AD_BREAK_READY, null);
                    }


                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_STARTED: // started
                    // notification from the ad player that an ad's rendering has started.
                    isStalled = false;

                    SVSLog.getSharedInstance().logInfo("Playback started for Ad with Id:\"" + adObject.getAdId() + "\"");
                    // generate appropriate callback.
                    currentAdObjectBeingPlayed = adObject;
                    // The pod position is incremented before the viewability manager, the
                    // impression macros and the tracking managers use it, so it is 1-based while
                    // an ad plays. For example, the first ad gets ABPOS=1 and the second gets
                    // ABPOS=2.
                    currentAdPodPosition++;

                    // An ad that carries an RTB auction id is counted on the RTB channel. Every
                    // other started ad counts as DIRECT.
                    if (adObject.getExtension() != null && adObject.getExtension().getRtbAuctionId() != null) {
                        currentChannelType = SVSRemoteLogger.ChannelType.RTB;
                    } else {
                        currentChannelType = SVSRemoteLogger.ChannelType.DIRECT;
                    }

                    SVSLog.getSharedInstance().logDebug(TAG, "AD_PLAYBACK_STARTED:" + currentPlaybackTime);

                    remoteLoggerManager.adBreakDidStart();

                    if (viewabilityManager != null && videoTrackingEventManager != null) {
                        SCSViewabilityStatus viewabilityStatus = viewabilityManager.getViewabilityStatus();
                        videoTrackingEventManager.viewabilityUpdated(viewabilityManager.getViewabilityStatus());
                        updatePlayerStatusWithViewability(viewabilityStatus);
                    }
                    initializeViewabilityTrackingEventManager(adObject, currentAdPodPosition);

                    showAdPlayer(true);

                    pauseContent(getCurrentAdBreakType());


                    // The "ad break started" event (type 1) is fired only once per break. The flag
                    // is reset only by resetAdsPlaybackProcess.
                    if (!adBreakHasStarted) {
                        // ad break started
                        fireAdBreakEventForEventType(SVSAdBreakEvent.AD_BREAK_STARTED, null);
                        adBreakHasStarted = true;
                    }

                    // Launch impressions tracking
                    fireImpressionPixel(adObject);

                    // Friendly obstructions are registered before onImpression, so the controls
                    // and progress bar are already excluded when the impression is measured.
                    SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(mainLayout.getAdPlayer());

                    if (session != null) {
                        session.addFriendlyObstruction(mainLayout.getAdPlayerControls(), SCSOpenMeasurementManager.AdViewSession.FriendlyObstructionPurpose.VIDEO_CONTROLS);
                        session.addFriendlyObstruction(mainLayout.getProgressBar(), SCSOpenMeasurementManager.AdViewSession.FriendlyObstructionPurpose.VIDEO_CONTROLS);

                        session.onImpression();
                    }


                    getAdPlayerControls().setCurrentAdObject(adObject);
                    mainLayout.setProgressBarVisibility(false);
                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_COMPLETED: // completed
                    // notification from the ad player that an ad's rendering has completed. The current ad must be dismissed
                    SVSLog.getSharedInstance().logInfo("Playback completed for Ad with Id:\"" + adObject.getAdId() + "\"");
                    SVSLog.getSharedInstance().logDebug(TAG, "AD_PLAYBACK_COMPLETED:" + currentPlaybackTime);

                    SVSLog.getSharedInstance().logDebug(TAG, "playing ad " + adObject.toString() + " finished !");

                    // The ad is moved into `playedAds` before COMPLETE is tracked.
                    // onVideoEventInternal relies on this: for COMPLETE it uses `playedAds.size()`
                    // as the ad index without adding one.
                    playNextAdInPlaylistOrResumeContent();
                    if (videoTrackingEventManager != null) {
                        videoTrackingEventManager.trackVideoEvent(SCSConstants.VideoEvent.COMPLETE);
                    }
                    stopOpenMeasurementSession();

                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_SKIP: // skipped
                    // notification from the ad player that the user has requested to skip the ad
                    onSkipButtonClick();
                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_FAILED_TO_START: // failed to start
                    // notification from the ad player that the ad has failed to start. Try a passback.
                    SVSLog.getSharedInstance().logDebug(TAG, "AD_PLAYBACK_FAILED_TO_START:" + currentPlaybackTime);


                    params = new HashMap<>();
                    params.put(VIDEO_EVENT_NAME_PARAMETER, "error");
                    params.put("details", "AD_PLAYBACK_FAILED_TO_START");
                    onVideoEventInternal(params, getCurrentAdBreakType(), adObject.getErrorPixels().size());

                    params = new HashMap<>();
                    params.put(VIDEO_EVENT_NAME_PARAMETER, "mediaplayback");
                    params.put("details", "Failed to load video media at url " + adObject.getVideoMedia().getUrl());
                    onVideoEventInternal(params, getCurrentAdBreakType(), 0);


                    SCSVastConstants.VastError errorCode;

                    // A progress of -1 means a media fetch timeout. A progress of -2 is the marker
                    // playAd uses for a creative rejected by the universal ad id policy. Any other
                    // value is a general linear error.
                    if (currentPlaybackTime == SVSAdPlaybackEvent.TIMEOUT_DEFAULT_PROGRESS) {
                        errorCode = SCSVastConstants.VastError.VAST_LINEAR_ERROR_MEDIA_FETCH_TIMEOUT;
                    } else if (currentPlaybackTime == SVSAdPlaybackEvent.UNIVERSAL_AD_ID_POLICY_REJECTED_PROGRESS) {
                        errorCode = SCSVastConstants.VastError.SMART_VAST_ERROR_UNIVERSAL_AD_ID_REJECTED;
                    } else {
                        errorCode = SCSVastConstants.VastError.VAST_LINEAR_ERROR_GENERAL;
                    }

                    // call error pixels for that ad
                    List<String> errorPixels = adObject.getErrorPixels();

                    SCSUtil.callErrorPixels(errorPixels, errorCode.getVastErrorCode(), pixelManager);

                    SCSRemoteLogUtils.logVastError(remoteLoggerManager, errorCode, null, currentVastManager.getVastXML());

                    SVSLog.getSharedInstance().logWarning("Ad " + adObject.getAdId() + " playback failed: " + errorCode + ". Try to play passback ad");

                    // A failed start does not end the ad break. Passbacks are tried with the same
                    // expiration timestamp, and the break ends only when both passbacks and the
                    // playlist are exhausted.
                    tryToPlayPassback(timeoutTimestamp);
                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_COULD_NOT_COMPLETE: // prematurely ended
                    // notification from the ad player that an ad's rendering was not complete.
                    // the current ad must be dismissed

                    SVSLog.getSharedInstance().logDebug(TAG, "PREMATURE END OF AD PLAYING:" + adObject);
                    SVSLog.getSharedInstance().logDebug(TAG, " ");

                    params = new HashMap<>();
                    params.put(VIDEO_EVENT_NAME_PARAMETER, "error");
                    params.put("details", "AD_PLAYBACK_COULD_NOT_COMPLETE");
                    onVideoEventInternal(params, getCurrentAdBreakType(), adObject.getErrorPixels().size());

                    SCSVastConstants.VastError vastError;
                    // `isStalled` is set by event 5 and cleared by events 0 and 6. An ad that ends
                    // early while stalled is therefore reported as a media fetch timeout rather
                    // than a general error.
                    if (isStalled) {
                        vastError = SCSVastConstants.VastError.VAST_LINEAR_ERROR_MEDIA_FETCH_TIMEOUT;
                    } else {
                        vastError = SCSVastConstants.VastError.VAST_LINEAR_ERROR_GENERAL;
                    }

                    SVSLog.getSharedInstance().logInfo("Playback error for Ad with Id:\"" + adObject.getAdId() + "\" (" + vastError + ")");

                    // call error pixels for that ad
                    errorPixels = adObject.getErrorPixels();
                    SCSUtil.callErrorPixels(errorPixels, vastError.getVastErrorCode(), pixelManager);

                    SCSRemoteLogUtils.logVastError(remoteLoggerManager, vastError, null, currentVastManager.getVastXML());

                    stopOpenMeasurementSession();
                    playNextAdInPlaylistOrResumeContent();

                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_PAUSED: // paused
                    // notification from the ad player that the ad has been paused.

                    SVSLog.getSharedInstance().logDebug(TAG, "AD_PLAYBACK_PAUSED:" + currentPlaybackTime);
                    if (viewabilityTrackingEventManager != null) {
                        // -1 tells the viewability tracking manager that playback is not
                        // progressing, so time spent paused or stalled is not counted toward
                        // viewable time.
                        viewabilityTrackingEventManager.playbackProgressedToTime(-1);
                    }

                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_RESUMED: // resumed
                    // notification from the ad player that the ad has been resumed.

                    isStalled = false;
                    mainLayout.setProgressBarVisibility(false);
                    remoteLoggerManager.stallDidFinish();


                    SVSLog.getSharedInstance().logDebug(TAG, "AD_PLAYBACK_RESUMED:" + currentPlaybackTime);

                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_STALLED: // stalled


                    isStalled = true;
                    mainLayout.setProgressBarVisibility(true);
                    remoteLoggerManager.stallDidStart();

                    SVSLog.getSharedInstance().logDebug(TAG, "AD_PLAYBACK_STALLED:" + currentPlaybackTime);

                    if (viewabilityTrackingEventManager != null) {
                        viewabilityTrackingEventManager.playbackProgressedToTime(-1);
                    }

                    break;

                case SVSAdPlaybackEvent.AD_PLAYBACK_PROGRESS: // progressed
                    // notification from the ad player that the ad playback progressed
                    updateControlsWithProgressValues(currentPlaybackTime, Math.max(adObject.getVideoMedia().getDuration(), 0));

                    if (videoTrackingEventManager != null) {
                        videoTrackingEventManager.playbackProgressedToTime(currentPlaybackTime);
                    }
                    if (viewabilityTrackingEventManager != null) {
                        viewabilityTrackingEventManager.playbackProgressedToTime(currentPlaybackTime);
                    }
                    break;

                default:
                    break;
            }


        }


    }

    @Override
    public void onAdPlaybackClickThroughEvent(String clickUrl) {

        // When the player gives no click URL, the current ad's own click-through URL is used.
        if (currentAdObjectBeingPlayed != null && clickUrl == null) {
            clickUrl = currentAdObjectBeingPlayed.getVideoMedia().getClickUrl();
        }
        openUrl(clickUrl);
    }

    private void updateControlsWithProgressValues(long currentPosition, long totalDuration) {

        long adBreakDuration = 0;

        if (currentAdObjectBeingPlayed != null) {
            adBreakDuration += Math.max(currentAdObjectBeingPlayed.getVideoMedia().getDuration(), 0);
        }
        long playedAdsDuration = getPlayedAdsDuration();

        // The ad break length is the current ad's duration, plus the played ads' durations, plus
        // the durations of the queued ads. The progress is the played ads' durations plus the
        // current position. For example, two played 15 s ads and a current ad at 4 s give 34 s
        // elapsed.
        adBreakDuration += playedAdsDuration + getPlaylistDuration();
        getAdPlayerControls().onAdBreakProgressToTime(getCurrentAdBreakType(), currentPosition, totalDuration, playedAdsDuration + currentPosition, adBreakDuration);
    }

    /**
     * @return the total media duration (ms) of the ads already played in the ad break
     */
    private long getPlayedAdsDuration() {
        long duration = 0;
        synchronized (playedAds) {
            for (SVSAdObject adObject : playedAds) {
                duration += Math.max(adObject.getVideoMedia().getDuration(), 0);
            }
        }
        return duration;
    }

    /**
     * @return the total media duration (ms) of the ads waiting in the playlist
     */
    private long getPlaylistDuration() {
        long duration = 0;
        for (Object item : adsPlaylist) {
            if (item instanceof SVSAdObject) {
                duration += Math.max(((SVSAdObject) item).getVideoMedia().getDuration(), 0);
            }
        }
        return duration;
    }

    private void playNextAdInPlaylistOrResumeContent() {

        SVSLog.getSharedInstance().logDebug(TAG, "playNextAdInPlaylistOrResumeContent ");

        destroyViewabilityTrackingEventManager();

        getAdPlayerControls().setCurrentAdObject(null);

        synchronized (playedAds) {

            if (currentAdObjectBeingPlayed != null) {

                playedAds.add(currentAdObjectBeingPlayed);
                playedCreativesUniversalAdIds.addAll(currentAdObjectBeingPlayed.getUniversalAdIdList());
            }
        }

        currentAdObjectBeingPlayed = null;

        executorService.submit(playNextAdInPlaylistCallable);
    }

    /*
        Listener management
     */


    /**
     * Adds the given {@link AdManagerListener} to the list of listeners that are notified whenever
     * an ad manager related event occurs.
     *
     * @param adManagerListener The {@link AdManagerListener} to add
     */
    public void addAdManagerListener(AdManagerListener adManagerListener) {
        synchronized (adManagerListeners) {
            adManagerListeners.add(adManagerListener);
        }
    }


    /**
     * Remove the given {@link AdManagerListener} from the list of listeners that are notified whenever
     * an ad manager related event occurs.
     *
     * @param adManagerListener The {@link AdManagerListener} to remove
     */
    public void removeAdManagerListener(AdManagerListener adManagerListener) {
        synchronized (adManagerListeners) {
            adManagerListeners.remove(adManagerListener);
        }

    }

    /**
     * Adds the given {@link AdBreakEventListener} to the list of listeners that are notified whenever
     * an ad break related event occurs.
     *
     * @param adBreakEventListener The {@link AdBreakEventListener} to add
     * @deprecated Use {@link #addAdManagerListener(AdManagerListener adManagerListener)}
     */
    @Deprecated
    public void addAdBreakEventListener(AdBreakEventListener adBreakEventListener) {
        synchronized (adBreakEventListeners) {
            adBreakEventListeners.add(adBreakEventListener);
        }
    }


    /**
     * Remove the given {@link AdBreakEventListener} from the list of listeners that are notified whenever
     * an ad break related event occurs.
     *
     * @param adBreakEventListener The {@link AdBreakEventListener} to remove
     * @deprecated Use {@link #removeAdManagerListener(AdManagerListener adManagerListener)}
     */
    @Deprecated
    public void removeAdBreakEventListener(AdBreakEventListener adBreakEventListener) {
        synchronized (adBreakEventListeners) {
            adBreakEventListeners.remove(adBreakEventListener);
        }
    }

    /**
     * Dispatch the given {@link SVSAdBreakEvent} to all listeners registered on this SVSAdManager
     *
     * @param adBreakEvent The event to dispatch
     */
    private void fireAdBreakEvent(final SVSAdBreakEvent adBreakEvent) {
        SVSLog.getSharedInstance().logDebug(TAG, "fireAdBreakEvent:" + adBreakEvent + " (" + adBreakEvent.getMessage() + ")");

        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (adBreakEventListeners) {
                    for (AdBreakEventListener adBreakEventListener : adBreakEventListeners) {
                        adBreakEventListener.onAdBreakEvent(adBreakEvent);
                    }
                }
                synchronized (adManagerListeners) {
                    for (AdManagerListener adManagerListener : adManagerListeners) {
                        adManagerListener.onAdBreakEvent(adBreakEvent);
                    }
                }
            }
        });
    }


    /**
     * Adds the given {@link UIInteractionListener} to the list of listeners that are notified whenever
     * a user interacts with the main UI layout and triggers actions.
     *
     * @param uiInteractionListener The {@link UIInteractionListener} to add
     */
    public void addUIInteractionListener(UIInteractionListener uiInteractionListener) {

        UIInteractionListeners.add(uiInteractionListener);
    }

    /**
     * Remove the given {@link UIInteractionListener} from the list of listeners that are notified whenever
     * a user interacts with the main UI layout and triggers actions such as entering fullscreen mode
     *
     * @param uiInteractionListener The {@link UIInteractionListener} to remove
     */
    public void removeUIInteractionListener(UIInteractionListener uiInteractionListener) {

        UIInteractionListeners.remove(uiInteractionListener);
    }

    /**
     * Get the value of enableAdBreakAutoplay from the SVSAdPlayerConfiguration.
     *
     * @return The value of enableAdBreakAutoplay
     */
    private boolean isEnableAdBreakAutoplay() {
        return adPlayerConfiguration.getPublisherOptions().isEnableAdBreakAutoplay();
    }


    /*
        AdRules Management
     */


    /**
     * Cancels the ad call in progress, if any. Otherwise, drops the current VAST manager.
     */
    public synchronized void cancelAdLoading() {
        // When an ad call is in flight, only that call is dropped. Otherwise, the loaded VAST is
        // dropped, so its pending pod ads will not be fetched by later calls.
        if (adRequestInProgress) {
            SVSLog.getSharedInstance().logDebug(TAG, "cancelAdLoading");

            cancelPendingRequests();
            adRequestInProgress = false;
            currentAdCall = null;
        } else {
            currentVastManager = null;
        }
    }


    /**
     * The shared OkHttp client, whose dispatcher holds the ad calls of this manager.
     */
    private OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = SCSUtil.getSharedOkHttpClient();
        }
        return okHttpClient;
    }

    /**
     * Cancel all the pending requests for this SVSAdManager instance
     */
    private void cancelPendingRequests() {

        // cancel pending requests
        for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
            // Requests are matched by the tag set in createAdRequest, so calls belonging to other
            // managers on the shared client are left alone.
            if (call.request().tag() == this) {
                call.cancel();
            }
        }
        for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
            if (call.request().tag() == this) {
                call.cancel();
            }
        }
    }

    /**
     * Method that does an asynchronous POST request on the server to get an XML VAST tag .
     *
     * @param urlRequest Url to which ad call will be sent.
     * @param timeout    Total timeout for the ad call, in ms. The call fails immediately if it is not superior to 0.
     */
    private synchronized void loadAdBreak(final HttpUrl urlRequest,
                                          final AdRequestListener adRequestListener, final long timeout) {

        // A zero or negative budget fails at once without any network call. The listener still
        // gets adRequestFailure, so the ad break is terminated as usual.
        if (timeout <= 0) {
            SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_TOTAL_TIMEOUT, null, null);
            processError(adRequestListener, "Timeout hit before making loadAdBreak call");
            return;
        }


        final long timeoutTimestamp = System.currentTimeMillis() + timeout;

        // Only one ad call can be in flight per manager. A second request is rejected through the
        // listener and leaves the running call alone.
        if (!adRequestInProgress) {

            adRequestInProgress = true;

            // The previous ad break's playlist, played ads and futures are cleared before the new
            // call. Otherwise a stale poison pill or stale ads could be taken by the new break.
            resetAdsPlaybackProcess();

            //get parameters

            JSONObject parameters = httpPOSTHelper.getCommonPOSTParameters(SVSConfiguration.getSharedInstance().getAdCallAdditionalParametersPOST());
            try {
                parameters.put("version", SVSLibraryInfo.getSharedInstance().getVersion());
                parameters.put("rev", SVSLibraryInfo.getSharedInstance().getRevision());
            } catch (JSONException ignored) {
            }
            //format url request
            String urlParameters = SVSHttpPOSTHelper.getBodyStringFromParameters(parameters);


            final OkHttpClient client = getOkHttpClient().newBuilder().build();

            // The call is built from a copy of the shared client's builder, so it keeps that
            // client's settings while `getOkHttpClient()` remains the reference used by
            // cancelPendingRequests. The request carries `this` as its tag, which is how that
            // method finds it.
            final Call call = client.newCall(createAdRequest(urlRequest, urlParameters));

            currentAdCall = call;
            // add the request to the remote logger


            remoteLoggerManager.adCallDidStart();

            final Callback adCallback = new Callback() {

                @Override
                public synchronized void onFailure(Call call, IOException e) {
                    // A cancelled call is reported by the timer task or by cancelAdLoading
                    // instead. Skipping it here keeps the failure from being reported twice.
                    if (!call.isCanceled()) {
                        fail(e.getMessage());
                        if (e instanceof SocketTimeoutException) {
                            SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_ADCALL_FETCH_TIMEOUT, e.getMessage(), null);
                        } else {
                            SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_ADCALL_FETCH, e.getMessage(), null);
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    synchronized (this) {

                        synchronized (this) {
                            ResponseBody body = response.body();

                            if (response.isSuccessful() && body != null) {

                                String vastTagString = body.string();
                                body.close();

                                // add the response to the remote logger
                                long contentLength = vastTagString.getBytes().length;

                                // An empty body means the server returned no ad. The channel is
                                // marked NOAD before the size is reported to the remote logger.
                                if (contentLength == 0) {
                                    currentChannelType = SVSRemoteLogger.ChannelType.NOAD;
                                }


                                remoteLoggerManager.adCallDidFinish(contentLength);


                                //parse the xml tag response in a VastManager
                                try {


                                    SCSVastManager.Builder vastManagerBuilder = new SCSVastManager.Builder(vastTagString)
                                            .rejectRootWrapperAdsWithoutImpressionPixels(true)
                                            .vastErrorRemoteLogger(remoteLoggerManager)
                                            .vastMacroFactory(() -> SCSVastManager.generateDefaultVastMacrosMap(SCSAppUtil.getSharedInstance(context).getPackageName(),
                                                    "Smartadserver1", SVSLibraryInfo.getSharedInstance().getVersion(), SVSConfiguration.getSharedInstance().getIabFrameworksIfAny())
                                            );

                                    if (adPlayerConfiguration != null) {
                                        vastManagerBuilder.maxResolutionDepth(adPlayerConfiguration.getPublisherOptions().getMaximumNumberOfRedirects());
                                    }

                                    currentVastManager = vastManagerBuilder.build();


                                    currentVastManager.setWrapperResolutionListener(new SCSVastManager.WrapperResolutionListener() {
                                        @Override
                                        public void onWrapperResolutionStarted(String wrapperTagUrl, int wrapperPosition, SCSVastAd wrapperVastAd) {
                                            // Only the first wrapper in the chain (position 0)
                                            // fires the wrapper pixel, so a chain of redirects
                                            // counts as one wrapper hit.
                                            if (wrapperPosition == 0) {
                                                // call the first wrapper pixel
                                                fireWrapperPixel(wrapperVastAd);
                                            }
                                        }

                                        @Override
                                        public void onWrapperContainsNoAd(String wrapperTagUrl, int wrapperPosition, SCSVastAd wrapperVastAd) {
                                            fireVNoadPixel(wrapperVastAd);
                                        }

                                        @Override
                                        public void onWrapperResolutionFailed(String wrapperTagUrl, int wrapperPosition, SCSVastAd wrapperVastAd) {

                                        }
                                    });

                                    // The in-progress flags are cleared before the listener runs,
                                    // because adRequestSuccess may start playback, and that can
                                    // lead to a new ad call.
                                    synchronized (SVSAdManager.this) {
                                        adRequestInProgress = false;
                                        currentAdCall = null;
                                    }

                                    // If the call was cancelled while the body was being parsed,
                                    // success is not reported, so a cancelled ad break does not
                                    // start playing.
                                    if (!call.isCanceled()) {
                                        adRequestListener.adRequestSuccess();
                                    }


                                } catch (SCSVastParsingException spe) {
                                    fail("Could not create vast Manager object due to :" + spe.getMessage());

                                }


                            } else {
                                // Only 4xx and 5xx codes are logged as a fetch error. Other
                                // unsuccessful responses, and a missing body, only go through
                                // fail().
                                if (response.code() >= 400 && response.code() < 600) {
                                    SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_ADCALL_FETCH, null, null);
                                }
                                fail("Ad server responded with code:" + response.code());
                            }
                        }
                    }
                }

                private void fail(String errorDescription) {
                    processError(adRequestListener, errorDescription);
                    HashMap<String, String> params = new HashMap<>();

                    params.put(VIDEO_EVENT_NAME_PARAMETER, "error");
                    params.put("details", errorDescription);

                    onVideoEventInternal(params, getCurrentAdBreakType(), 0);
                }
            };


            // The remaining time is measured again after the parameters are built. If that work
            // used up the budget, the call is never enqueued.
            long timeBeforeTotalTimeout = timeoutTimestamp - System.currentTimeMillis();
            if (timeBeforeTotalTimeout > 0) {

                call.enqueue(adCallback);

                // This watchdog fires once the remaining part of the total timeout has passed. It
                // cancels the call and reports a timeout only if the call is still
                // `currentAdCall`. A response that already arrived, or a newer ad call, resets or
                // replaces `currentAdCall`, so a stale timer only logs "cancel timer dropped".
                requestMonitoringTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This locks on the callback object, the same monitor that onFailure and
                        // the outer block of onResponse hold. A timeout cancel and a response
                        // being handled therefore cannot run at the same time.
                        synchronized (adCallback) {
                            if (!call.isCanceled() && call == currentAdCall) {
                                SVSLog.getSharedInstance().logDebug(TAG, "cancelling ad call");
                                call.cancel();

                                SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_ADCALL_FETCH_TIMEOUT, null, null);
                                processError(adRequestListener, "Ad request timeout");
                            } else {
                                SVSLog.getSharedInstance().logDebug(TAG, "cancel timer dropped");
                            }
                        }
                    }
                }, timeBeforeTotalTimeout);
            } else {
                SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_TOTAL_TIMEOUT, null, null);
                processError(adRequestListener, "Timeout hit while performing loadAdBreak request");
            }
        } else {
            // fail since an ad call is already in progress
            adRequestListener.adRequestFailure("ad loading already in progress...");
        }
    }

    private Request createAdRequest(HttpUrl urlRequest, String urlParameters) {
        // init ad call request
        return new Request.Builder()
                .url(urlRequest)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), urlParameters))
                .tag(this)
                .build();
    }

    private void processError(AdRequestListener adRequestListener, String errorDescription) {
        // notify error to listeners
        adRequestListener.adRequestFailure(errorDescription);

        // reset adRequestInProgress and currentAdCall
        synchronized (this) {
            adRequestInProgress = false;
            currentAdCall = null;
        }
    }


    /*
        Content Management & Ad Rules Model Management
     */

    /**
     * Start this SVSAdManager to monitor the content being played and to play ads when it is time to do so.
     *
     * @param svsContentPlayerPlugin the {@link SVSContentPlayerPlugin} implementation that this SVSAdManager will use to get information about the
     *                               content that play when the SVSAdManager instance has finished to display ads.
     * @throws IllegalStateException If either the SDK is not configured or the content duration returned by the plugin is 0.
     */
    public synchronized void start(SVSContentPlayerPlugin svsContentPlayerPlugin)
            throws IllegalStateException, IllegalArgumentException {

        SVSLog.getSharedInstance().logInfo("Start called on SVSAdManager");

        if (!SVSConfiguration.getSharedInstance().isConfigured()) {
            throw new IllegalStateException("SVSVideoKit is not configured for this application. Please make " +
                    "sure you call 'SVSConfiguration.getSharedInstance().configureWithSiteId(YOUR_SITE_ID)' before starting any ad manager.");
        }

        if (svsContentPlayerPlugin == null) {
            throw new IllegalArgumentException("SVSContentPlayerPlugin parameter can not be null");
        }

        // store the svsContentPlayerPlugin
        contentPlayerPlugin = svsContentPlayerPlugin;
        // A duration of 0 is rejected because ad rule selection and SSAR rule building depend on
        // it.
        long duration = contentPlayerPlugin.getContentDuration();
        if (duration == 0) {
            throw new IllegalStateException("Content duration returned by the SVSContentPlayerPlugin must not be 0. Make sure your content player is ready before calling start() on this SVSAdManager");
        } else {
            SVSLog.getSharedInstance().logInfo("Content duration returned by plugin: " + duration + " ms");
        }
        // Ad rule selection, the ad break manager and the viewability manager are set up only on
        // the first start. Later calls only replace the content plugin.
        if (!wasStarted) {

            if (isEnableAdBreakAutoplay()) {
                showAdPlayer(true);
            }
            // perform ad rule selection for the given duration
            selectedAdRule = SVSAdRulesUtils.selectAdRule(duration, adRuleList);

            // check if SSAR is enabled
            boolean enableSSAR = adPlayerConfiguration.getPublisherOptions().isEnableSSAR();

            if (enableSSAR) {
                // With SSAR, the local rule is replaced by one built for the content duration, and
                // its instance counts are filled in later from the server responses.
                selectedAdRule = SVSAdRulesUtils.buildAdRulesForSSAR(selectedAdRule, duration);
            }

            // log ad rule selection
            if (selectedAdRule != null) {
                if (enableSSAR) {
                    SVSLog.getSharedInstance().logInfo("Ad rules will be applied server side (SSAR)");
                } else {
                    SVSLog.getSharedInstance().logInfo("Found local ad rule for current content duration");
                }
            } else {
                SVSLog.getSharedInstance().logWarning("Could not find ad rule for current content duration");
            }

            // Instantiate, configure and launch the AdBreakManager
            currentAdBreakManager = new SVSAdBreakManager(this, contentPlayerPlugin);
            currentAdBreakManager.start();

            // this SVSAdManager has now been started.
            wasStarted = true;

            // in case the viewability manager has not been stopped before
            destroyViewabilityManager();

            // create and start the viewability manager for this video
            initializeViewabilityManager(mainLayout.getAdPlayer());
        }
    }

    /**
     * Request the on going ad break to start the play as soon as possible.
     * Only works when ad break autoplay is disabled in the publisher options.
     */
    public void startAdBreak() {

        // A manual start applies only when autoplay is off, the break has not started yet, and the
        // VAST is loaded. Otherwise the call does nothing.
        if (!isEnableAdBreakAutoplay() &&
                !adBreakHasStarted &&
                isAdBreakReadyToBePlayed()) {

            remoteLoggerManager.adBreakShouldStart();

            getAdPlayer().startAd();
        }
    }

    /**
     * Request termination of the on going ad break and resume the main content.
     */
    public void resumeContent() {

        terminateAdBreak("Ad break was discarded by the application");
        if (contentPlayerPlugin != null) {
            contentPlayerPlugin.adBreakEnded();
        }
    }

    /**
     * Reset this SVSAdManager by restarting all the ad rules and restart
     * the play of the main content
     */
    public void replay() {
        // if this SVSAdManager has been started and is not currently displaying anything
        if (contentPlayerPlugin != null && currentAdBreakManager != null) {
            // Replay is allowed only when no ad break is selected (type UNKNOWN) and the content
            // has completed. Otherwise only an error is logged.
            if (getCurrentAdBreakType() == SVSAdBreakType.UNKNOWN) {
                // if content has completed
                if (currentAdBreakManager.hasContentCompleted()) {
                    // reset the ad rules and restart ad rule processing
                    // if ad replay is enabled
                    if (adPlayerConfiguration.getPublisherOptions().isReplayAds()) {
                        currentAdBreakManager.start();
                    } else {
                        // else resume the main content
                        contentPlayerPlugin.adBreakEnded();
                    }

                } else {
                    String logString = "SVSAdManager has not finished to play the content and can not yet reset.";
                    SVSLog.getSharedInstance().logError(logString);
                }
            } else {
                String logString = "SVSAdManager is already displaying or trying to display an ad. Wait for the ad break termination or failure before calling reset.";
                SVSLog.getSharedInstance().logError(logString);
            }

        } else {
            String logString = "SVSAdManager has not been started. You cannot call reset on this SVSAdManager instance.";
            SVSLog.getSharedInstance().logError(logString);
        }
    }


    /*
     * show or hide the adPlayer
     */
    private void showAdPlayer(final boolean show) {
        SVSLog.getSharedInstance().logDebug(TAG, "show ad player : " + show);

        mainLayout.setProgressBarVisibility(true);
        if (contentPlayerPlugin != null) {
            final ViewGroup contentPlayerContainer = contentPlayerPlugin.getContentPlayerContainer();
            if (contentPlayerContainer != null) {

                SCSUtil.getMainLooperHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The view changes run on the main looper because this method is called
                        // from executor threads. The layout is added only when it has no parent,
                        // since Android refuses to add a view that already has one.
                        if (show) {

                            // The ad player takes the content player's volume each time it is
                            // shown.
                            getAdPlayer().setVolumeLevel(contentPlayerPlugin.getContentPlayerVolumeLevel());
                            if (mainLayout.getParent() == null) {

                                if (currentAdObjectBeingPlayed == null) {
                                    getAdPlayerControls().setCurrentAdObject(null);
                                }

                                contentPlayerContainer.addView(mainLayout);
                            }

                        } else {

                            contentPlayerContainer.removeView(mainLayout);
                        }
                    }
                });


            }
        }
    }


    /**
     * Dispatch an {@link SVSAdBreakEvent} created from the given parameters to all registered listeners
     *
     * @param eventType  The type of the event to dispatch
     * @param errorLabel Additional information for error events
     */
    private void fireAdBreakEventForEventType(int eventType, String errorLabel) {

        SVSAdBreakType adBreakType = getCurrentAdBreakType();
        String label;
        // Only midroll and overlay ad breaks carry the next cue point as their label. An explicit
        // error label always replaces it.
        if ((adBreakType == SVSAdBreakType.MIDROLL || adBreakType == SVSAdBreakType.OVERLAY) && currentAdBreakManager != null && currentAdBreakManager.getNextCuePointToPlay() != null) {
            label = currentAdBreakManager.getNextCuePointToPlay().toString();
        } else {
            label = "";
        }

        if (errorLabel != null) {
            label = errorLabel;
        }

        int numberOfAds = 0;
        int duration = 0;
        // ad break ended
        if (eventType == SVSAdBreakEvent.AD_BREAK_ENDED) {

            numberOfAds = playedAds.size();
            for (SVSAdObject adObject : playedAds) {
                // An ad's watched time is its skip position if it was skipped, otherwise its full
                // media duration, clamped to at least 0. For example, a 30000 ms ad skipped at
                // 6000 ms adds 6000.
                long timeWatched = adObject.getSkippedTime() >= 0 ? adObject.getSkippedTime() : Math.max(adObject.getVideoMedia().getDuration(), 0);
                duration += (int) timeWatched;
            }
        }
        fireAdBreakEvent(new SVSAdBreakEvent(adBreakType, eventType, label, numberOfAds, duration));
    }

    private void logAdBreakEndInfo(String endReason) {
        String log = "End of " + getCurrentAdBreakType().getName() + " ad break";

        if (endReason != null) {
            log += " (" + endReason + ")";
        }
        int adsCount = playedAds.size();

        ArrayList<Object> playedAdsIds = new ArrayList<>();

        for (SVSAdObject adObject : playedAds) {
            playedAdsIds.add(adObject.getAdId());
        }

        log += ". " + adsCount + " ad" + (adsCount > 1 ? "s" : "") + " played " + playedAdsIds;
        SVSLog.getSharedInstance().logInfo(log);
    }

    /**
     * Terminate the current ad break, fire the ad break end events and resume the content if necessary.
     */
    private synchronized void terminateAdBreak(String message) {

        // Termination runs once per ad break. The flag is cleared only in resetAdsPlaybackProcess,
        // at the next ad call.
        if (currentAdBreakManager == null || adBreakWasTerminated) {
            return;
        }

        adBreakWasTerminated = true;

        logAdBreakEndInfo(message);

        int playedAdsCount = -1;

        // With no ad rule data, no ad break event or no-ad pixel is fired, and the ad break
        // manager is not notified, because `playedAdsCount` stays -1.
        if (selectedAdRuleData != null) {
            // fire complete ad break event
            // fire noad pixels if necessary
            playedAdsCount = playedAds.size();
            fireNoAdPixels(selectedAdRuleData.getInstances(), playedAdsCount);

            // An ad break with at least one played ad ends with event 2 (ended). One with no
            // played ad ends with event 0 (failed).
            if (playedAdsCount > 0) {

                SVSLog.getSharedInstance().logDebug(TAG, "END OF AD BREAK. Played ads:" + playedAds);
                SVSLog.getSharedInstance().logDebug(TAG, " ");

                // ad break ended
                fireAdBreakEventForEventType(SVSAdBreakEvent.AD_BREAK_ENDED, message);
            } else {

                SVSLog.getSharedInstance().logDebug(TAG, "AD BREAK FAILED TO START.");
                SVSLog.getSharedInstance().logDebug(TAG, " ");

                // ad break failed
                fireAdBreakEventForEventType(SVSAdBreakEvent.AD_BREAK_FAILED, message);
            }
        }

        // tell the content player to resume (will only happen if necessary)
        resumeContentIfNecessary(getCurrentAdBreakType());

        // only notify the ad break manager when there was ad rule data for this ad break
        if (playedAdsCount >= 0) {
            currentAdBreakManager.onAdBreakComplete(getCurrentAdBreakType(), playedAdsCount);
        }
        currentPlayFirstAdFuture = null;
        // Clearing the VAST manager makes any late playback event for this ad break return early
        // in onAdPlaybackEvent.
        currentVastManager = null;
        selectedAdRuleData = null;
    }


    /**
     * Fire required numbers of pixels for the given parameters.
     *
     * @param required The number of required pixels
     * @param played   The number of actually played ads
     */
    void fireNoAdPixels(int required, int played) {
        // One no-ad pixel is fired for each expected instance that did not play. For example, with
        // 3 required and 1 played, pixels are fired for positions 2 and 3.
        int pixelsToFire = required - played;

        if (pixelsToFire > 0) {
            if (pixelManager != null) {

                String noAdPixelUrl;

                for (int i = 0; i < pixelsToFire; i++) {
                    noAdPixelUrl = SVSPixaUrlBuilder.buildNoAdPixelUrl(adPlacement, played + i + 1, contentData, selectedAdRuleData, contentPlayerPlugin);
                    pixelManager.callPixel(noAdPixelUrl, true);
                }
            }

            HashMap<String, String> noAdPixelParams = new HashMap<>();
            noAdPixelParams.put(VIDEO_EVENT_NAME_PARAMETER, "noAdPixel");
            onVideoEventInternal(noAdPixelParams, getCurrentAdBreakType(), pixelsToFire);
        }
    }

    /**
     * Fire the wrapper pixel for the given wrapper ad.
     */
    void fireWrapperPixel(SCSVastAd wrapperVastAd) {
        if (pixelManager != null) {

            String wrapperPixelUrl = SVSPixaUrlBuilder.buildWrapperPixelUrl(wrapperVastAd, adPlacement, contentData, selectedAdRuleData, contentPlayerPlugin);

            pixelManager.callPixel(wrapperPixelUrl, true);
        }


        HashMap<String, String> wrapperPixelParams = new HashMap<>();
        wrapperPixelParams.put(VIDEO_EVENT_NAME_PARAMETER, "wrapperPixel");
        onVideoEventInternal(wrapperPixelParams, getCurrentAdBreakType(), 1);
    }

    void fireVNoadPixel(SCSVastAd wrapperVastAd) {
        if (pixelManager != null) {
            String vNoAdPixelUrl = SVSPixaUrlBuilder.buildVNoadPixelUrl(wrapperVastAd, adPlacement, contentData, selectedAdRuleData, contentPlayerPlugin);

            pixelManager.callPixel(vNoAdPixelUrl, true);
        }

        HashMap<String, String> vNoAdPixelParams = new HashMap<>();
        vNoAdPixelParams.put(VIDEO_EVENT_NAME_PARAMETER, "vNoAdPixel");
        onVideoEventInternal(vNoAdPixelParams, getCurrentAdBreakType(), 1);
    }

    /**
     * Fire impressions pixels for the current ad
     */
    private void fireImpressionPixel(SVSAdObject adObject) {
        List<String> impressionPixelList = adObject.getImpressionsPixels();

        Map<String, String> macrosMap = SCSVastManager.generateDefaultVastMacrosMap(SCSAppUtil.getSharedInstance(context).getPackageName(), "Smartadserver1",
                SVSLibraryInfo.getSharedInstance().getVersion(), SVSConfiguration.getSharedInstance().getIabFrameworksIfAny());

        // add the ad position to the parameters
        if (currentAdPodPosition > 0) {
            macrosMap.put("ABPOS", String.valueOf(currentAdPodPosition));
        }

        if (pixelManager != null) {
            for (String impressionPixelUrl : impressionPixelList) {

                impressionPixelUrl = SCSUrlUtil.replaceMacroInUrl(impressionPixelUrl, macrosMap);

                pixelManager.callPixel(impressionPixelUrl, true);
            }
        }

        HashMap<String, String> impressionPixelParams = new HashMap<>();

        impressionPixelParams.put(VIDEO_EVENT_NAME_PARAMETER, "impression");
        onVideoEventInternal(impressionPixelParams, getCurrentAdBreakType(), adObject.getImpressionsPixels().size());

        fillAdPodPlaylistIfNecessary();

    }

    private void fillAdPodPlaylistIfNecessary() {
        // The playlist is filled at most once per ad break. The future is cleared only in
        // resetAdsPlaybackProcess, so later impressions and passbacks do not start a second fill.
        if (fillPlaylistFuture == null) {
            // The fill gets a new total-timeout budget counted from the first impression or
            // passback, not from the ad break expiration.
            long expirationDate = System.currentTimeMillis() + adPlayerConfiguration.getPublisherOptions().getTotalTimeout();
            FillPlaylistCallable fillPlaylistCallable = new FillPlaylistCallable(expirationDate);

            fillPlaylistFuture = executorService.submit(fillPlaylistCallable);
        }
    }


    private class PlayFirstAdCallable implements Callable<Void> {
        private long expirationDate = 0;

        public PlayFirstAdCallable(long expirationDate) {
            this.expirationDate = expirationDate;
        }

        @Override
        public Void call() {
            SCSVastAdInline nextAdInAdPod;
            try {
                long timeBeforeTotalTimeout = expirationDate - System.currentTimeMillis();
                if (timeBeforeTotalTimeout <= 0) {
                    throw new SCSVastTimeoutException("Could not start fetching first ad before global timeout");
                }

                if (currentVastManager != null) {
                    nextAdInAdPod = currentVastManager.getNextAdInAdPod(timeBeforeTotalTimeout);
                } else {
                    nextAdInAdPod = null;
                }

                // An empty pod also sets the SSAR instance count for this ad break type to 0, so
                // the ad rule reflects that no ad was served.
                if (nextAdInAdPod == null) {

                    // If SSAR is enabled, then update the selected ad rule with 0 instances
                    if (adPlayerConfiguration.getPublisherOptions().isEnableSSAR() && selectedAdRule != null) {

                        SVSAdRulesUtils.updateSSARAdRuleInstanceCountForAdBreakType(selectedAdRule, 0, getCurrentAdBreakType());
                    }

                    SVSLog.getSharedInstance().logDebug(TAG, "No ad available ");
                    throw new SVSAdPlaybackException("There was no inline ad to play in the VAST response");
                }

                // If SSAR is enabled, then update the selected ad rule with the instances number returned for this ad
                if (adPlayerConfiguration.getPublisherOptions().isEnableSSAR() && selectedAdRule != null && nextAdInAdPod.getVastExtension() != null) {

                    SVSAdRulesUtils.updateSSARAdRuleInstanceCountForAdBreakType(selectedAdRule, nextAdInAdPod.getVastExtension().getInstances(), getCurrentAdBreakType());
                }

                // The time is checked again after the possibly long getNextAdInAdPod call, so an
                // ad that came back too late is not started.
                if (expirationDate <= System.currentTimeMillis()) {
                    SVSLog.getSharedInstance().logDebug(TAG, "No time left to start playing ad : " + nextAdInAdPod);
                    throw new SCSVastTimeoutException("Could not start playing first ad before global timeout");
                }


                SVSAdObject adObject = null;


                try {
                    adObject = createAdObjectFromVastAd(nextAdInAdPod);
                } catch (SVSAdObject.InvalidVastAdException invalidVastAdException) {

                    SCSUtil.callErrorPixels(invalidVastAdException.getErrorPixels(), invalidVastAdException.getVastError().getVastErrorCode(), pixelManager);
                    SCSRemoteLogUtils.logVastError(remoteLoggerManager, invalidVastAdException.getVastError(), null, currentVastManager.getVastXML());
                }

                if (adObject != null) {
                    playAd(adObject, expirationDate);
                } else {

                    // An invalid first ad falls back to passbacks under the same expiration, not
                    // straight to termination.
                    tryToPlayPassback(expirationDate);
                }

            } catch (SCSVastTimeoutException | SCSVastParsingException | SVSAdPlaybackException e) {
                String errorLabel = "Could not play the first ad of adpod because of exception: " + e.getMessage();
                SVSLog.getSharedInstance().logDebug(TAG, errorLabel);

                HashMap<String, String> params = new HashMap<>();

                params.put(VIDEO_EVENT_NAME_PARAMETER, "error");
                params.put("details", errorLabel);

                onVideoEventInternal(params, getCurrentAdBreakType(), 0);

                if (e instanceof SCSVastTimeoutException) {
                    // Log Timeout
                    SCSRemoteLogUtils.logVastError(remoteLoggerManager, SCSVastConstants.VastError.SMART_VAST_ERROR_TOTAL_TIMEOUT, null, null);
                }

                // Timeout, parsing and "no ad" failures of the first ad all end the ad break here.
                // Only a timeout also logs the total-timeout VAST error.
                terminateAdBreak("Could not start the ad break because of exception : " + e.getMessage());
            }
            return null;
        }
    }

    private class FillPlaylistCallable implements Callable<Void> {

        private long expirationDate;

        public FillPlaylistCallable(long expirationDate) {
            this.expirationDate = expirationDate;
        }

        @Override
        public Void call() throws InterruptedException {

            SCSVastAdInline nextAdInAdPod;

            // The loop takes ads from the pod until it has no ad left or the budget is spent. A
            // parsing exception skips only one ad, while a timeout stops the whole fill.
            while (true) {
                try {
                    long timeBeforeTotalTimeout = expirationDate - System.currentTimeMillis();
                    if (timeBeforeTotalTimeout <= 0) {
                        throw new SCSVastTimeoutException("Could not fill playlist before given timeout");
                    }
                    if (currentVastManager != null) {
                        nextAdInAdPod = currentVastManager.getNextAdInAdPod(timeBeforeTotalTimeout);
                    } else {
                        nextAdInAdPod = null;
                    }

                    if (nextAdInAdPod != null) {

                        SVSAdObject adObject = null;


                        try {
                            adObject = createAdObjectFromVastAd(nextAdInAdPod);
                        } catch (SVSAdObject.InvalidVastAdException invalidVastAdException) {

                            adObject = null;

                            SCSUtil.callErrorPixels(invalidVastAdException.getErrorPixels(), invalidVastAdException.getVastError().getVastErrorCode(), pixelManager);
                            SCSRemoteLogUtils.logVastError(remoteLoggerManager, invalidVastAdException.getVastError(), null, currentVastManager.getVastXML());


                            // try to use a passback ad instead
                            while (adObject == null) {

                                timeBeforeTotalTimeout = expirationDate - System.currentTimeMillis();
                                if (timeBeforeTotalTimeout <= 0) {
                                    break;
                                }
                                SCSVastAdInline passbackAd = currentVastManager.getNextPassbackAd(timeBeforeTotalTimeout);
                                if (passbackAd == null) {
                                    break;
                                }


                                try {
                                    adObject = createAdObjectFromVastAd(passbackAd);
                                } catch (SVSAdObject.InvalidVastAdException passbackInvalidVastAdException) {

                                    SCSUtil.callErrorPixels(passbackInvalidVastAdException.getErrorPixels(), passbackInvalidVastAdException.getVastError().getVastErrorCode(), pixelManager);
                                    SCSRemoteLogUtils.logVastError(remoteLoggerManager, passbackInvalidVastAdException.getVastError(), null, currentVastManager.getVastXML());
                                }
                            }


                        }

                        if (adObject != null) {
                            SVSLog.getSharedInstance().logDebug(TAG, "enqueuing ad " + adObject.toString() +
                                    " (time remaining:" + (expirationDate - System.currentTimeMillis()) + ")");

                            synchronized (adsPlaylist) {
                                adsPlaylist.put(adObject);
                            }
                        }

                    } else {
                        // break loop, no more ad in the ad pod
                        break;
                    }
                } catch (SCSVastTimeoutException | SCSVastParsingException e) {
                    SVSLog.getSharedInstance().logDebug(TAG, "Missed one ad in playlist due to " + e);
                    if (e instanceof SCSVastTimeoutException) {
                        // break from the loop since timeout has been hit
                        break;
                    }
                }

            }
            // add the poison pill to the playlist
            adsPlaylist.put(POISON_PILL);

            return null;

        }
    }

    private void startAdsPlaybackProcess(long adBreakPlayTimeout) {
        SVSLog.getSharedInstance().logDebug(TAG, "starting ad playing on VAST manager " + currentVastManager);
        SVSLog.getSharedInstance().logInfo("Starting " + getCurrentAdBreakType().getName() + " ad break");

        SVSAdManager.PlayFirstAdCallable playFirstAdCallable = new SVSAdManager.PlayFirstAdCallable(adBreakPlayTimeout);


        // This callable is created again for each ad break so that it captures that break's
        // expiration. It runs after each completed, skipped or ended ad.
        playNextAdInPlaylistCallable = new Callable<Void>() {
            final private long expirationDate = adBreakPlayTimeout;

            @Override
            public Void call() throws Exception {

                // This blocks the executor thread until FillPlaylistCallable enqueues an ad or the
                // poison pill. The pool has 3 threads so that this wait, the playlist fill and a
                // passback attempt can all run at once.
                Object nextPlaylistItem = adsPlaylist.take();

                if (nextPlaylistItem instanceof SVSAdObject) {

                    SVSAdObject nextAdObject = (SVSAdObject) nextPlaylistItem;

                    long timeout;
                    // Only the pod's first ad is still bound to the ad break expiration. Later ads
                    // are already fetched, so each gets a new budget of requestTimeout from now.
                    // For example, with a requestTimeout of 8000 ms, the third ad must load within
                    // 8 s of being taken from the queue.
                    if (currentAdPodPosition == 0) {
                        // playing master ad, must use master ad timeout
                        timeout = expirationDate;
                    } else {
                        // this is a locally stored ad, thus no more timeout.
                        // add the full request timeout as a new timeout.
                        timeout = System.currentTimeMillis() + adPlayerConfiguration.getPublisherOptions().getRequestTimeout();
                    }

                    mainLayout.setProgressBarVisibility(true);

                    playAd(nextAdObject, timeout);
                } else if (nextPlaylistItem == POISON_PILL) {
                    terminateAdBreak(null);
                }
                return null;


            }
        };

        // `currentPlayFirstAdFuture` being non-null is what isAdPlaying reports. It is cleared by
        // terminateAdBreak and by resetAdsPlaybackProcess.
        currentPlayFirstAdFuture = executorService.submit(playFirstAdCallable);
    }

    private void resetAdsPlaybackProcess() {

        stopOpenMeasurementSession();

        SVSLog.getSharedInstance().logDebug(TAG, "resetAdsPlaybackProcess !");

        adsPlaylist.clear();


        synchronized (playedAds) {
            playedAds.clear();
            playedCreativesUniversalAdIds.clear();

        }


        adBreakHasStarted = false;

        adBreakWasTerminated = false;
        currentAdObjectBeingPlayed = null;

        if (currentPlayFirstAdFuture != null) {
            // Running futures are cancelled with interruption. This unblocks a
            // FillPlaylistCallable waiting on the VAST manager.
            currentPlayFirstAdFuture.cancel(true);
            currentPlayFirstAdFuture = null;
        }
        if (fillPlaylistFuture != null) {
            fillPlaylistFuture.cancel(true);
            fillPlaylistFuture = null;
        }


        currentAdPodPosition = 0;
    }


    /**
     * Tell the content player to pause the main content.
     *
     * @param adBreakType the type of the current ad break
     */
    private void pauseContent(SVSAdBreakType adBreakType) {
        // Overlay ad breaks play over the content, so the content is not paused for them.
        if (contentPlayerPlugin != null && adBreakType != SVSAdBreakType.OVERLAY) {
            contentPlayerPlugin.adBreakStarted();
        }
    }

    /**
     * Tell the content player to resume the main content only if necessary.
     *
     * @param adBreakType the type of the ad break that ended
     */
    private synchronized void resumeContentIfNecessary(SVSAdBreakType adBreakType) {

        SVSLog.getSharedInstance().logDebug(TAG, "resume content ");

        // Monitoring does not resume after a postroll because no content follows it.
        if (currentAdBreakManager != null && adBreakType != SVSAdBreakType.POSTROLL) {
            currentAdBreakManager.startMonitoringContent();
        }

        showAdPlayer(false);


        // When ads were played without autoplay, the content is not resumed here. The application
        // is expected to resume it through resumeContent.
        if (playedAds.size() == 0 || isEnableAdBreakAutoplay()) {
            if (contentPlayerPlugin != null) {
                contentPlayerPlugin.adBreakEnded();
            }
        }

    }


    /**
     * Notify this SVSAdManager that its content is complete.
     */
    @SuppressWarnings("unused")
    public void notifyContentHasCompleted() {
        if (currentAdBreakManager != null) {
            currentAdBreakManager.notifyContentHasCompleted();
        }
    }

    private boolean isAdPlaying() {
        return currentPlayFirstAdFuture != null;
    }


    /**
     * Method that release all resources linked to this SVSAdManager.
     */
    public synchronized void onDestroy() {

        SVSLog.getSharedInstance().logDebug(TAG, "SVSAdManager onDestroy()");

        // The ad call is cancelled and the timer stopped before the ad break manager is destroyed,
        // so no ad call callback or timeout can start a new ad break afterwards.
        cancelAdLoading();
        requestMonitoringTimer.cancel();

        if (currentAdBreakManager != null) {
            currentAdBreakManager.onDestroy();
        }
        currentAdBreakManager = null;

        // destroy the ad player
        getAdPlayer().reset(true);

        resetAdsPlaybackProcess();

        destroyViewabilityManager();
        destroyViewabilityTrackingEventManager();

    }

    /**
     * Controls should inform this manager on fullscreen change
     *
     * @param isFullscreen should be true is we are entering fullscreen, false else
     */
    public void onFullscreenStateChange(boolean isFullscreen) {
        getAdPlayerControls().setEnterFullscreenButtonVisible(!isFullscreen);

        if (isAdPlaying()) {
            SCSConstants.VideoEvent trackingEvent = isFullscreen ? SCSConstants.VideoEvent.FULLSCREEN : SCSConstants.VideoEvent.EXIT_FULLSCREEN;
            // Fullscreen changes fire both the VAST tracking event and the Open Measurement expand
            // or collapse event, but only while an ad break is running.
            SCSConstants.VideoEvent openMeasurementEvent = isFullscreen ? SCSConstants.VideoEvent.PLAYER_EXPAND : SCSConstants.VideoEvent.PLAYER_COLLAPSE;

            if (videoTrackingEventManager != null) {
                videoTrackingEventManager.trackVideoEvent(trackingEvent);
                videoTrackingEventManager.trackVideoEvent(openMeasurementEvent);
            }
        }
    }

    /*
        Ad Management
    */

    /**
     * Open Chrome Custom Tab or device Web Browser, loading the given url.
     *
     * @param url url to open. If null, or if no ad is being played, nothing is opened.
     */
    private void openUrl(String url) {
        if (url == null || currentAdObjectBeingPlayed == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }

        // Click-throughs are opened with the content container's context. If there is no
        // container, the click is ignored, and no click pixel or tracking fires.
        if (contentPlayerPlugin.getContentPlayerContainer() == null) {
            return;
        }


        // Perform click
        Context context = this.contentPlayerPlugin.getContentPlayerContainer().getContext();

        // A Custom Tab is tried first. Any failure falls back to a plain ACTION_VIEW intent.
        // NEW_TASK allows the start from a context that is not an Activity.
        try {
            // Let's first try to open Chrome Custom Tab
            new CustomTabsIntent.Builder().build().launchUrl(context, uri);
        } catch (Throwable t) {
            try {
                // (Case) Chrome Custom Tab not supported, let's now try with the web browser...
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                remoteLoggerManager.logUnsupportedDeeplinkDetected();
                // no apps can handle Intent.ACTION_VIEW
                anfe.printStackTrace();
                // If no app can open the URL, the click pixels and click tracking are not fired.
                return;
            }
        }

        Map<String, String> macrosMap = new HashMap<>();

        // ABPOS is added only once an ad has started (position at least 1). Before that, the macro
        // is not replaced.
        if (currentAdPodPosition > 0) {
            macrosMap.put("ABPOS", String.valueOf(currentAdPodPosition));
        }

        List<String> clickPixelUrlList = currentAdObjectBeingPlayed.getVideoMedia().getClickPixels();


        if (pixelManager != null) {
            for (String pixelUrl : clickPixelUrlList) {
                pixelUrl = SCSUrlUtil.replaceMacroInUrl(pixelUrl, macrosMap);
                pixelManager.callPixel(pixelUrl, true);
            }
        }


        HashMap<String, String> clickPixelParams = new HashMap<>();

        clickPixelParams.put(VIDEO_EVENT_NAME_PARAMETER, "click");
        onVideoEventInternal(clickPixelParams, getCurrentAdBreakType(), clickPixelUrlList.size());

        if (videoTrackingEventManager != null) {
            videoTrackingEventManager.trackVideoEvent(SCSConstants.VideoEvent.CLICK);
        }

        openMeasurementUserInteractionEvent();
    }


    @Override
    public void onAdClick() {
        SVSLog.getSharedInstance().logDebug(TAG, "onAdClick() called");
        if (currentAdObjectBeingPlayed == null) {
            return;
        }
        openUrl(currentAdObjectBeingPlayed.getVideoMedia().getClickUrl());
    }

    @Override
    public void onSkipButtonClick() {
        SVSLog.getSharedInstance().logDebug(TAG, "onSkipButtonClick() called");

        SVSLog.getSharedInstance().logInfo("Skipped Ad with Id:\"" + (currentAdObjectBeingPlayed != null ? currentAdObjectBeingPlayed.getAdId() : "unknown") + "\"");

        // store the skip position, then stop the ad player
        if (currentAdObjectBeingPlayed != null) {
            // The skip position is stored before stopping the player because
            // fireAdBreakEventForEventType uses it as the watched time.
            currentAdObjectBeingPlayed.setSkippedTime(getAdPlayer().getCurrentPosition());
        }

        getAdPlayer().stop();

        // process the terminated outcome
        if (videoTrackingEventManager != null) {
            videoTrackingEventManager.trackVideoEvent(SCSConstants.VideoEvent.SKIP);
        }

        stopOpenMeasurementSession();

        // remove the ad and play next ad if any
        playNextAdInPlaylistOrResumeContent();
    }

    @Override
    public void onFullscreenButtonClick(boolean wantsFullScreen) {

        // Fullscreen is not changed here. The request is passed to the application's UIInteraction
        // listeners, which decide what to do.
        for (UIInteractionListener uiInteractionListener : UIInteractionListeners) {
            uiInteractionListener.onFullscreenStateChangeRequest(wantsFullScreen);
        }
    }


    /**
     * Callback notified of the outcome of an ad call.
     */
    private interface AdRequestListener {
        void adRequestSuccess();

        void adRequestFailure(String message);
    }


    /**
     * Listener interface used to get notified when an ad break related event occurs.
     * @deprecated Use {@link AdManagerListener}
     */
    @Deprecated
    public interface AdBreakEventListener {
        /**
         * Callback method called when an ad break related event occurs.
         *
         * @param event The ad break event
         */
        void onAdBreakEvent(SVSAdBreakEvent event);
    }

    /**
     * Listener interface used to get notified when an ad manager related event occurs.
     */
    public interface AdManagerListener {
        /**
         * Called whenever a new SVSAdBreakEvent has been triggered by this ad manager.
         *
         * @param event the new SVSAdBreakEvent
         */
        void onAdBreakEvent(SVSAdBreakEvent event);

        /**
         * Called whenever Cue Points have been generated for the current content.
         *
         * @param cuePoints the new Cue Points collection.
         */
        void onCuePointsGenerated(List<SVSCuePoint> cuePoints);

    }

    /**
     * Listener interface used to get notified when a user perform an action on a main layout component
     * that might require internal processing before making it happen. (Eg: enter fullscreen mode)
     */
    @SuppressWarnings("WeakerAccess")
    public interface UIInteractionListener {

        /* Interaction events */
        void onFullscreenStateChangeRequest(boolean isFullscreen);
    }


    @Override
    public void onStartContentPlayerRequested(SVSAdBreakType svsAdBreakType) {
        resumeContentIfNecessary(svsAdBreakType);
    }

    @Override
    public synchronized void onAdCallRequested(final SVSAdBreakType adBreakType, long timeUntilAdBreak) {

        // Both flags are reset for each new ad call, so a request or readiness left from the
        // previous ad break cannot start this one.
        setAdBreakPlayRequested(false);
        setAdBreakReadyToBePlayed(false);

        if (selectedAdRule != null) {
            selectedAdRuleData = selectedAdRule.getAdRuleData(adBreakType);
        }

        // Without ad rule data there is nothing to request. Termination is posted to the main
        // looper rather than run inside this synchronized callback.
        if (selectedAdRuleData == null) {
            // no ad rule data for this ad break: terminate it from the main thread
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    SVSLog.getSharedInstance().logWarning("Fail to load " + adBreakType.getName() + " ad break because of null ad rule data");

                    terminateAdBreak("Fail to load " + adBreakType + " ad break due to null ad rule data");
                }
            });
        } else {


            final long totalTimeout = adPlayerConfiguration.getPublisherOptions().getTotalTimeout();

            // log all ad rule data info


            int numberOfAds = selectedAdRuleData.getInstances();
            SVSLog.getSharedInstance().logInfo("Selected ad rule data for " + adBreakType.getName() + ": " + selectedAdRuleData.getInstances() + " ad" + (numberOfAds > 1 ? "s" : ""));

            // Build Ad Call Url
            HttpUrl urlRequest = SVSAdCallUrlBuilder.buildAdCallUrl(context, adPlacement,
                    adPlayerConfiguration, contentData, selectedAdRuleData, contentPlayerPlugin);

            // The ad break expiration is the total timeout plus the anticipation delay (negative
            // values count as 0). For example, totalTimeout 10000 ms and timeUntilAdBreak 5000 ms give an
            // expiration 15000 ms from now.
            final long expirationDate = System.currentTimeMillis() + totalTimeout + Math.max(timeUntilAdBreak, 0);

            loadAdBreak(urlRequest, new SVSAdManager.AdRequestListener() {
                @Override
                public void adRequestSuccess() {


                    SVSLog.getSharedInstance().logDebug(TAG, "AdBreak Request SUCCESS for " + adBreakType);
                    SVSLog.getSharedInstance().logInfo("Successfully loaded " + adBreakType.getName() + " ad break");
                    setAdBreakReadyToBePlayed(true);

                    // Playback starts here only if play was requested before the VAST loaded.
                    // Otherwise onAdBreakPlayRequested starts it later with a new expiration.
                    if (isAdBreakPlayRequested()) {
                        startAdsPlaybackProcess(expirationDate);
                    }

                }

                @Override
                public void adRequestFailure(String message) {


                    SVSLog.getSharedInstance().logDebug(TAG, "AdBreak Request ERROR for " + adBreakType + "-> " + message);

                    // update instance count in ad rule
                    if (selectedAdRule != null) {

                        // On a failed ad call the SSAR instance count for this break type is set
                        // to 0, whether or not SSAR is enabled.
                        SVSAdRulesUtils.updateSSARAdRuleInstanceCountForAdBreakType(selectedAdRule, 0, getCurrentAdBreakType());
                    }
                    SVSLog.getSharedInstance().logWarning("Fail to load " + adBreakType + " ad break because of error: " + message);

                    terminateAdBreak("Fail to load ad break due to :" + message);

                }
            }, totalTimeout + Math.max(timeUntilAdBreak, 0));

            // Fetch remote configuration
            SVSConfiguration.getSharedInstance().fetchRemoteConfiguration();
        }
    }

    @Override
    public void onAdCallCancelRequested() {
        cancelAdLoading();
    }

    @Override
    public void onAdBreakPlayRequested(SVSAdBreakType adBreakType) {
        getAdPlayerControls().resetLabels();
        if (adPlayerConfiguration != null) {
            // The content is paused and the player shown while the VAST loads only when autoplay
            // is on, because without autoplay the application decides when the break starts.
            if (adPlayerConfiguration.getPublisherOptions().isPauseMainContentUntilVASTIsLoaded() && isEnableAdBreakAutoplay()) {
                pauseContent(adBreakType);
                showAdPlayer(true);
            }
        }

        remoteLoggerManager.adBreakShouldStart();

        // If the VAST is already loaded, playback starts now with a new total-timeout budget.
        // Otherwise the request is remembered, and adRequestSuccess starts playback when loading
        // ends.
        if (isAdBreakReadyToBePlayed()) {
            startAdsPlaybackProcess(System.currentTimeMillis() + adPlayerConfiguration.getPublisherOptions().getTotalTimeout());
        } else {

            setAdBreakPlayRequested(true);
        }
    }

    @Override
    public void onCuePointsGenerated(ArrayList<SVSCuePoint> cuePoints) {

        synchronized (adManagerListeners) {
            for (AdManagerListener adManagerListener : adManagerListeners) {
                adManagerListener.onCuePointsGenerated(cuePoints);
            }
        }
    }

    @Override
    public long getAdBreakRequestAnticipationTime() {
        return anticipationTime;
    }

    @Override
    public SVSAdRule getCurrentAdRule() {
        return selectedAdRule;
    }

    private SVSAdBreakType getCurrentAdBreakType() {
        SVSAdBreakType adBreakType = SVSAdBreakType.UNKNOWN;
        if (selectedAdRuleData != null) {
            adBreakType = selectedAdRuleData.getType();
        }
        return adBreakType;

    }


    private synchronized boolean isAdBreakPlayRequested() {
        return adBreakPlayRequested;
    }

    private synchronized void setAdBreakPlayRequested(boolean adBreakPlayRequested) {
        this.adBreakPlayRequested = adBreakPlayRequested;
    }

    private synchronized boolean isAdBreakReadyToBePlayed() {
        return adBreakReadyToBePlayed;
    }

    private synchronized void setAdBreakReadyToBePlayed(boolean adBreakReadyToBePlayed) {
        this.adBreakReadyToBePlayed = adBreakReadyToBePlayed;
    }


    /*
    Events management
 */

    /**
     * Pause on-going ad. This can be called from any callback method called from onPause methods.
     */
    public void onPause() {
        SVSLog.getSharedInstance().logDebug(TAG, "SVSAdManager onPause()");

        pauseAdPlayer();
    }


    private void pauseAdPlayer() {

        // The playing state is read before the pause, so Open Measurement receives a pause only
        // when playback really stopped.
        boolean wasPlaying = getAdPlayer().isPlaying();


        getAdPlayer().pause();

        if (wasPlaying) {
            SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(mainLayout.getAdPlayer());
            if (session != null) {
                session.onVideoPaused();
            }
        }
    }

    /**
     * Resume on-going ad. This can be called from any callback method called from onStart or onResume methods.
     */
    public void onResume() {

        SVSLog.getSharedInstance().logDebug(TAG, "SVSAdManager onResume()");

        resumeAdPlayer();

        // Fetch remote configuration
        SVSConfiguration.getSharedInstance().fetchRemoteConfiguration();
    }

    private void resumeAdPlayer() {

        // The paused state is read before play(), so Open Measurement receives a resume only when
        // playback was stopped.
        boolean wasPaused = !getAdPlayer().isPlaying();
        getAdPlayer().play();

        if (wasPaused) {
            SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(mainLayout.getAdPlayer());
            if (session != null) {
                session.onVideoResumed();
            }
        }
    }

    /*
    Video Event Tracking management
 */


    private void trackOpenMeasurementEvent(String eventName) {
        SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(mainLayout.getAdPlayer());
        if (session != null) {

            SCSConstants.VideoEvent videoEvent = SCSConstants.VideoEvent.enumValueFromEventName(eventName);
            if (videoEvent != null) {
                float traffickedSkippableTime = 0;
                switch (videoEvent) {
                    case LOADED:
                        if (currentAdObjectBeingPlayed != null) {
                            traffickedSkippableTime = currentAdObjectBeingPlayed.getTraffickedSkippableTime();
                        }
                        session.onVideoAdLoaded(traffickedSkippableTime, true);
                        break;
                    case START:
                        float duration = 0;
                        if (currentAdObjectBeingPlayed != null) {
                            duration = currentAdObjectBeingPlayed.getVideoMedia().getDuration();
                        }


                        session.onVideoStart(duration, getAdPlayer().getVolumeLevel());

                        break;
                    case FIRST_QUARTILE:
                        session.onVideoFirstQuartile();
                        break;
                    case MIDPOINT:
                        session.onVideoMidPoint();
                        break;
                    case THIRD_QUARTILE:
                        session.onVideoThirdQuartile();
                        break;
                    case COMPLETE:
                        session.onVideoComplete();
                        break;
                    case PLAYER_EXPAND:
                        session.onVideoFullScreen(true);
                        break;
                    case PLAYER_COLLAPSE:
                        session.onVideoFullScreen(false);
                        break;
                    case SKIP:
                        session.onVideoSkipped();
                        break;
                    case PAUSE:
                        session.onVideoPaused();
                        break;
                    case RESUME:
                        session.onVideoResumed();
                        break;
                    case MUTE:
                        session.onVolumeChange(0);
                        break;
                    case UNMUTE:
                        session.onVolumeChange(getAdPlayer().getVolumeLevel());
                        break;
                }
            }
        }

    }

    private void stopOpenMeasurementSession() {

        SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(mainLayout.getAdPlayer());
        if (session != null) {
            session.stopSession();
        }
    }


    private void openMeasurementUserInteractionEvent() {
        SCSOpenMeasurementManager.AdViewSession session = SCSOpenMeasurementManager.getInstance().getSession(mainLayout.getAdPlayer());
        if (session != null) {
            session.onVideoUserInteraction();
        }
    }


    private SVSVideoTrackingEventManager instantiateVideoTrackingEventManager(final SVSAdObject adObject, int adPodPosition) {

        ArrayList<SCSVastTrackingEvent> adObjectTrackingEvents = adObject.getVideoMedia().getTrackingEvents();

        // These extra entries use a marker URL instead of a pixel URL. trackEvent routes them only
        // to the Open Measurement session, so the quartile progress also drives Open Measurement.
        adObjectTrackingEvents.add(new SCSVastTrackingEvent(SCSConstants.VideoEvent.START.toString(), null, OPEN_MEASUREMENT_SPECIAL_URL));
        adObjectTrackingEvents.add(new SCSVastTrackingEvent(SCSConstants.VideoEvent.FIRST_QUARTILE.toString(), null, OPEN_MEASUREMENT_SPECIAL_URL));
        adObjectTrackingEvents.add(new SCSVastTrackingEvent(SCSConstants.VideoEvent.MIDPOINT.toString(), null, OPEN_MEASUREMENT_SPECIAL_URL));
        adObjectTrackingEvents.add(new SCSVastTrackingEvent(SCSConstants.VideoEvent.THIRD_QUARTILE.toString(), null, OPEN_MEASUREMENT_SPECIAL_URL));
        adObjectTrackingEvents.add(new SCSVastTrackingEvent(SCSConstants.VideoEvent.COMPLETE.toString(), null, OPEN_MEASUREMENT_SPECIAL_URL));


        long videoDuration = getAdPlayer().getTotalTime();

        if (adObject.getVideoMedia().getType() == SVSVideoMediaAdObject.MediaType.VPAID) {
            // For VPAID the player's total time is not used. A duration of -1 is given to the
            // tracking event factory instead.
            videoDuration = -1;
        }

        SCSVastTrackingEventFactory vastTrackingEventFactory = new SCSVastTrackingEventFactory(adObjectTrackingEvents, videoDuration);


        SVSVideoTrackingEventManagerDefault trackingEventManager = new SVSVideoTrackingEventManagerDefault(vastTrackingEventFactory) {

            // The ad break type is captured the first time an event fires and reused afterwards,
            // so events fired after the ad rule data is cleared keep the type of their own ad
            // break.
            SVSAdBreakType adBreakType = null;

            @Override
            public boolean trackEvent(String eventName, Map<String, String> iabMacroMap, Map<String, String> smartMacroMap) {

                // COMPLETE is not forwarded to Open Measurement through the event-name path. It
                // reaches Open Measurement only through the marker entry, so it is not sent twice.
                if (!SCSConstants.VideoEvent.COMPLETE.toString().equals(eventName)) {
                    trackOpenMeasurementEvent(eventName);
                }
                onVideoEvent(eventName, 0);
                return super.trackEvent(eventName, iabMacroMap, smartMacroMap);
            }

            @Override
            protected void trackEvent(SCSTrackingEvent trackingEvent, Map<String, String> iabMacroMap, Map<String, String> smartMacroMap) {

                // Marker entries are not counted as pixels. Real tracking URLs are reported with a
                // pixel count of 1 and then called.
                if (trackingEvent.getEventUrl().equals(OPEN_MEASUREMENT_SPECIAL_URL)) {
                    trackOpenMeasurementEvent(trackingEvent.getEventName());
                } else {
                    onVideoEvent(trackingEvent.getEventName(), 1);
                    super.trackEvent(trackingEvent, iabMacroMap, smartMacroMap);
                }
            }

            private void onVideoEvent(String eventName, int pixelCount) {
                if (adBreakType == null) {
                    adBreakType = getCurrentAdBreakType();
                }

                HashMap<String, String> params = new HashMap<>();

                params.put(VIDEO_EVENT_NAME_PARAMETER, eventName);

                onVideoEventInternal(params, adBreakType, pixelCount);
            }
        };

        trackingEventManager.setCurrentAdPodPosition(adPodPosition);

        return trackingEventManager;
    }

    /**
     * The playlist normally ends with the poison pill, so one queued entry is not counted. For
     * example, 2 played ads, 1 playing, and 2 ads plus the pill queued give 5.
     */
    private int getNumberOfAdsInAdBreak() {

        int playedCount = playedAds.size();
        int currentCount = currentAdObjectBeingPlayed != null ? 1 : 0;
        int pendingCount = Math.max(0, adsPlaylist.size() - 1);

        return playedCount + currentCount + pendingCount;
    }

    private void onVideoEventInternal(final HashMap<String, String> eventParams, final SVSAdBreakType adBreakType, final int pixelCount) {

        final String eventName = eventParams.get(VIDEO_EVENT_NAME_PARAMETER);
        // The ad index is 1-based. The ad that is playing is not yet in `playedAds`, so 1 is
        // added, except for COMPLETE, which fires after the ad has been moved into `playedAds`.
        int adIndex = playedAds.size() + (SCSConstants.VideoEvent.COMPLETE.toString().equalsIgnoreCase(eventName) ? 0 : 1);
        final int finalAdsCount = getNumberOfAdsInAdBreak();

        SVSLog.getSharedInstance().logDebug(TAG, "onVideoEvent:" + eventParams + " adBreaktype:" + adBreakType + " ad " + adIndex + "/" + finalAdsCount);

        // Listener callbacks are posted to `listenerHandler`, so applications receive them on the
        // looper the manager was created on, whichever worker thread raised the event.
        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                onVideoEvent(eventParams, adBreakType, adIndex, finalAdsCount, pixelCount);
            }
        });

    }


    /*
    Viewability Tracking Event Management

    */

    /**
     * Creates and starts the viewability tracking event manager for the given ad, unless one is already running.
     */
    private void initializeViewabilityTrackingEventManager(SVSAdObject adObject, int adPodPosition) {
        // Only one viewability tracking event manager exists at a time. It is destroyed in
        // playNextAdInPlaylistOrResumeContent before the next ad starts.
        if (viewabilityTrackingEventManager == null) {

            viewabilityTrackingEventManager = instantiateViewabilityTrackingEventManager(adObject, adPodPosition);

            viewabilityTrackingEventManager.startViewabilityTracking();
            if (viewabilityManager != null) {
                SCSViewabilityStatus viewabilityStatus = viewabilityManager.getViewabilityStatus();
                viewabilityTrackingEventManager.viewabilityUpdated(viewabilityStatus);
                updatePlayerStatusWithViewability(viewabilityStatus);
            }


        } else {
            SVSLog.getSharedInstance().logDebug(TAG, "Attempt to configure a viewability tracking event manager failed because there was already one running!");
        }
    }


    private void destroyViewabilityTrackingEventManager() {
        if (viewabilityTrackingEventManager != null) {
            viewabilityTrackingEventManager.stopViewabilityTracking();
            viewabilityTrackingEventManager = null;
        } else {
            SVSLog.getSharedInstance().logDebug(TAG, "Attempt to destroy a viewability tracking event manager failed because there was no one to destroy!");
        }
    }

    /**
     * Allow to create a fully configured ViewabilityTrackingEventManager with custom events to be fired to the ad server.
     */

    private SVSViewabilityTrackingEventManager instantiateViewabilityTrackingEventManager(SVSAdObject adObject
            , int adPodPosition) {


        // A VIEWABLE event fires once the ad has had at least 50% of its surface visible for 2000
        // ms. Other viewability event names from the ad are dropped.
        final long expositionTime = 2000L;
        final double minViewabilityPercentage = 0.5;


        ArrayList<SCSTrackingEvent> processedTrackingEvents = new ArrayList<>();

        for (SCSTrackingEvent event : adObject.getViewabilityEvents()) {
            SCSConstants.ViewabilityEvent viewabilityEvent = SCSConstants.ViewabilityEvent.enumValueFromEventName(event.getEventName());
            if (SCSConstants.ViewabilityEvent.VIEWABLE == viewabilityEvent) {
                processedTrackingEvents.add(new SVSViewabilityTrackingEvent(event, expositionTime, minViewabilityPercentage));
            }
        }

        SCSTrackingEventDefaultFactory trackingEventFactory = new SCSTrackingEventDefaultFactory(processedTrackingEvents);

        SVSViewabilityTrackingEventManagerDefault svsViewabilityTrackingEventManager = new SVSViewabilityTrackingEventManagerDefault(trackingEventFactory) {

            SVSAdBreakType adBreakType = null;

            @Override
            protected void trackEvent(SCSTrackingEvent viewabilityTrackingEvent, Map<String, String> iabMacroMap, Map<String, String> smartMacroMap) {
                if (adBreakType == null) {
                    adBreakType = getCurrentAdBreakType();
                }

                HashMap<String, String> params = new HashMap<>();

                params.put(VIDEO_EVENT_NAME_PARAMETER, viewabilityTrackingEvent.getEventName());

                onVideoEventInternal(params, adBreakType, 1);

                super.trackEvent(viewabilityTrackingEvent, iabMacroMap, smartMacroMap);
            }
        };

        svsViewabilityTrackingEventManager.setCurrentAdPodPosition(adPodPosition);

        return svsViewabilityTrackingEventManager;
    }



        /*
        Viewability Management & viewability Tracking Event Listener
     */

    @Override
    public void onViewabilityStatusChange(SCSViewabilityStatus viewabilityStatus) {
        if (videoTrackingEventManager != null) {
            videoTrackingEventManager.viewabilityUpdated(viewabilityStatus);
        }
        if (viewabilityTrackingEventManager != null) {
            viewabilityTrackingEventManager.viewabilityUpdated(viewabilityStatus);
        }

        updatePlayerStatusWithViewability(viewabilityStatus);
    }


    /**
     * Creates and starts the {@link SCSViewabilityManagerInterface} instance used to detect viewability status on the player view.
     *
     * @param viewAbilityReferenceView The view reference to use in order to calculate the percentage of surface being viewable on screen
     */


    private void initializeViewabilityManager(View viewAbilityReferenceView) {

        if (viewabilityManager == null) {

            viewabilityManager = SCSViewabilityManager.fromDefaultReferenceView(mainLayout.getContext().getApplicationContext(), viewAbilityReferenceView, this);
            if (viewabilityManager == null) {
                SVSLog.getSharedInstance().logDebug(TAG, "Unable to instantiate the viewability manager because the reference view can't be retrieved!");
                return;
            }
            startViewabilityManager();
        } else {
            SVSLog.getSharedInstance().logDebug(TAG, "Attempt to configure a viewability manager failed because there was already one running!");
        }
    }

    private void destroyViewabilityManager() {
        if (viewabilityManager != null) {
            stopViewabilityManager();
            viewabilityManager = null;
        } else {
            SVSLog.getSharedInstance().logDebug(TAG, "Attempt to destroy a viewability manager failed because there was no one to destroy!");
        }
    }

    /**
     * Starts the viewability manager.
     */
    private void startViewabilityManager() {
        if (viewabilityManager != null) {
            viewabilityManager.startViewabilityTracking();
        } else {
            SVSLog.getSharedInstance().logDebug(TAG, "Unable to start the viewability manager because it is not initialized!");
        }
    }

    /**
     * Stops the viewability manager.
     */
    private void stopViewabilityManager() {
        if (viewabilityManager != null) {
            viewabilityManager.stopViewabilityTracking();
        } else {
            SVSLog.getSharedInstance().logDebug(TAG, "Unable to stop the viewability manager because it is not initialized!");
        }
    }

    private void updatePlayerStatusWithViewability(SCSViewabilityStatus viewabilityStatus) {

        // Only pause or resume the ad player once the ad break has started

        if (adBreakHasStarted) {
            // Below 50% visible, or not viewable at all, the ad player pauses. Above that it
            // resumes. Nothing changes before the ad break has started, so the ad does not start
            // while off screen.
            if (!viewabilityStatus.isViewable() || viewabilityStatus.getPercentage() < SVSConstants.Viewability.MINIMUM_VIEWABILITY_TO_PLAY) {
                SVSLog.getSharedInstance().logDebug(TAG, "player paused from viewability event");
                pauseAdPlayer();

            } else {
                SVSLog.getSharedInstance().logDebug(TAG, "player resumed from viewability event");
                resumeAdPlayer();
            }
        }


    }


    @Override
    public SVSAdPlacement getAdPlacement() {
        return adPlacement;
    }

    @Override
    public SVSRemoteLogger.ChannelType getChannelType() {
        return currentChannelType;
    }

    @Override
    public SVSAdBreakType getAdBreakType() {
        return getCurrentAdBreakType();
    }

    @Override
    public SVSAdPlayerConfiguration getAdPlayerConfiguration() {
        return adPlayerConfiguration;
    }

    @Override
    public SVSAdRule getAdRule() {
        return getCurrentAdRule();
    }

    @Override
    public SVSAdObject getAdObject() {
        return currentAdObjectBeingPlayed;
    }

    @Override
    public float getPlayerWidth() {
        return getAdPlayer().getPlayerWidth();
    }

    @Override
    public float getPlayerHeight() {
        return getAdPlayer().getPlayerHeight();
    }

    @Override
    public String getPlayerName() {
        String playerName = null;

        if (contentPlayerPlugin != null) {
            playerName = contentPlayerPlugin.getClass().getName();
        }
        return playerName;
    }

    @Override
    public double getContentDuration() {
        double contentDuration = 0;
        if (contentPlayerPlugin != null) {
            contentDuration = contentPlayerPlugin.getContentDuration();
        }


        return contentDuration;
    }

    @Override
    public double getPlayheadPosition() {
        // -1 is returned when no content plugin has been set, meaning the playhead position is
        // unknown.
        double contentPlayHeadPosition = -1;
        if (contentPlayerPlugin != null) {
            contentPlayHeadPosition = contentPlayerPlugin.getCurrentPosition();
        }

        return contentPlayHeadPosition;
    }


    private void initMainLayout(Context context) {

    }

    /**
     * This subclass hook is called on `listenerHandler`'s looper for each video event, with the ad
     * index and the ad count computed when the event was raised.
     */
    protected void onVideoEvent(HashMap<String, String> params, SVSAdBreakType adBreakType, int adIndex,
                                int adsInAdBreakCount, int pixelCount) {
    }
}
