package com.smartadserver.android.instreamsdk.model.adobjects.media;

import com.smartadserver.android.coresdk.vast.SCSVastTrackingEvent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Video media ad data.
 */
public class SVSVideoMediaAdObject extends SVSMediaAdObject {

    /**
     * Media type for this object
     */
    public enum MediaType {
        /**
         * INVALID marks media that is neither a plain video nor VPAID.
         */
        INVALID,
        VIDEO,
        VPAID
    }

    /**
     * Media url
     */
    private final String url;

    /**
     * Media type
     */
    private final MediaType type;

    /**
     * Media skip offset
     */
    private final String skipOffset;

    /**
     * Media adParameters
     */
    private final String adParameters;

    /**
     * Media width
     */
    private final float width;

    /**
     * Media height
     */
    private final float height;

    /**
     * Media min bitrate
     */
    private final float minBitrate;

    /**
     * Media max bitrate
     */
    private final float maxBitrate;

    /**
     * Duration declared by the VAST tag
     */
    private final long declaredDuration;

    /**
     * Actual duration of the video, which can be different of the {@link #declaredDuration}.
     * We give priority to this value
     */
    private long actualDuration;

    /**
     * Creates new {@link SVSVideoMediaAdObject}
     */
    public SVSVideoMediaAdObject(String url, MediaType type, String skipOffset, String adParameters, float width, float height, float minBitrate, float maxBitrate, long declaredDuration,
                                 String clickUrl, ArrayList<String> clickPixels, ArrayList<SCSVastTrackingEvent> trackingEvents) {

        // Click and tracking data live in the parent so equality and hashing of those fields are
        // handled by SVSMediaAdObject.
        super(clickUrl, clickPixels, trackingEvents);

        this.url = url;
        this.type = type;
        this.skipOffset = skipOffset;
        this.adParameters = adParameters;
        this.width = width;
        this.height = height;
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        // actualDuration is not set here and keeps Java's default of 0, which getDuration() treats
        // as "unknown" and falls back to declaredDuration.
        this.declaredDuration = declaredDuration;

    }

    /**
     * Equality uses the constructor fields only; actualDuration is left out of both equals() and
     * hashCode(), so setting it never changes equality or the hash of an object already in a set
     * or map.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof SVSVideoMediaAdObject))
            return false;

        SVSVideoMediaAdObject mediaObject = (SVSVideoMediaAdObject)o;

        // super.equals(o) is checked first, so the parent's click and tracking fields must match
        // too. url and type are dereferenced without null checks and must be non-null on this
        // object.
        return super.equals(o)
                && this.url.equals(mediaObject.url)
                && this.type.equals(mediaObject.type)
                && (this.skipOffset != null ? this.skipOffset.equals(mediaObject.skipOffset) : mediaObject.skipOffset == null)
                && (this.adParameters != null ? this.adParameters.equals(mediaObject.adParameters) : mediaObject.adParameters == null)
                && this.width == mediaObject.width
                && this.height == mediaObject.height
                && this.minBitrate == mediaObject.minBitrate
                && this.maxBitrate == mediaObject.maxBitrate
                && this.declaredDuration == mediaObject.declaredDuration;

    }

    @Override
    public int hashCode() {
        // The parent hash is folded in as the first element so that the click and tracking fields
        // count toward this hash, matching super.equals() in equals().
        return Arrays.hashCode(new Object[]{
                super.hashCode(), this.url, this.type, this.skipOffset, this.adParameters, this.width, this.height, this.minBitrate, this.maxBitrate, this.declaredDuration
        });
    }

    /**
     * Returns media url
     * @return {@link #url}
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns media type
     * @return {@link #type}
     */
    public MediaType getType() {
        return type;
    }

    /**
     * Returns media skip offset
     * @return {@link #skipOffset}
     */
    public String getSkipOffset() {
        return skipOffset;
    }

    /**
     * Returns media adParameters
     * @return {@link #adParameters}
     */
    public String getAdParameters() {
        return adParameters;
    }

    /**
     * Returns media width
     * @return {@link #width}
     */
    public float getWidth() {
        return width;
    }

    /**
     * Returns media height
     * @return {@link #height}
     */
    public float getHeight() {
        return height;
    }

    /**
     * Returns media minBitrate
     * @return {@link #minBitrate}
     */
    public float getMinBitrate() {
        return minBitrate;
    }

    /**
     * Returns media max bitrate
     * @return {@link #maxBitrate}
     */
    public float getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Returns MediaFile duration declared by the VAST tag.
     * @return {@link #declaredDuration}
     */
    public long getDeclaredDuration() {
        return declaredDuration;
    }

    /**
     * Sets the actual {@link #actualDuration} of the media ad object
     * @param actualDuration actual duration
     */
    public void setActualDuration(long actualDuration) {
        // No check is made on the value; zero or a negative value makes getDuration() fall back to
        // the declared duration.
        this.actualDuration = actualDuration;
    }

    /**
     * Returns actual media duration, if set. Otherwise the duration declared in
     * the VAST document is returned.
     *
     * @return actual media duration.
     */
    public long getDuration() {
        // Any actualDuration of 0 or less counts as unset. For example, with declaredDuration
        // 30000, an actualDuration of 0 returns 30000, while an actualDuration of 29500 returns
        // 29500.
        return actualDuration <= 0 ? declaredDuration : actualDuration;
    }
}
