package com.smartadserver.android.library.controller.mraid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a video configuration as defined by a creative.
 * This class is parcelable to pass the required infos to the video player.
 */

public class SASMRAIDVideoConfig implements Parcelable {


    /**
     * Value for {@link SASMRAIDVideoConfig#mStartStyle} when the video must play fullscreen
     */
    public static final String START_STYLE_FULLSCREEN = "fullscreen";

    /**
     * Value for {@link SASMRAIDVideoConfig#mStopStyle} when the video should exit
     */
    public static final String STOP_STYLE_EXIT = "exit";

    private String mURL;
    private int mWidth;
    private int mHeight;

    private boolean mAudioMuted;
    private boolean mAutoPlay;
    private boolean mLoop;
    private boolean mControls;

    private String mStartStyle;
    private String mStopStyle;

    /**
     * Indicates if video is muted.
     * @return true if video is muted.
     */
    public boolean isAudioMuted(){
        return mAudioMuted;
    }

    /**
     * Indicates if video autoplay is activated.
     * @return true if video autoplay is activated.
     */
    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    /**
     * Indicates if video loops.
     * @return true if video loops.
     */
    public boolean isLoop() {
        return mLoop;
    }

    /**
     * Indicates if video controls must be displayed.
     * @return true if video controls must be displayed.
     */
    public boolean hasControls() {
        return mControls;
    }

    /**
     * Gets the preferred playout height in pixels.
     * @return int - Height in pixels.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Gets the defined start style.
     * @return The start style value
     */
    public String getStartStyle() {
        return mStartStyle;
    }

    /**
     * Indicates if fullscreen start style has been configured.
     * @return true if fullscreen start style has been configured.
     */
    public boolean isFullscreenStartStyle(){
        // Throws if the start style is null; the constant is not used as the receiver.
        return mStartStyle.equals(START_STYLE_FULLSCREEN);
    }

    /**
     * Gets the defined stop style.
     * @return The stop style value
     */
    public String getStopStyle() {
        return mStopStyle;
    }

    /**
     * Indicates if exit stop style has been configured.
     * @return true if exit stop style has been configured.
     */
    public boolean isExitStopStyle(){
        // Throws if the stop style is null.
        return mStopStyle.equals(STOP_STYLE_EXIT);
    }

    /**
     * Gets the video URL.
     * @return The video URL value
     */
    public String getURL() {
        return mURL;
    }

    /**
     * Gets the preferred playout width in pixels.
     * @return int - Width in pixels.
     */
    public int  getWidth() {
        return mWidth;
    }

    /**
     * Gets the video ratio.
     * @return float - the video ratio or 0.0f if the height is 0.
     */
    public float getVideoRatio() {
        // Returns 0 instead of dividing by zero when the height is 0; for example 640 by 360 gives
        // about 1.78.
        float ratio = 0.0f;
        if (mHeight != 0) {
            ratio = (float) mWidth / (float) mHeight;
        }
        return ratio;
    }

    /**
     * Creates a new instance of SASMRAIDVideoConfig.
     * @param url The video URL.
     * @param width the video width to be presented
     * @param height the video height to be presented
     * @param audioMuted is audio muted
     * @param autoPlay will the video automatically play
     * @param loop will the video loop
     * @param controls does the player display controls
     * @param startStyle start style of the player
     * @param stopStyle stop style of the player
     */
    public SASMRAIDVideoConfig(String url, int width, int height,boolean audioMuted,boolean autoPlay,boolean loop,boolean controls,String startStyle,String stopStyle){
        mURL = url;
        mWidth = width;
        mHeight = height;
        mAudioMuted = audioMuted;
        mAutoPlay = autoPlay;
        mLoop = loop;
        mControls = controls;
        mStartStyle = startStyle;
        mStopStyle = stopStyle;
    }

    // Parcellable methods

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the order read in the parcel constructor exactly; changing
        // one without the other corrupts every later field.
        dest.writeString(mURL);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        // Booleans are written as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mAudioMuted?1:0));
        dest.writeByte((byte) (mAutoPlay?1:0));
        dest.writeByte((byte) (mLoop?1:0));
        dest.writeByte((byte) (mControls?1:0));
        dest.writeString(mStartStyle);
        dest.writeString(mStopStyle);

    }

    private SASMRAIDVideoConfig(Parcel source){
        mURL = source.readString();
        mWidth = source.readInt();
        mHeight = source.readInt();
        // Only a byte of exactly 1 reads back as true, matching the 1 or 0 written in
        // writeToParcel.
        mAudioMuted = source.readByte()==1;
        mAutoPlay = source.readByte()==1;
        mLoop = source.readByte()==1;
        mControls = source.readByte()==1;
        mStartStyle = source.readString();
        mStopStyle = source.readString();
    }
    /**
     * Parcelable requires this public static CREATOR field to rebuild instances from a parcel.
     */
    public static final Creator CREATOR = new Creator(){

        @Override
        public SASMRAIDVideoConfig createFromParcel(Parcel source) {
            return new SASMRAIDVideoConfig(source);
        }

        @Override
        public SASMRAIDVideoConfig[] newArray(int size) {
            return new SASMRAIDVideoConfig[size];
        }
    };



}
