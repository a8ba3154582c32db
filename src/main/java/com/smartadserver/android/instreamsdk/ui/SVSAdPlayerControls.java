package com.smartadserver.android.instreamsdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.R;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSAdObject;
import com.smartadserver.android.instreamsdk.model.adobjects.media.SVSVideoMediaAdObject;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;
import com.smartadserver.android.instreamsdk.model.skipstatus.SVSSkipStatus;

/**
 * Custom view, holds all controls displayed on top of the ad during ad playing.
 * @hide
 */
public class SVSAdPlayerControls extends LinearLayout {

    // maximum distance the finger may travel for a touch to still count as a click
    private final static double MAX_SWIPE_DISTANCE_DURING_CLICK = 80.0;

    //
    //------------------------------------------------------
    // Fields
    //------------------------------------------------------
    //

    // current status of the fullscreen button (top right of the player view)
    private enum FullscreenButtonStatus {
        DISABLED, // disabled
        ENTER_FULLSCREEN, // enter fullscreen button
        EXIT_FULLSCREEN // exit fullscreen button
    }

    // the interface implemented by observers of the AdPlayerControls events
    public interface AdPlayerControlsListener {
        void onSkipButtonClick();

        void onAdClick();

        void onFullscreenButtonClick(boolean enable);
    }

    // the current SVSAdObject being played
    private SVSAdObject currentAdObject = null;

    // the current status of the fullscreen button
    private FullscreenButtonStatus currentFullscreenButtonStatus = FullscreenButtonStatus.DISABLED;

    // the current ad player configuration
    private SVSAdPlayerConfiguration adPlayerConfiguration;

    // count downs labels
    private SVSAdLabel adLabel;

    // skip button
    private SVSSkipButton skipButton;

    // fullscreen buttons (enter/exit)
    private ImageButton enterFullscreenButton;
    private ImageButton exitFullscreenButton;

    // the listener of the AdPlayerControls
    private AdPlayerControlsListener adPlayerControlsListener;

    // parent container of the fullscreen button
    private View fullscreenButtonContainer;

    // the button to trigger an ad click
    private Button clickThroughButton;

    //
    //------------------------------------------------------
    // Constructors
    //------------------------------------------------------
    //

    public SVSAdPlayerControls(Context context) {
        super(context);

        // initialize view
        initAdPlayerControls(context);
    }

    public SVSAdPlayerControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize view
        initAdPlayerControls(context);
    }

    public SVSAdPlayerControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initialize view
        initAdPlayerControls(context);
    }

    //
    //------------------------------------------------------
    // Private methods
    //------------------------------------------------------
    //

    // common initialization
    private void initAdPlayerControls(Context context) {

        // inflate control containers
        inflate(context, R.layout.svs_ad_player_controls, this);

        // find views
        bindViews();

        // set click listeners
        bindListeners();
    }

    private void bindViews() {
        skipButton = findViewById(R.id.svs_ui_skip);
        adLabel = findViewById(R.id.svs_adplayerview_adBreak_countdown_label);

        enterFullscreenButton = findViewById(R.id.svs_adplayerview_fullscreen_button);
        exitFullscreenButton = findViewById(R.id.svs_adplayerview_exitFullscreen_button);
        fullscreenButtonContainer = findViewById(R.id.svs_ui_fullscreen_buttons_container);
        clickThroughButton = findViewById(R.id.svs_ui_click_through);

        // add a shadow around the text to improve contrast
        int shadowColor = Color.argb(178, 0, 0, 0);
        // A radius of 5 with zero offset gives an even glow. Alpha 178 is about 70% opaque black.
        skipButton.setShadowLayer(5, 0, 0, shadowColor);
        adLabel.setShadowLayer(5, 0, 0, shadowColor);
    }

    private void bindListeners() {

        // The work is posted to the main looper because it reads currentAdObject, which can change
        // from other threads. It runs again each time the ad object changes.
        SCSUtil.getMainLooperHandler().post(() -> {
            // set click listeners for buttons
            skipButton.setOnClickListener(view -> onSkipButtonClick());
            enterFullscreenButton.setOnClickListener(v -> onFullscreenButtonClick(true));
            exitFullscreenButton.setOnClickListener(v -> onFullscreenButtonClick(false));

            // by default we don't listen to user click on the view
            setOnClickListener(null);
            clickThroughButton.setOnClickListener(null);
            setOnTouchListener(null);
            setClickable(false);

            // click events on the player are not handled on Android TV
            if (!SCSUtil.isTelevision()) {
                // handle user click on the view (to detect click on AdObject, must be disabled for VPAID ads which handle click differently)
                if (currentAdObject == null || (currentAdObject != null && currentAdObject.getVideoMedia().getType() != SVSVideoMediaAdObject.MediaType.VPAID)) {
                    setClickable(true);
                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // check ad click trigger
                            if (adPlayerControlsListener != null && (adPlayerConfiguration != null && !adPlayerConfiguration.getPublisherOptions().isEnableClickThroughButton())) {
                                adPlayerControlsListener.onAdClick();
                            }
                        }
                    });

                    clickThroughButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adPlayerControlsListener != null) {
                                adPlayerControlsListener.onAdClick();
                            }
                        }
                    });

                    // Returning true consumes every event. Clicks are therefore raised only by the
                    // performClick call below, never by the default touch handling.
                    setOnTouchListener(new View.OnTouchListener() {
                        float startx, starty;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            int action = event.getAction();
                            switch (action & MotionEvent.ACTION_MASK) {

                                // setting the start point for the swipe
                                case MotionEvent.ACTION_DOWN:
                                    startx = event.getX();
                                    starty = event.getY();
                                    break;

                                case MotionEvent.ACTION_UP:

                                    // computing the traveled distance during the event and checking if it's greater than a relevant threshold value
                                    float stopx = event.getX();
                                    float stopy = event.getY();
                                    double dist = Math.sqrt(Math.pow(stopx - startx, 2) + Math.pow(stopy - starty, 2));
                                    // A finger movement of 80 pixels or more is treated as a
                                    // swipe, not a click. For example, a move of (60,60) is about
                                    // 84.9 and is ignored.
                                    if (dist >= MAX_SWIPE_DISTANCE_DURING_CLICK)
                                        break;

                                    // calling the performClick function to comply with the Accessibility guidelines
                                    performClick();
                                    break;
                            }
                            return true;
                        }
                    });

                }
            }
        });
    }

    //
    //------------------------------------------------------
    // Internal logic
    //------------------------------------------------------
    //

    private void updateUI() {

        // Nothing is updated until a configuration has been set.
        SCSUtil.getMainLooperHandler().post(() -> {
            if (adPlayerConfiguration != null) {
                // show the SVSAdLabel if the corresponding option is enabled
                boolean showCountdownLabel = adPlayerConfiguration.getDisplayOptions().isEnableCountdownVideo();

                // show the click through button if the corresponding option is enabled and the ad has a click URL
                boolean showClickThroughButton = adPlayerConfiguration.getPublisherOptions().isEnableClickThroughButton() && (currentAdObject != null && currentAdObject.getVideoMedia().getClickUrl() != null && !currentAdObject.getVideoMedia().getClickUrl().isEmpty());

                // override "showCountdownLabel" if ad is VPAID and VPAID options are set
                if (currentAdObject != null && currentAdObject.getVideoMedia().getType() == SVSVideoMediaAdObject.MediaType.VPAID) {
                    showCountdownLabel = adPlayerConfiguration.getVPAIDOptions().isEnableCountdownVideo();
                    showClickThroughButton = false;
                }

                // force label to "invisible" instead of "gone" to keep layout anchors working
                if (currentAdObject != null) {
                    // The label visibility is left unchanged when there is no current ad.
                    adLabel.setVisibility(showCountdownLabel ? View.VISIBLE : View.INVISIBLE);
                }

                // set skip button countdown parameter
                skipButton.setEnableSkipCountdown(adPlayerConfiguration.getDisplayOptions().isEnableCountdownSkip());

                // set fullscreen button presence
                setFullscreenButtonStatus(adPlayerConfiguration.getDisplayOptions().isEnableFullscreen() ? (currentFullscreenButtonStatus == FullscreenButtonStatus.DISABLED ? FullscreenButtonStatus.ENTER_FULLSCREEN : currentFullscreenButtonStatus) : FullscreenButtonStatus.DISABLED);

                // show/hide buttons
                clickThroughButton.setVisibility(showClickThroughButton ? View.VISIBLE : View.GONE);

                // set layout params to always fit the ad player (matches bottom and top of ad player)
                if (adPlayerConfiguration.getDisplayOptions().isRestrictControlsToAdPlayerBounds()) {
                    // Top and bottom are aligned to the ad player view. These rules only take
                    // effect when the parent is a RelativeLayout containing that id.
                    RelativeLayout.LayoutParams adPlayerControlsLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    adPlayerControlsLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.svs_adplayerview);
                    adPlayerControlsLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.svs_adplayerview);
                    setLayoutParams(adPlayerControlsLayoutParams);
                } else {
                    setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    //
    //------------------------------------------------------
    // External visibility control
    //------------------------------------------------------
    //

    /**
     * Change the visibility of the enter fullscreen button.
     * Must be called when entering and exiting fullscreen.
     * While in fullscreen, only the exit button is visible. While not in fullscreen, only the enter button is visible.
     *
     * @param visible set to true to make the enter fullscreen button visible. False to hide it.
     */
    public void setEnterFullscreenButtonVisible(boolean visible) {

        // reset visibility according current playback status
        if (adPlayerConfiguration != null && adPlayerConfiguration.getDisplayOptions().isEnableFullscreen() == false) {
            // The disabled option overrides the requested visibility. With no configuration set,
            // the request is applied as given.
            setFullscreenButtonStatus(FullscreenButtonStatus.DISABLED);
            return;
        }

        setFullscreenButtonStatus(visible ? FullscreenButtonStatus.ENTER_FULLSCREEN : FullscreenButtonStatus.EXIT_FULLSCREEN);
    }

    //
    //------------------------------------------------------
    // Getters/setters
    //------------------------------------------------------
    //

    /**
     * Set the listener that will receive the ad player public events.
     *
     * @param listener the listener of the AdPlayerControlsListener events.
     */
    public void setAdPlayerControlsListener(AdPlayerControlsListener listener) {
        adPlayerControlsListener = listener;
    }

    /**
     * Set the current SVSAdObject being played.
     *
     * @param currentAdObject the current SVSAdObject being played.
     */
    public void setCurrentAdObject(SVSAdObject currentAdObject) {
        // The skip status uses the configuration known at this moment. Setting the configuration
        // later does not rebuild it.
        this.currentAdObject = currentAdObject;

        if (currentAdObject != null) {
            SVSSkipStatus skipStatus = new SVSSkipStatus(currentAdObject, adPlayerConfiguration);
            skipButton.show(skipStatus);
        } else {
            skipButton.show(null);
        }

        // Listeners must be rebound because whether clicks are handled depends on the media type
        // of the new ad.
        bindListeners();
        updateUI();
    }

    public void setAdPlayerConfiguration(SVSAdPlayerConfiguration adPlayerConfiguration) {
        this.adPlayerConfiguration = adPlayerConfiguration;
        updateUI();
    }

    public void onAdBreakProgressToTime(SVSAdBreakType adBreakType, long progressTime, long progressDuration, long elapsedTimeInAdBreak, long adBreakDuration) {
        // update the ad break label with the remaining time in the ad break
        adLabel.update(adBreakType, elapsedTimeInAdBreak, adBreakDuration);
        skipButton.update(progressTime, progressDuration);
        // The fullscreen buttons are hidden while the break type is unknown.
        final int visibility = adBreakType == SVSAdBreakType.UNKNOWN ? View.INVISIBLE : View.VISIBLE;
        // The visibility check reads the state off the main thread. The change is posted only when
        // the value differs, which avoids a post on every progress tick.
        if (fullscreenButtonContainer.getVisibility() != visibility) {
            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    fullscreenButtonContainer.setVisibility(visibility);
                }
            });
        }
    }

    public void resetLabels() {
        adLabel.reset();
        skipButton.reset();
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                fullscreenButtonContainer.setVisibility(View.INVISIBLE);
            }
        });
    }


    //
    //------------------------------------------------------
    // Events
    //------------------------------------------------------
    //

    private void onSkipButtonClick() {
        if (adPlayerControlsListener != null) {
            adPlayerControlsListener.onSkipButtonClick();
        }
    }

    private void onFullscreenButtonClick(boolean isEnterFullscreen) {
        if (adPlayerControlsListener != null) {
            adPlayerControlsListener.onFullscreenButtonClick(isEnterFullscreen);
        }
    }

    /**
     * Set the status of the fullscreen button (top right of the player view).
     *
     * @param status the new status of the button. See FullscreenButtonStatus for possible values.
     */
    private void setFullscreenButtonStatus(FullscreenButtonStatus status) {
        // save status
        currentFullscreenButtonStatus = status;

        // This is not posted to the main looper, so callers must already be on the UI thread.
        // updateUI meets this. setEnterFullscreenButtonVisible relies on its caller.
        if (FullscreenButtonStatus.DISABLED == status) {
            // if button is disabled, hide both
            enterFullscreenButton.setVisibility(View.GONE);
            exitFullscreenButton.setVisibility(View.GONE);
        } else {
            // hide enter fullscreen button when status is fullscreen, show otherwise
            enterFullscreenButton.setVisibility(FullscreenButtonStatus.ENTER_FULLSCREEN == status ? View.VISIBLE : View.GONE);

            // hide exit fullscreen button when status is not fullscreen, show otherwise
            exitFullscreenButton.setVisibility(FullscreenButtonStatus.ENTER_FULLSCREEN == status ? View.GONE : View.VISIBLE);
        }
    }
}
