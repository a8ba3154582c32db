package com.smartadserver.android.coresdk.vast;

import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A VAST &lt;Linear&gt; creative, with the tracking events and click trackers of the wrappers it was reached through.
 */
public class SCSVastLinearCreative {

    @Nullable
    String skipOffset;
    @Nullable
    String duration;
    @Nullable
    String adParameters;
    @Nullable
    String clickThroughUrl;
    @NonNull
    final List<SCSVastMediaFile> mediaFiles = new ArrayList<>();
    /**
     * The getters return these lists themselves, not copies. A caller's changes are seen by the
     * creative, and wrappers' trackers can be appended to them.
     */
    @NonNull
    final ArrayList<SCSVastTrackingEvent> trackingEvents = new ArrayList<>();
    @NonNull
    final List<String> clickTrackingUrls = new ArrayList<>();
    @NonNull
    final List<SCSVastUniversalAdId> universalAdIds = new ArrayList<>();

    /**
     * Package-private: only SCSVastParser fills the fields.
     */
    SCSVastLinearCreative() {
    }

    /**
     * Picks the media file to play: a supported video that the native player reads rather than a VPAID creative and,
     * among those, the one whose width is the closest to the screen's.
     *
     * @return the most suitable media file, or null if none is supported
     */
    @Nullable
    public SCSVastMediaFile getMostSuitableMediaFile() {
        // Uses the system display metrics, not the metrics of an activity window.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        SCSVastMediaFile best = null;
        for (SCSVastMediaFile mediaFile : mediaFiles) {
            if (!mediaFile.isSupported()) {
                continue;
            }
            // A native video always beats a VPAID creative, whatever the widths. Between two files
            // of the same kind, the width closer to the screen wins, and on a tie the earlier file
            // stays. A missing width is -1, so on a 1080 px screen it is 1081 away and loses to a
            // 1920 px file, which is 840 away.
            if (best == null || (best.isVPAID() && !mediaFile.isVPAID())
                    || (best.isVPAID() == mediaFile.isVPAID() && Math.abs(mediaFile.getWidth() - screenWidth) < Math.abs(best.getWidth() - screenWidth))) {
                best = mediaFile;
            }
        }
        return best;
    }

    /**
     * @return the universal ad ids of the creative
     */
    @NonNull
    public List<SCSVastUniversalAdId> getUniversalAdIdList() {
        return universalAdIds;
    }

    /**
     * @return the click tracking URLs
     */
    @NonNull
    public List<String> getClickTrackingUrlList() {
        return clickTrackingUrls;
    }

    /**
     * @return the tracking events
     */
    @NonNull
    public ArrayList<SCSVastTrackingEvent> getTrackingEventList() {
        return trackingEvents;
    }

    /**
     * @return the skip offset as written in the VAST document ("HH:MM:SS[.mmm]" or "n%"), or null
     */
    @Nullable
    public String getSkipOffset() {
        return skipOffset;
    }

    /**
     * @return the parameters given to a VPAID creative, or null
     */
    @Nullable
    public String getAdParameters() {
        return adParameters;
    }

    /**
     * @return the duration as written in the VAST document ("HH:MM:SS[.mmm]"), or null
     */
    @Nullable
    public String getDuration() {
        return duration;
    }

    /**
     * @return the URL opened on a click, or null
     */
    @Nullable
    public String getClickThroughUrl() {
        return clickThroughUrl;
    }
}
