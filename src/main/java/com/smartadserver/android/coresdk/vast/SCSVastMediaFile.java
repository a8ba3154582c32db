package com.smartadserver.android.coresdk.vast;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * A VAST &lt;MediaFile&gt; node. Sizes and bitrates are -1 when the document gives none.
 */
public class SCSVastMediaFile {

    /** MIME types of the videos that the native player reads */
    private static final List<String> SUPPORTED_VIDEO_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    /** MIME types of VPAID JavaScript creatives */
    private static final List<String> JAVASCRIPT_TYPES = Arrays.asList("application/javascript", "application/x-javascript");

    @Nullable
    private final String url;
    @Nullable
    private final String type;
    @Nullable
    private final String apiFramework;
    /**
     * Width, height and bitrates are -1 when the attribute is missing or not a number.
     */
    private final float width;
    private final float height;
    private final float minBitrate;
    private final float maxBitrate;

    SCSVastMediaFile(@Nullable String url, @Nullable String type, @Nullable String apiFramework, float width, float height,
                     float minBitrate, float maxBitrate) {
        this.url = url;
        this.type = type;
        this.apiFramework = apiFramework;
        this.width = width;
        this.height = height;
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
    }

    /**
     * @return true for a video that the native player reads, or a VPAID JavaScript creative
     */
    public boolean isSupported() {
        // The type is matched case-insensitively. A JavaScript type counts only when apiFramework
        // is VPAID, in any case. A video type counts whatever its apiFramework.
        return type != null && (SUPPORTED_VIDEO_TYPES.contains(type.toLowerCase())
                || (JAVASCRIPT_TYPES.contains(type.toLowerCase()) && "VPAID".equalsIgnoreCase(apiFramework)));
    }

    /**
     * @return true for a VPAID JavaScript creative
     */
    boolean isVPAID() {
        // isSupported has already checked that the type is non-null. Any supported type that is
        // not a native video is a VPAID JavaScript creative.
        return isSupported() && !SUPPORTED_VIDEO_TYPES.contains(type.toLowerCase());
    }

    /**
     * @return the URL of the media
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * @return the MIME type of the media
     */
    @Nullable
    public String getType() {
        return type;
    }

    /**
     * @return the API framework of the media, such as "VPAID"
     */
    @Nullable
    public String getApiFramework() {
        return apiFramework;
    }

    /**
     * @return the width of the media in pixels
     */
    public float getWidth() {
        return width;
    }

    /**
     * @return the height of the media in pixels
     */
    public float getHeight() {
        return height;
    }

    /**
     * @return the minimum bitrate of the media in kbps
     */
    public float getMinBitrate() {
        return minBitrate;
    }

    /**
     * @return the maximum bitrate of the media in kbps
     */
    public float getMaxBitrate() {
        return maxBitrate;
    }
}
