package com.smartadserver.android.library.rewarded;

import android.content.Context;
import android.view.ViewGroup;

import com.smartadserver.android.library.exception.SASAdDisplayException;
import com.smartadserver.android.library.exception.SASException;
import com.smartadserver.android.library.headerbidding.SASBiddingAdResponse;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASAdStatus;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.thirdpartybidding.SASBidderAdapter;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASInterstitialManager;

/*
 *  Instances of this class take care of the whole process of loading an rewarded video into an ad view.
 *
 */
public class SASRewardedVideoManager {

    /**
     * Interface definition for callbacks to be invoked when an rewarded video ad is
     * successfully loaded or loading fails, or when an rewarded video ad is shown or closed and
     * when a reward is attributed to the user.
     */
    public interface RewardedVideoListener {
        /**
         * Called when an rewarded video ad has been successfully loaded.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the loaded event.
         * @param rewardedVideoAdElement the successfully loaded {@link SASAdElement}.
         */
        void onRewardedVideoAdLoaded(SASRewardedVideoManager rewardedVideoManager, SASAdElement rewardedVideoAdElement);

        /**
         * Called when an rewarded video ad has failed to load.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the loading error.
         * @param exception the exception raised while loading the {@link SASAdElement}.
         */
        void onRewardedVideoAdFailedToLoad(SASRewardedVideoManager rewardedVideoManager, Exception exception);

        /**
         * Called when an rewarded video ad has been successfully shown.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the shown event.
         */
        void onRewardedVideoAdShown(SASRewardedVideoManager rewardedVideoManager);

        /**
         * Called when an rewarded video ad has failed to show.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the showing error.
         * @param exception the exception raised while showing the rewarded video ad.
         */
        void onRewardedVideoAdFailedToShow(SASRewardedVideoManager rewardedVideoManager, Exception exception);

        /**
         * Called when an rewarded video ad has been clicked.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the click event.
         */
        void onRewardedVideoAdClicked(SASRewardedVideoManager rewardedVideoManager);

        /**
         * Called when the end card of an rewarded video ad is displayed.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the end card view display.
         * @param view the view containing the end card.
         */
        void onRewardedVideoEndCardDisplayed(SASRewardedVideoManager rewardedVideoManager, ViewGroup view);

        /**
         * Called when an rewarded video ad has been closed.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the closing event.
         */
        void onRewardedVideoAdClosed(SASRewardedVideoManager rewardedVideoManager);

        /**
         * Called when an user has received a reward for viewing an rewarded video ad.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the reward event.
         * @param reward the {@link SASReward} received by the user.
         */
        void onRewardReceived(SASRewardedVideoManager rewardedVideoManager, SASReward reward);

        /**
         * Called when a playback event occurs during the video.
         *
         * @param rewardedVideoManager the rewarded video manager triggering the video event.
         * @param videoEvent The type of video event.
         */
        void onRewardedVideoEvent(SASRewardedVideoManager rewardedVideoManager, int videoEvent);
    }

    /*
     * The listener to warn when an rewarded video ad has been loaded and is ready to be show.
     */
    private RewardedVideoListener rewardedVideoListener;

    /*
     * The Interstitial manager used internally for the rewarded video ad management.
     */
    private final SASInterstitialManager rewardedInterstitialManager;

    /*
     * The current view displaying the rewarded video ad.
     */
    private ViewGroup rewardedInterstitialView;


    /**
     * Returns the {@link RewardedVideoListener} listener set for this ad
     * (see {@link #setRewardedVideoListener(RewardedVideoListener)}).
     *
     * @return The rewarded video listener or null if not set.
     */
    public synchronized RewardedVideoListener getRewardedVideoListener() {
        // Synchronized on the manager itself, the same monitor every dispatch in
        // configureInterstitialListener holds, so a swap waits for an in-flight callback.
        return rewardedVideoListener;
    }

    /**
     * Sets the {@link RewardedVideoListener} that will receive rewarded video ad events
     * such as loading completion/error, showing completion/error, user reward, end card view display
     * and closing event.
     *
     * @param rewardedVideoListener The rewarded video listener to set.
     */
    public synchronized void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        // Null is accepted; every dispatch checks for it and drops the event.
        this.rewardedVideoListener = rewardedVideoListener;
    }

    /**
     * Creates a new SASRewardedVideoManager using the parameters provided by the passed ad placement.
     * Note that the ad placement should have the
     * {@link com.smartadserver.android.library.model.SASFormatType#REWARDED_VIDEO} format type.
     * @param context the Android context.
     * @param rewardedAdPlacement The {@link SASAdPlacement} instance which describes the requested ad unit.
     */
    public SASRewardedVideoManager(Context context, SASAdPlacement rewardedAdPlacement) {

        // Anonymous subclass so the interstitial view it creates forwards end card and reward
        // events to this manager and expects the REWARDED_VIDEO format.
        rewardedInterstitialManager = new SASInterstitialManager(context, rewardedAdPlacement) {

            @Override
            protected InterstitialView createInterstitialView(Context context) {
                InterstitialView interstitialView = new InterstitialView(context) {

                    @Override
                    public void fireEndCardDisplayed(ViewGroup endCardView) {
                        // End card and reward events are dropped when no listener is set.
                        synchronized (SASRewardedVideoManager.this) {
                            if (rewardedVideoListener != null) {
                                rewardedVideoListener.onRewardedVideoEndCardDisplayed(SASRewardedVideoManager.this, endCardView);
                            }
                        }
                    }

                    @Override
                    public void fireReward(SASReward reward) {
                        synchronized (SASRewardedVideoManager.this) {
                            if (rewardedVideoListener != null) {
                                rewardedVideoListener.onRewardReceived(SASRewardedVideoManager.this, reward);
                            }
                        }
                    }

                    @Override
                    public SASFormatType getExpectedFormatType() {
                        return SASFormatType.REWARDED_VIDEO;
                    }
                };
                // Remembered so getRewardedVideoView can return it. It stays null until the
                // interstitial manager asks for a view, and each new view replaces the previous
                // one.
                rewardedInterstitialView = interstitialView;
                return interstitialView;
            }
        };
        // Must run after the interstitial manager exists; both constructors finish with it.
        configureInterstitialListener();
    }


    /**
     * Creates a new SASRewardedVideoManager with the specified {@link SASBiddingAdResponse}.
     * Note that the bidding ad response should have the
     * {@link com.smartadserver.android.library.model.SASFormatType#REWARDED_VIDEO} format type.
     * @param context  the Android context.
     * @param biddingAdResponse The {@link SASBiddingAdResponse} instance which contains all the information to load
     *                          the requested rewarded video ad.
     */
    public SASRewardedVideoManager(Context context, SASBiddingAdResponse biddingAdResponse) {

        // Same overrides as the placement constructor; only the ad source differs, so changes to
        // one anonymous class must be mirrored in the other.
        rewardedInterstitialManager = new SASInterstitialManager(context, biddingAdResponse) {

            @Override
            protected InterstitialView createInterstitialView(Context context) {
                InterstitialView interstitialView = new InterstitialView(context) {

                    @Override
                    public void fireEndCardDisplayed(ViewGroup endCardView) {
                        synchronized (SASRewardedVideoManager.this) {
                            if (rewardedVideoListener != null) {
                                rewardedVideoListener.onRewardedVideoEndCardDisplayed(SASRewardedVideoManager.this, endCardView);
                            }
                        }
                    }

                    @Override
                    public void fireReward(SASReward reward) {
                        synchronized (SASRewardedVideoManager.this) {
                            if (rewardedVideoListener != null) {
                                rewardedVideoListener.onRewardReceived(SASRewardedVideoManager.this, reward);
                            }
                        }
                    }

                    @Override
                    public SASFormatType getExpectedFormatType() {
                        return SASFormatType.REWARDED_VIDEO;
                    }
                };
                rewardedInterstitialView = interstitialView;
                return interstitialView;
            }
        };
        configureInterstitialListener();
    }

    /*
     * Configures the rewarded video listener
     */
    private void configureInterstitialListener() {
        // Maps each interstitial callback onto its rewarded counterpart. Every dispatch checks and
        // calls the listener while holding the manager's monitor. The listener that passed the
        // null check is therefore the one invoked, even if another thread calls
        // setRewardedVideoListener.
        rewardedInterstitialManager.setInterstitialListener(new SASInterstitialManager.InterstitialListener() {
            @Override
            public void onInterstitialAdLoaded(SASInterstitialManager interstitialManager,
                                               SASAdElement loadedAdElement) {

                // Checks that the loaded ad is indeed an rewarded video
                boolean isRewardedVideoElement = loadedAdElement.getFormatType() == SASFormatType.REWARDED_VIDEO;
                // A mediated ad counts as rewarded when its selected mediation ad has the
                // REWARDED_VIDEO format, even if the element itself does not. hasRewardedVideo
                // applies the same rule.
                if (loadedAdElement.getSelectedMediationAd() != null && !isRewardedVideoElement) {
                    isRewardedVideoElement = loadedAdElement.getSelectedMediationAd().getFormatType() == SASFormatType.REWARDED_VIDEO;
                }

                synchronized (SASRewardedVideoManager.this) {
                    if (rewardedVideoListener != null) {
                        // Both the reset and the failure callback run only when a listener is set.
                        // With none set, the non-rewarded element stays loaded, though
                        // hasRewardedVideo still reports false for it.
                        if (isRewardedVideoElement) {
                            // Rewarded video ad has been loaded successfully:
                            rewardedVideoListener.onRewardedVideoAdLoaded(SASRewardedVideoManager.this, loadedAdElement);
                        } else {
                            // It's not a rewarded video
                            rewardedInterstitialManager.reset();
                            // By the time the listener hears of this failure, the interstitial
                            // manager has already been reset, so a new load is needed before
                            // showing.
                            SASException rewardedVideoLoadingException = new SASException("The ad received is not a " +
                                    "valid rewarded video ad." +
                                    "Check that your placement is correct and that your " +
                                    "template is up to date.");
                            rewardedVideoListener.onRewardedVideoAdFailedToLoad(SASRewardedVideoManager.this, rewardedVideoLoadingException);
                        }
                    }
                }
            }

            @Override
            public void onInterstitialAdFailedToLoad(SASInterstitialManager interstitialManager,
                                                     Exception adLoadingException) {
                synchronized (SASRewardedVideoManager.this) {
                    if (rewardedVideoListener != null) {
                        rewardedVideoListener.onRewardedVideoAdFailedToLoad(SASRewardedVideoManager.this, adLoadingException);
                    }
                }
            }

            @Override
            public void onInterstitialAdShown(SASInterstitialManager interstitialManager) {
                synchronized (SASRewardedVideoManager.this) {
                    if (rewardedVideoListener != null) {
                        rewardedVideoListener.onRewardedVideoAdShown(SASRewardedVideoManager.this);
                    }
                }
            }

            @Override
            public void onInterstitialAdFailedToShow(SASInterstitialManager interstitialManager,
                                                     Exception adShowingException) {
                synchronized (SASRewardedVideoManager.this) {
                    if (rewardedVideoListener != null) {
                        // The cause passed in by the interstitial manager is discarded. The
                        // listener always receives this fixed display exception, whatever went
                        // wrong.
                        SASAdDisplayException adDisplayException = new SASAdDisplayException("No rewarded video ad to show or the ad has expired. You need to call loadRewardedVideo() first");
                        rewardedVideoListener.onRewardedVideoAdFailedToShow(SASRewardedVideoManager.this, adDisplayException);
                    }
                }
            }

            @Override
            public void onInterstitialAdClicked(SASInterstitialManager interstitialManager) {
                synchronized (SASRewardedVideoManager.this) {
                    if (rewardedVideoListener != null) {
                        rewardedVideoListener.onRewardedVideoAdClicked(SASRewardedVideoManager.this);
                    }
                }
            }

            @Override
            public void onInterstitialAdDismissed(SASInterstitialManager interstitialManager) {
                synchronized (SASRewardedVideoManager.this) {
                    if (rewardedVideoListener != null) {
                        rewardedVideoListener.onRewardedVideoAdClosed(SASRewardedVideoManager.this);
                    }
                }
            }

            @Override
            public void onInterstitialAdVideoEvent(SASInterstitialManager interstitialManager,
                                                   int videoEvent) {
                synchronized (SASRewardedVideoManager.this) {
                    if (rewardedVideoListener != null) {
                        rewardedVideoListener.onRewardedVideoEvent(SASRewardedVideoManager.this, videoEvent);
                    }
                }
            }
        });
    }

    /**
     * Returns the {@link SASAdStatus} that provides the current ad status. For instance,
     * will allow you to know if an ad is loaded or has expired.
     *
     * @return The interstitial's current ad status.
     */
    public SASAdStatus getAdStatus() {
        return rewardedInterstitialManager.getAdStatus();
    }

    /**
     * Manually requests a new rewarded video ad.
     * <p>
     * The rewarded video ad loading result will be sent to the listener (see {@link #getRewardedVideoListener()}).
     */
    public void loadRewardedVideo() {
        // The result reaches rewardedVideoListener through the interstitial listener set in
        // configureInterstitialListener.
        rewardedInterstitialManager.loadAd();
    }

    /**
     * Manually requests a new rewarded video ad padded with extra queries.
     * <p>
     * The rewarded video ad loading result will be sent to the listener (see {@link #getRewardedVideoListener()}).
     *
     * @param keywordTargeting A set of keywords to use for ad targeting. May be null.
     */
    public void loadRewardedVideo(String keywordTargeting) {
        rewardedInterstitialManager.loadAd(keywordTargeting);
    }

    /**
     * Manually set a {@link SASBidderAdapter} as the mediation winner for an
     * rewarded video ad of this placement,
     * then loads the ad with the Bidder SDK.
     * <p>
     * The rewarded video ad loading result will be sent to the listener (see {@link #getRewardedVideoListener()}).
     *
     * @param bidderAdapter          The {@link SASBidderAdapter} defining the bidder.
     */
    public void loadRewardedVideo(SASBidderAdapter bidderAdapter) {
        rewardedInterstitialManager.loadAd(bidderAdapter);
    }

    /**
     * Manually set a {@link SASBidderAdapter} as the mediation winner for an
     * rewarded video ad of this placement,
     * then loads the ad with the Bidder SDK.
     * <p>
     * The rewarded video ad loading result will be sent to the listener (see {@link #getRewardedVideoListener()}).
     *
     * @param bidderAdapter            The {@link SASBidderAdapter} defining the bidder.
     * @param keywordsTargetingOverride A string containing additional targeting key-value pairs to override the ones
     *                                 defined on the placement's profile on server-side.
     */
    public void loadRewardedVideo(SASBidderAdapter bidderAdapter,
                                  String keywordsTargetingOverride) {
        rewardedInterstitialManager.loadAd(bidderAdapter, keywordsTargetingOverride);
    }

    /**
     * Shows the loaded rewarded video ad, or notifies the listener if no valid rewarded video ad is loaded.
     */
    public void showRewardedVideo() {
        // A missing or non-rewarded ad is reported through onRewardedVideoAdFailedToShow, like the
        // failures inside show().
        if (hasRewardedVideo()) {
            rewardedInterstitialManager.show();
        } else {
            synchronized (this) {
                if (rewardedVideoListener != null) {
                    SASException displayException = new SASException("The ad received does no contain a valid rewarded video ad." +
                            "Check that your placement is correct and that your " +
                            "template is up to date.");
                    rewardedVideoListener.onRewardedVideoAdFailedToShow(SASRewardedVideoManager.this,
                            displayException);
                }
            }
        }
    }

    /**
     * Returns true is the loaded ad contains an rewarded video and is showable, false otherwise.
     *
     * @return true is the loaded ad contains an rewarded video, false otherwise.
     */
    public boolean hasRewardedVideo() {
        // isShowable() is evaluated first in each term. getCurrentAdElement(), which returns null
        // when nothing is loaded, is therefore dereferenced only after the manager reports a
        // showable ad.
        boolean containsRewardedVideoAd = rewardedInterstitialManager.isShowable() && getCurrentAdElement().getFormatType() == SASFormatType.REWARDED_VIDEO;
        // The second term covers mediation: the element's own format may differ as long as its
        // selected mediation ad is a rewarded video.
        containsRewardedVideoAd = containsRewardedVideoAd ||
                rewardedInterstitialManager.isShowable() && getCurrentAdElement().getSelectedMediationAd() != null &&
                        getCurrentAdElement().getSelectedMediationAd().getFormatType() == SASFormatType.REWARDED_VIDEO;
        return containsRewardedVideoAd;
    }

    /**
     * Resets the current rewarded interstitial manager.
     */
    public void reset() {
        // Delegates entirely; the listener and the view returned by getRewardedVideoView are left
        // untouched.
        rewardedInterstitialManager.reset();
    }

    /**
     * Returns the rewarded ad placement.
     * @return The {@link SASAdPlacement} abstracting the remote ad unit of the rewarded video ad.
     */
    public SASAdPlacement getAdPlacement() {
        return rewardedInterstitialManager.getAdPlacement();
    }

    /**
     * Returns the current native video state listener
     * @return the current native video state listener or null if not set.
     */
    public SASAdView.NativeVideoStateListener getNativeVideoStateListener() {
        return rewardedInterstitialManager.getNativeVideoStateListener();
    }

    /**
     * Sets an implementation of a {@link SASAdView.NativeVideoStateListener} to match the video state.
     * @param nativeVideoStateListener the listener to set.
     */
    public void setNativeVideoStateListener(SASAdView.NativeVideoStateListener nativeVideoStateListener) {
        rewardedInterstitialManager.setNativeVideoStateListener(nativeVideoStateListener);
    }

    /**
     * Returns the currently loaded ad element, null if none is loaded.
     *
     * @return The ad element currently loaded.
     */
    public SASAdElement getCurrentAdElement() {
        return rewardedInterstitialManager.getCurrentAdElement();
    }

    /**
     * Returns the view displaying the rewarded video ad, or null if it has not been created yet.
     * @return the view displaying the rewarded video ad, or null if it has not been created yet.
     */
    public ViewGroup getRewardedVideoView() {
        // Set only inside createInterstitialView. Neither reset nor onDestroy clears it, so it can
        // still reference a view after its ad is gone.
        return rewardedInterstitialView;
    }

    /**
     * Must be called before disposing this SASRewardedVideoManager instance.
     */
    public void onDestroy() {
        // Only the interstitial manager is destroyed; the listener and the remembered view remain
        // referenced by this instance.
        rewardedInterstitialManager.onDestroy();
    }
}
