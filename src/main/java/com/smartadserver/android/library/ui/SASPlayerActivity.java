package com.smartadserver.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.smartadserver.android.library.controller.mraid.SASMRAIDVideoConfig;
import com.smartadserver.android.library.res.SASBitmapResources;
import com.smartadserver.android.library.util.logging.SASLog;

/**
 * = SASPlayerActivity
 *
 * The SASPlayerActivity is a dedicated Activity that plays a video in a fullscreen SASVideoView.
 * The parameters of the SASVideoView sublayer are set from the extras of the intent that starts the activity.
 */
public class SASPlayerActivity extends Activity {

    /** Tag used for logging */
    private final static String TAG = "SASPlayerActivity";
    
    // constants used for the intent extras
    /** Name of the Intent extra field for the video configuration to be played in the player. */
    public final static String INTENT_EXTRA_VIDEO_CONFIG = "videoConfig";
    /** Name of the Intent extra field for the visibility of close button. */
    public final static String INTENT_EXTRA_IS_CLOSE_BUTTON_VISIBLE = "isCloseButtonVisible";
    /** Name of the Intent extra field for the position of close button. */
    public final static String INTENT_EXTRA_CLOSE_BUTTON_POSITION = "closeButtonPosition";

    /** Main layout for this activity. */
    private RelativeLayout mLayout;
    /** RelativeLayout.LayoutParams for the media view. */
    private RelativeLayout.LayoutParams mLayoutParams;
    /** Video component. */
    private SASVideoView mVideoView;
    /** Play button for video control. */
    private ImageView mButtonPlay;
    /** Mute button for video control. */
    private ImageView mButtonMute;
    /** Progress bar for video buffering. */
    private ProgressBar mBufferingProgressBar;
    /** A boolean to ensure close button visibility. */
    private boolean mIsCloseButtonVisible;
    /** Close button for fullscreen mode. */
    private SASCloseButton mExitFullscreenButton;
    /** Specific configuration to handle SAS video */
    private SASMRAIDVideoConfig mVideoConfig; 
    /** Current position in the video */
    private int mPosition;
    /** Computed position x used to position the video in full screen. */
    private int mPositionX;
    /** Computed position y used to position the video in full screen.  */
    private int mPositionY;
    /** Computed width used to display the video in full screen. */
    private int mWidth;
    /** Computed height used to display the video in full screen.  */
    private int mHeight;
    
    /**
     * Called when the activity is starting. This is where most initialization
     * should go. For realization purpose, the main view, all listeners and the
     * video component are created here. You may call finish() from within this
     * method to avoid continuing initialization. Calling finish() does not
     * immediately terminate the Activity.
     *
     * @param savedInstanceState a mapping from String keys to various Parcelable
     * values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window features must be requested before setContentView further down, otherwise
        // Android throws when adding the no-title feature.
        super.onCreate(savedInstanceState);
	    
		// make fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		// Instantiate the main RelativeLayout without rules, as we deal with the layout of the subviews here.
		// all video subviews will be laid on top of this layout.
		mLayout = new RelativeLayout(this){
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				// sanity checks
				if (mVideoView != null) {
					// Bounds are recomputed on every layout pass so the letterboxed video follows
					// display size changes such as rotation.
					computeSizeParameters();
					mVideoView.setBounds(mPositionX, mPositionY, mWidth, mHeight);
				}
			}
		};
		mLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    mLayout.setBackgroundColor(Color.BLACK);

	    // get the parameters used to draw the video view
        Bundle bundle = getIntent().getExtras();
        // The config and close flag come only from the intent extras; the activity relies on the
        // starter supplying them.
        mVideoConfig = bundle.getParcelable(INTENT_EXTRA_VIDEO_CONFIG);
        mIsCloseButtonVisible = bundle.getBoolean(INTENT_EXTRA_IS_CLOSE_BUTTON_VISIBLE);

		// Video view
		mVideoView = new SASVideoView(this);
		mVideoView.setVideoPath(mVideoConfig.getURL());
		
		// Video view events
		mVideoView.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
                // Any playback error closes the player; returning true marks the error as handled
                // so the completion listener is not also called.
                finish();
				return true;
			}
		});
		mVideoView.setOnCompletionListener(onVideoViewCompletionListener);
        mVideoView.setOnPreparedListener(new OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer argMediaPlayer) {
                SASLog.getSharedInstance().logDebug(TAG, "onPrepared");
                // The buffering bar is shown in onResume and hidden only once the source is
                // prepared.
                mBufferingProgressBar.setVisibility(View.GONE);
                autostartVideoIfNecessary();
            }
            
        });
		
		// handle ringer mode and audio state
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Audio starts muted when the config asks for it or when the ringer is silent or on
		// vibrate.
		if (mVideoConfig.isAudioMuted() || (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL))
		{
		    mVideoView.muteAudio();
		}
		
		// add video view to main layout
		mLayoutParams = new RelativeLayout.LayoutParams(
			    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLayout.addView(mVideoView, mLayoutParams);

		setContentView(mLayout);
		
		// Size is computed once here so the fields hold values before the first layout pass.
		computeSizeParameters();
		
		// add buffering progress bar
		mBufferingProgressBar = mVideoView.addBufferingProgressBar(this, mLayout);
		// The bar starts hidden; onResume shows it before playback is requested.
		mBufferingProgressBar.setVisibility(View.GONE);
        
		// add buttons if needed
		addControlsIfNecessary();
        
        // if necessary, add exit fullscreen button
        if (mIsCloseButtonVisible) {
            addCloseButton();
        }

    }

    /**
     * Adds a close button on window.
     */
    private void addCloseButton() {
        // The trailing argument is passed as the button's margin.
        final ImageView exitButton = SASVideoView.getImageViewButton(getBaseContext(), SASBitmapResources.EXITFULLSCREEN_BUTTON, RelativeLayout.ALIGN_PARENT_RIGHT, 10);
        mLayout.addView(exitButton);
        exitButton.setOnClickListener(mOnCloseButtonClickListener);
    }

    /**
     * Close button listener.
     */
    View.OnClickListener mOnCloseButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
                // stop playback
                mVideoView.stopPlayback();
                finish();
        }
    };

    /**
     * Called as part of the activity lifecycle when an activity is going
     * into the background, but has not (yet) been killed. The counterpart
     * to onResume().
     * We store the current position in the video and stop the playback.
     */
    @Override
    public void onPause() {
        // The position is saved before stopping, because stopPlayback releases the player and the
        // position would be lost.
        super.onPause();
        // do not finish here, just store the position and stop the video
        mPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    /**
     * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause().
     * This is usually a hint for your activity to start animations and refresh 
     * UI. Its the counterpart to onPause().
     *
     * Shows the buffering progress bar, starts or pauses the video according
     * to the video config and seeks back to the stored position.
     */
    @Override
    public void onResume() {
        super.onResume();
        // check previous position in video
        mBufferingProgressBar.setVisibility(View.VISIBLE);
    	// Non-autoplay videos are paused explicitly so the play button shows the play icon on
    	// return.
    	if (mVideoConfig.isAutoPlay()) {
    	    startVideo();
    	}
    	else {
    	    pauseVideo();
    	}
        // Seeking after start restores the point reached before onPause; on first launch mPosition
        // is 0.
        mVideoView.seekTo(mPosition);
    }

    /**
     * Add video buttons if needed.
     */
    private void addControlsIfNecessary() {
        // add button if necessary
        if (mVideoConfig.hasControls()) {
            mButtonPlay = mVideoView.addPlayButton(this, mLayout, onPauseButtonClickListener);
        }

        // forcing audio to mute or if controls required
        if (mVideoConfig.isAudioMuted() || mVideoConfig.hasControls()) {
            // A mute button is added when audio is forced muted, even without other controls, so
            // the user can unmute.
            mButtonMute =mVideoView.addMuteButton(this, mLayout, onMuteButtonClickListener);
        }
    }
    
    /**
     * Autostarts video if specified in the video config.
     */
    private void autostartVideoIfNecessary(){
        if (mVideoConfig.isAutoPlay()) {
            startVideo();
        }
    }
    
    /**
     * Starts video, and change the video state button accordingly.
     */
    private void startVideo() {
        if (mButtonPlay != null) {
            mButtonPlay.setImageBitmap(SASBitmapResources.PAUSE_BUTTON);
        }
        mVideoView.start();
    }
    
    /**
     * Pauses video, and change the video state button accordingly.
     */
    private void pauseVideo() {
        if (mButtonPlay != null) {
            mButtonPlay.setImageBitmap(SASBitmapResources.PLAY_BUTTON);
        }
        mVideoView.pause();
    }
    
    /**
     * Play button listener.
     */
    View.OnClickListener onPauseButtonClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View arg0) {
            // One button toggles both ways, keyed on the live playback state rather than a stored
            // flag.
            if (mVideoView.isPlaying()) {
                pauseVideo();
            }
            else {
                startVideo();
            }
        }
    };

    /**
     * Mute button listener.
     */
    View.OnClickListener onMuteButtonClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View arg0) {
            // The icon shows the action the next tap will perform: UNMUTE while muted, MUTE while
            // playing sound.
            if (mVideoView.isMuted()){
                    // unmute
                    mVideoView.unMuteAudio();
                if (mButtonMute != null) {
                    mButtonMute.setImageBitmap(SASBitmapResources.MUTE_BUTTON);
                }
            } else {
                    // mute
                    mVideoView.muteAudio();
                if (mButtonMute != null) {
                    mButtonMute.setImageBitmap(SASBitmapResources.UNMUTE_BUTTON);
                }
            }
        }
    };

    
    /**
     * Upon completion, finishes the activity in exit stop style, otherwise
     * restarts the video if it loops.
     */
    public OnCompletionListener onVideoViewCompletionListener = new OnCompletionListener()
    {
        public void onCompletion(MediaPlayer mp)
        {
            // reset button state
            if (mButtonPlay != null) {
                mButtonPlay.setImageBitmap(SASBitmapResources.PLAY_BUTTON);
            }
            
            // exit close style
            if (mVideoConfig.isExitStopStyle()) {
                // Exit stop style takes precedence over looping; a looping video with exit stop
                // style still closes.
                finish();
            }
            else if (mVideoConfig.isLoop()) {
                // handle loop, reset state
                startVideo();
            }
        }
    };

    
    /***
     * compute size parameters to full screen size,
     * used both in onLayout and onCreate
     */
    private void computeSizeParameters() {
        boolean fillsScreenWidth = true;
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int actualDispWidth = display.getWidth();
        int actualDispHeight = display.getHeight();

        // Video ratio is width over height. Example: a 1080x1920 portrait screen (0.5625) with a
        // 16:9 video (1.78) takes the first branch, giving 1080x607 at y = 656.
        if ((float)actualDispWidth / actualDispHeight < mVideoConfig.getVideoRatio()) {
            fillsScreenWidth = true;
        } else {
            fillsScreenWidth = false;
        }
        if (fillsScreenWidth)
        {
            // video is wider than the screen - fill the width, height follows the video ratio
            mWidth = actualDispWidth;
            // Integer truncation may leave a pixel of black band; the centring below absorbs it.
            mHeight = (int)(mWidth / mVideoConfig.getVideoRatio());
            mPositionX = 0;
        }
        else
        {
            // video is higher than the screen - fill the height, width follows the video ratio
            mHeight = actualDispHeight;
            mWidth = (int)(mHeight * mVideoConfig.getVideoRatio());
            mPositionX = (actualDispWidth - mWidth)/2;
        }
        // Vertical centring applies in both branches; in the height-filling branch it is 0.
        mPositionY = (actualDispHeight - mHeight)/2;

    }

    @Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      // After any key release, such as a volume key, the mute icon is synced to the current
      // volume. A volume of 0 hands 5 to setMutedVolume; otherwise -1 is passed.
      if (mVideoView.getCurrentVolume() == 0) {
          mVideoView.setMutedVolume(5);
          if (mButtonMute != null) {
              mButtonMute.setImageBitmap(SASBitmapResources.UNMUTE_BUTTON);
          }
      } else {
          mVideoView.setMutedVolume(-1);
          if (mButtonMute != null) {
              mButtonMute.setImageBitmap(SASBitmapResources.MUTE_BUTTON);
          }
      }
      return super.onKeyUp(keyCode, event);
    }
}
