package com.smartadserver.android.library.model;

import androidx.annotation.NonNull;

import com.smartadserver.android.coresdk.components.trackingeventmanager.SCSTrackingEvent;

/**
 * A video ad: the video of a banner, an interstitial or a rewarded video, or the media of a native ad.
 */
public class SASNativeVideoAdElement extends SASAdElement {

    // URL of the video file
    private String videoUrl;

    // Color shown around the video
    private int backgroundColor;

    // Whether the video is a 360 degrees video
    private boolean video360Mode;

    // Pixels of the playback events and of the viewability of the video
    private SCSTrackingEvent[] trackingEvents = new SCSTrackingEvent[0];

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * @return the color (ARGB) shown around the video.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isVideo360Mode() {
        return video360Mode;
    }

    public void setVideo360Mode(boolean video360Mode) {
        this.video360Mode = video360Mode;
    }

    /**
     * @return the playback (video) and viewability tracking events of the video.
     */
    @NonNull
    public SCSTrackingEvent[] getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * Must not be null, because getTrackingEvents promises a non-null array, which defaults to
     * empty.
     */
    public void setTrackingEvents(@NonNull SCSTrackingEvent[] trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    @Override
    protected String getCreativeType() {
        // Only the 360 flag decides the creative type, giving "video 360" or "video".
        return video360Mode ? "video 360" : "video";
    }
}
