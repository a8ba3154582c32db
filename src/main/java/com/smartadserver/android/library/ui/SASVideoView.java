package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.smartadserver.android.library.res.SASBitmapResources;

/**
 * = SASVideoView
 *
 * A VideoView that can be placed at given bounds, muted and unmuted, and that adds its controls
 * (buffering progress bar, play and mute buttons) to the layout hosting it.
 * Muting sets the music stream volume to 0 and keeps the volume to restore on unmute.
 */
public class SASVideoView extends VideoView {

    /** Margin of the play and mute buttons, in pixels. */
    private static final int BUTTON_MARGIN = 10;

    /** Audio manager holding the music stream volume. */
    private final AudioManager mAudioManager;

    /** Volume restored on unmute, or -1 when the video is not muted. */
    private int mMutedVolume = -1;

    /**
     * Instantiates a new SASVideoView.
     *
     * @param context the context
     */
    public SASVideoView(Context context) {
        super(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Places the view at the given position and size in its parent.
     *
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     */
    public void setBounds(int x, int y, int width, int height) {
        // This sets the bounds directly: (10, 20, 300, 200) gives left 10, top 20, right 310,
        // bottom 220. A later layout pass of the parent can move the view again.
        layout(x, y, x + width, y + height);
    }

    //region ===== Audio =====

    /**
     * @return the current volume of the music stream
     */
    public int getCurrentVolume() {
        // This is the device-wide music stream, not a volume of this video alone.
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sets the volume restored on unmute.
     *
     * @param mutedVolume the volume to restore, or -1 to mark the video as not muted
     */
    public void setMutedVolume(int mutedVolume) {
        mMutedVolume = mutedVolume;
    }

    /**
     * @return true if the video is muted
     */
    public boolean isMuted() {
        // -1 is the only value that means "not muted". Any other value, 0 included, means muted.
        return mMutedVolume != -1;
    }

    /**
     * Mutes the audio, keeping the current volume to restore on unmute.
     */
    public void muteAudio() {
        mMutedVolume = getCurrentVolume();
        // Flags 0 means no system volume UI and no sound are shown.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * Restores the volume the audio had when muted.
     */
    public void unMuteAudio() {
        // Expects a prior muteAudio, or setMutedVolume with a real volume. It marks the video
        // unmuted afterwards.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMutedVolume, 0);
        mMutedVolume = -1;
    }
    //endregion

    //region ===== Controls =====

    /**
     * Adds an indeterminate progress bar, centered in the layout.
     *
     * @param context the context
     * @param layout the layout hosting the video view
     * @return the progress bar added
     */
    public ProgressBar addBufferingProgressBar(Context context, RelativeLayout layout) {
        // A large, indeterminate spinner. The caller hides or removes it once the video has
        // buffered.
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, layoutParams);
        return progressBar;
    }

    /**
     * Adds a play button at the bottom left of the layout.
     *
     * @param context the context
     * @param layout the layout hosting the video view
     * @param listener the listener called when the button is clicked
     * @return the button added
     */
    public ImageView addPlayButton(Context context, RelativeLayout layout, View.OnClickListener listener) {
        return addBottomButton(context, layout, SASBitmapResources.PLAY_BUTTON, RelativeLayout.ALIGN_PARENT_LEFT, listener);
    }

    /**
     * Adds a mute button at the bottom right of the layout, showing the action its next click performs.
     *
     * @param context the context
     * @param layout the layout hosting the video view
     * @param listener the listener called when the button is clicked
     * @return the button added
     */
    public ImageView addMuteButton(Context context, RelativeLayout layout, View.OnClickListener listener) {
        // The image is chosen once, from the state at creation. The caller must swap it after each
        // toggle.
        Bitmap bitmap = isMuted() ? SASBitmapResources.UNMUTE_BUTTON : SASBitmapResources.MUTE_BUTTON;
        return addBottomButton(context, layout, bitmap, RelativeLayout.ALIGN_PARENT_RIGHT, listener);
    }

    private ImageView addBottomButton(Context context, RelativeLayout layout, Bitmap bitmap, int rule, View.OnClickListener listener) {
        ImageView button = getImageViewButton(context, bitmap, rule, BUTTON_MARGIN);
        ((RelativeLayout.LayoutParams) button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button.setOnClickListener(listener);
        // Added to the given layout, which must be a RelativeLayout for the rules to apply.
        layout.addView(button);
        return button;
    }

    /**
     * Creates an image button, sized to its bitmap, with layout parameters for a RelativeLayout.
     *
     * @param context the context
     * @param bitmap the image of the button
     * @param rule the RelativeLayout rule placing the button (e.g. RelativeLayout.ALIGN_PARENT_RIGHT)
     * @param margin the margin around the button, in pixels
     * @return the button
     */
    public static ImageView getImageViewButton(Context context, Bitmap bitmap, int rule, int margin) {
        ImageView button = new ImageView(context);
        button.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(rule);
        // The margin is in pixels, not dp, so it looks smaller on dense screens.
        layoutParams.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(layoutParams);
        return button;
    }
    //endregion
}
