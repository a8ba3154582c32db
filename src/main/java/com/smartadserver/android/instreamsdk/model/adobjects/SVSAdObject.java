package com.smartadserver.android.instreamsdk.model.adobjects;

import com.smartadserver.android.coresdk.util.SCSTimeUtil;
import com.smartadserver.android.coresdk.vast.SCSVastAd;
import com.smartadserver.android.coresdk.vast.SCSVastAdExtension;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerification;
import com.smartadserver.android.coresdk.vast.SCSVastConstants;
import com.smartadserver.android.coresdk.vast.SCSVastLinearCreative;
import com.smartadserver.android.coresdk.vast.SCSVastMediaFile;
import com.smartadserver.android.coresdk.vast.SCSVastUniversalAdId;
import com.smartadserver.android.coresdk.vast.SCSVastViewabilityEvent;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;
import com.smartadserver.android.instreamsdk.model.adobjects.media.SVSVideoMediaAdObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Defines a Smart video ad.
 */
public class SVSAdObject {

    // static methods ------------------------------------------------------------------------------------------------

    private static SCSVastMediaFile mostSuitableMediaFileForLinearCreative(SCSVastLinearCreative linearCreative) {
        // A null creative yields null, which the constructor turns into an InvalidVastAdException.
        if (linearCreative == null) {
            return null;
        }

        return linearCreative.getMostSuitableMediaFile();
    }

    /**
     * A missing VAST duration becomes -1. As the media duration, -1 makes percentage skip offsets
     * unusable.
     */
    private static int durationFromVastDuration(String duration) {
        if (duration == null) {
            return -1;
        }

        return SCSTimeUtil.parseDurationTimeOffset(duration);
    }


    /**
     * Null or unsupported files are INVALID. A supported file is VPAID only when its MIME type is
     * JavaScript (either spelling, case-insensitive) and apiFramework is exactly "VPAID". For
     * example, apiFramework "vpaid" yields VIDEO.
     */
    private static SVSVideoMediaAdObject.MediaType typeFromMediaFile(SCSVastMediaFile mediaFile) {
        if (mediaFile == null) {
            return SVSVideoMediaAdObject.MediaType.INVALID;
        }

        if (mediaFile.isSupported()) {
            String type = mediaFile.getType();
            String apiFramework = mediaFile.getApiFramework();
            if (type != null && (type.equalsIgnoreCase("application/x-javascript") || type.equalsIgnoreCase("application/javascript")) && "VPAID".equals(apiFramework)) {
                return SVSVideoMediaAdObject.MediaType.VPAID;
            } else {
                return SVSVideoMediaAdObject.MediaType.VIDEO;
            }

        } else {
            return SVSVideoMediaAdObject.MediaType.INVALID;
        }
    }

    /**
     * A network id of -1 means no extension, so getExtension returns null and publisher skip
     * settings apply. The arguments are positional and many share a type, so swapping two of them
     * still compiles and must match the constructor's order.
     */
    private static SVSExtensionAdObject extensionFromVastExtension(SCSVastAdExtension vastAdExtension) {
        if (vastAdExtension == null || vastAdExtension.getNetworkId() == -1) {
            return null;
        }

        return new SVSExtensionAdObject(vastAdExtension.getStatDomainId(),
                vastAdExtension.getNetworkId(),
                vastAdExtension.getTemplateId(),
                vastAdExtension.getAdvertiserId(),
                vastAdExtension.getCampaignId(),
                vastAdExtension.getInsertionId(),
                vastAdExtension.getSiteId(),
                vastAdExtension.getPageId(),
                vastAdExtension.getFormatId(),
                adBreakTypeFromVastValue(vastAdExtension.getAdBreakType()),
                vastAdExtension.getTarget(),
                vastAdExtension.getSessionId(),
                vastAdExtension.getBaseUrl(),
                vastAdExtension.getInstances(),
                vastAdExtension.getVideoPlayerWidth(),
                vastAdExtension.getVideoPlayerHeight(),
                vastAdExtension.getReferer(),
                vastAdExtension.getClientIP(),
                vastAdExtension.getContentId(),
                vastAdExtension.getContentProviderId(),
                vastAdExtension.isOffsetForced(),
                vastAdExtension.getSkipOffset(),
                vastAdExtension.getRtbAdvertiserId(),
                vastAdExtension.getRtbDspId(),
                vastAdExtension.getRtbBuyerId(),
                vastAdExtension.getRtbDealId(),
                vastAdExtension.getRtbAuctionId(),
                vastAdExtension.getRtbPublisherId(),
                vastAdExtension.getRtbBidLogTimeTicks(),
                vastAdExtension.getRtbEnvironmentType(),
                vastAdExtension.getRtbImpressionHash());
    }

    /**
     * Extension codes 1, 2 and 3 map to PREROLL, MIDROLL and POSTROLL. Any other code, including
     * 0, maps to UNKNOWN.
     */
    private static SVSAdBreakType adBreakTypeFromVastValue(int extensionValue) {
        switch (extensionValue) {
            case 1:
                return SVSAdBreakType.PREROLL;
            case 2:
                return SVSAdBreakType.MIDROLL;
            case 3:
                return SVSAdBreakType.POSTROLL;
        }

        return SVSAdBreakType.UNKNOWN;
    }

    // Fields --------------------------------------------------------------------------------------------------------

    private final String adId;
    private final String adSystem;
    private final ArrayList<String> errorPixels;
    private final ArrayList<String> impressionsPixels;
    private final SVSVideoMediaAdObject videoMedia;
    private final SVSExtensionAdObject extension;
    private final ArrayList<SCSVastViewabilityEvent> viewabilityEvents;
    private final int computedSkippableTime;
    /**
     * This is the only mutable field, yet it is part of equals and hashCode. Setting it after the
     * object is stored in a hash-based collection changes its hash.
     */
    private long skippedTime;
    private final ArrayList<SCSVastUniversalAdId> universalAdIdList;
    private final ArrayList<SCSVastAdVerification> adVerifications = new ArrayList<>();

    // constructor ---------------------------------------------------------------------------------------------------

    public SVSAdObject(SCSVastAd vastAd, boolean vpaidEnabled) throws InvalidVastAdException {
        // A null ad id becomes "", so equals can call adId.equals without a null check.
        if (vastAd.getAdId() != null) {
            this.adId = vastAd.getAdId();
        } else {
            this.adId = "";
        }

        this.adSystem = vastAd.getAdSystem();

        // error pixels
        this.errorPixels = new ArrayList<>();
        // Error pixels are collected before any validation, because every InvalidVastAdException
        // below carries this list.
        this.errorPixels.addAll(vastAd.getErrorUrls());

        // impression pixels
        this.impressionsPixels = new ArrayList<>();
        this.impressionsPixels.addAll(vastAd.getImpressionUrls());

        // An ad without impression URLs is rejected before its creatives are examined.
        if (this.impressionsPixels.size() == 0) {
            throw new InvalidVastAdException("No impression url found", SCSVastConstants.VastError.VAST_VALIDATION_ERROR_MISSING_IMPRESSION, vastAd, errorPixels);
        }

        SCSVastLinearCreative linearCreative;
        // Only the first linear creative is used. UAIDs that fail isValid are dropped, so the list
        // may be empty but is never null.
        if (vastAd.getLinearCreatives().length > 0) {
            linearCreative = vastAd.getLinearCreatives()[0];

            // UAID
            this.universalAdIdList = new ArrayList<>();
            for (SCSVastUniversalAdId universalAdId : linearCreative.getUniversalAdIdList()) {
                if (universalAdId.isValid()) {
                    this.universalAdIdList.add(universalAdId);
                }
            }
        } else {
            throw new InvalidVastAdException("No linear creative found", SCSVastConstants.VastError.VAST_VALIDATION_ERROR_MISSING_CREATIVES, vastAd, errorPixels);
        }

        // video media
        SCSVastMediaFile mediaFile = mostSuitableMediaFileForLinearCreative(linearCreative);
        // Validation checks, in order: a media file exists, it has a URL, its type is not INVALID,
        // and it is not VPAID while VPAID is disabled. Each failure throws its own VAST error
        // along with the error pixels.
        if (mediaFile == null) {
            throw new InvalidVastAdException("No media file found", SCSVastConstants.VastError.VAST_LINEAR_ERROR_MEDIA_NO_VALID_FORMAT, vastAd, errorPixels);
        } else {
            String mediaUrl = mediaFile.getUrl();

            if (mediaUrl == null) {
                throw new InvalidVastAdException("No media file url found", SCSVastConstants.VastError.VAST_LINEAR_ERROR_GENERAL, vastAd, errorPixels);
            } else {
                SVSVideoMediaAdObject.MediaType mediaType = typeFromMediaFile(mediaFile);

                if (mediaType == SVSVideoMediaAdObject.MediaType.INVALID) {
                    throw new InvalidVastAdException("Invalid media type", SCSVastConstants.VastError.VAST_LINEAR_ERROR_MEDIA_NO_VALID_FORMAT, vastAd, errorPixels);
                } else if (mediaType == SVSVideoMediaAdObject.MediaType.VPAID && !vpaidEnabled) {
                    throw new InvalidVastAdException("VPAID media are disabled by the SDK configuration", SCSVastConstants.VastError.VAST_LINEAR_ERROR_MEDIA_NO_VALID_FORMAT, vastAd, errorPixels);
                } else {
                    ArrayList<String> clickTrackingUrlList = new ArrayList<>();
                    clickTrackingUrlList.addAll(linearCreative.getClickTrackingUrlList());

                    ArrayList mediaTrackingEvents;
                    // A null tracking event list is replaced by an empty one, so the media object
                    // always receives a list.
                    if (linearCreative.getTrackingEventList() != null) {
                        mediaTrackingEvents = linearCreative.getTrackingEventList();
                    } else {
                        mediaTrackingEvents = new ArrayList<>();
                    }

                    // videoMedia and extension must be assigned before
                    // computeTraffickedSkippableTime, which reads the skip offset and duration
                    // from both.
                    videoMedia = new SVSVideoMediaAdObject(mediaUrl, mediaType,
                            linearCreative.getSkipOffset(),
                            linearCreative.getAdParameters(),
                            mediaFile.getWidth(), mediaFile.getHeight(),
                            mediaFile.getMinBitrate(), mediaFile.getMaxBitrate(),
                            durationFromVastDuration(linearCreative.getDuration()),
                            linearCreative.getClickThroughUrl(),
                            clickTrackingUrlList,
                            mediaTrackingEvents);

                    // extension
                    extension = extensionFromVastExtension(vastAd.getVastExtension());

                    // viewability events
                    viewabilityEvents = new ArrayList<>();
                    viewabilityEvents.addAll(vastAd.getViewabilityEvents());

                    // skippable time
                    computedSkippableTime = computeTraffickedSkippableTime();

                    // -1 marks the ad as not skipped yet.
                    skippedTime = -1;

                    // AdVerification nodes
                    adVerifications.addAll(vastAd.getAdVerification());
                }
            }
        }
    }

    // accessors -----------------------------------------------------------------------------------------------------

    /**
     * Returns the ad media id.
     *
     * @return A String.
     */
    public String getAdId() {
        return adId;
    }

    /**
     * @return The list of valid Universal Ad Ids associated to this video ad, empty if no UAIDs could be found.
     */
    public ArrayList<SCSVastUniversalAdId> getUniversalAdIdList() {
        return universalAdIdList;
    }

    /**
     * Returns the ad system.
     *
     * @return A String.
     */
    public String getAdSystem() {
        return adSystem;
    }

    /**
     * Returns the error tracking urls.
     *
     * @return A String ArrayList.
     */
    public ArrayList<String> getErrorPixels() {
        return errorPixels;
    }

    /**
     * Returns the media impression tracking urls.
     *
     * @return A String ArrayList.
     */
    public ArrayList<String> getImpressionsPixels() {
        return impressionsPixels;
    }

    /**
     * Returns the viewability events.
     *
     * @return A SCSVastViewabilityEvent ArrayList.
     */
    public ArrayList<SCSVastViewabilityEvent> getViewabilityEvents() {
        return viewabilityEvents;
    }

    /**
     * Returns the video media.
     *
     * @return The video media.
     */
    public SVSVideoMediaAdObject getVideoMedia() {
        return videoMedia;
    }

    /**
     * Returns the extension, which may contains Smart specific data.
     *
     * @return The extension, or null if none.
     */
    public SVSExtensionAdObject getExtension() {
        return extension;
    }

    /**
     * @return True if this ad has a trafficked skip offset (minimum of 2 total seconds), false otherwise.
     */
    public boolean isTraffickedSkippable() {
        // True only for 2 seconds or more. For example, 0 (instantly skippable), 1 and -1 all give
        // false.
        return computedSkippableTime > 1;
    }

    /**
     * Returns the time to which this ad can be skipped, i.e.
     * the ad will be skippable after ad playing position is greater or equal to returned time.
     *
     * @return The time in seconds, or 0 if the ad is instantly skippable, or -1 if the ad is not skippable.
     */
    public int getTraffickedSkippableTime() {
        return computedSkippableTime;
    }

    /**
     * Returns the time at which the ad was skipped, or -1 if ad was not skipped.
     */
    public long getSkippedTime() {
        return skippedTime;
    }

    /**
     * No check is made on the value. -1 means not skipped, as at construction.
     */
    public void setSkippedTime(long skippedTime) {
        this.skippedTime = skippedTime;
    }

    /**
     * Returns the trafficked skip offset in seconds.
     *
     * @return The skip offset in seconds if set, or -1 if no skip offset is set or the media duration is unknown.
     */
    private int computeTraffickedSkippableTime() {
        // A DURATION offset parses directly. A PERCENTAGE offset needs a known media duration, and
        // with -1 it gives -1. Any other type yields 0, meaning instantly skippable. INVALID never
        // reaches here, since traffickedSkipOffset returns null for it.
        String skipOffsetString = traffickedSkipOffset();

        if (skipOffsetString == null) {
            return -1;
        }

        switch (SCSTimeUtil.timeOffsetType(skipOffsetString)) {
            case DURATION:
                return SCSTimeUtil.parseDurationTimeOffset(skipOffsetString);
            case PERCENTAGE:
                if (videoMedia.getDuration() >= 0) {
                    return SCSTimeUtil.parsePercentageTimeOffset(skipOffsetString, videoMedia.getDuration());
                } else {
                    return -1;
                }
            default:
                return 0;
        }
    }

    /**
     * Returns the String of the trafficked skip offset considering the sources of skip offset configuration precedence.
     *
     * @return The String value of the skip offset, or null if the skip offset is invalid or undefined.
     */
    private String traffickedSkipOffset() {
        // get skip offsets from vast fields (with lower precedence)
        String vastSkipOffset = videoMedia.getSkipOffset();

        // get skip offsets from extension (with higher precedence)
        String extensionSkipOffset = null;
        // An empty extension offset disables skipping even if VAST supplies one. A null extension
        // offset falls back to the VAST offset.
        if (extension != null && extension.getSkipOffset() != null) {
            if (extension.getSkipOffset().isEmpty()) {
                return null;// no skip offset
            } else {
                extensionSkipOffset = extension.getSkipOffset();
            }
        }

        // get the skip offset with highest precedence and return
        String skipOffset = extensionSkipOffset != null ? extensionSkipOffset : vastSkipOffset;
        // If the chosen offset is invalid, the other source is not tried. For example, an invalid
        // extension offset is not replaced by a valid VAST offset.
        if (skipOffset == null || SCSTimeUtil.timeOffsetType(skipOffset) == SCSTimeUtil.TimeOffsetType.INVALID) {
            return null;// invalid skip offset
        } else {
            return skipOffset;
        }

    }

    /**
     * Publisher skip settings apply unless an extension exists and forces its offset.
     */
    public boolean shouldUsePublisherSkipSettings() {
        return extension == null || !extension.isForceSkipOffset();
    }

    public List<SCSVastAdVerification> getAdVerification() {
        return adVerifications;
    }

    // Equality methods ------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (!(other instanceof SVSAdObject)) {
            return false;
        }

        SVSAdObject otherVideoAd = (SVSAdObject) other;

        // All fields except universalAdIdList are compared. hashCode must use the same set of
        // fields, so change both together.
        return this.adId.equals(otherVideoAd.adId) &&
                ((this.adSystem != null) ? this.adSystem.equals(otherVideoAd.adSystem) : otherVideoAd.adSystem == null) &&
                this.errorPixels.equals(otherVideoAd.errorPixels) &&
                this.impressionsPixels.equals(otherVideoAd.impressionsPixels) &&
                this.videoMedia.equals(otherVideoAd.videoMedia) &&
                ((this.extension != null) ? this.extension.equals(otherVideoAd.extension) : otherVideoAd.extension == null) &&
                this.computedSkippableTime == otherVideoAd.computedSkippableTime &&
                this.skippedTime == otherVideoAd.skippedTime &&
                this.viewabilityEvents.equals(otherVideoAd.viewabilityEvents) &&
            this.adVerifications.equals(otherVideoAd.adVerifications);
    }

    @Override
    public int hashCode() {
        // The int and long fields are boxed here. The field list must stay in step with equals.
        return Arrays.hashCode(new Object[]{adId, adSystem, errorPixels, impressionsPixels, videoMedia, extension, computedSkippableTime, skippedTime, viewabilityEvents, adVerifications});
    }

    // toString method -----------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "VAST ad id:" + adId;
    }


    /**
     * Carries the VAST error, the ad and the error pixels gathered before validation failed.
     */
    public static class InvalidVastAdException extends Exception {
        SCSVastConstants.VastError vastError;
        private final SCSVastAd vastAd;
        private final List<String> errorPixels;

        public InvalidVastAdException(String message, SCSVastConstants.VastError vastError, SCSVastAd vastAd, List<String> errorPixels) {
            super(message);
            this.vastError = vastError;
            this.vastAd = vastAd;
            this.errorPixels = errorPixels;
        }

        /**
         * Returns the VAST error code associated to this exception.
         *
         * @return The VAST error code associated to this exception.
         */
        public SCSVastConstants.VastError getVastError() {
            return vastError;
        }

        /**
         * Returns the corresponding Vast Ad.
         * @return The Vast Ad corresponding to this exception or null.
         */
        public SCSVastAd getVastAd() {
            return vastAd;
        }

        /**
         * Returns the VAST error pixels associated to this exception.
         *
         * @return The VAST error pixels associated to this exception.
         */
        public List<String> getErrorPixels() {
            return errorPixels;
        }

        // Exception instances methods --------------------------------------------------------------------------

        @Override
        public String getMessage() {
            // vastError is dereferenced here, so it must not be null for getMessage or toString to
            // work.
            return super.getMessage() + ", VAST error code: " + vastError.getVastErrorCode() + " (" + vastError.getTechnicalErrorCode() + ")";
        }

        @Override
        public String toString() {
            return super.toString() + ", VAST error code: " + vastError.getVastErrorCode() + " (" + vastError.getTechnicalErrorCode() + ")";
        }
    }
}
