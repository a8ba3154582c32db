/*
 * Carries content metadata that getParameters copies into a string map under short keys, skipping
 * values that were never supplied. Instances are made through Builder, the deprecated public
 * constructor, or CREATOR from a Parcel. The three int fields use UNSET_VALUE (-2) to mean "not
 * given", and the String fields and tag array use null for the same purpose. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, because Parcel data carries no
 * names. equals and hashCode both cover every field and compare the tag array by its contents.
 */
package com.smartadserver.android.instreamsdk.model.contentdata;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Holder for content information to pass to ads in order to enhance targeting, reporting and ad serving.
 * Provides a Builder to aid in creation and modification of objects.
 */
public class SVSContentData implements Parcelable, Serializable {
    // region fields
    private static final int UNSET_VALUE = -2;

    /**
     * Strings may be null; getParameters then leaves their keys out of the parameter map.
     */
    private final String contentID;
    private final String contentTitle;
    private final String videoContentType;
    private final String videoContentCategory;
    /**
     * Duration, season and episode are all set by every constructor. UNSET_VALUE only survives
     * when a caller passes -2 or leaves the Builder default in place. getParameters then drops the
     * value. Any other number, including 0 or -1, is still sent.
     */
    private int videoContentDuration = UNSET_VALUE;
    private int videoSeasonNumber = UNSET_VALUE;
    private int videoEpisodeNumber = UNSET_VALUE;
    private final String videoContentRating;
    private final String contentProviderID;
    private final String contentProviderName;
    private final String videoContentDistributorID;
    private final String videoContentDistributorName;
    /**
     * The deprecated constructor stores the array reference it was given without copying it, and
     * getVideoContentTags returns that same reference. Changing the caller's array later therefore
     * changes what getParameters, equals and hashCode see.
     */
    private final String[] videoContentTags;
    private final String externalContentID;
    private final String videoCMSID;
    // endregion


    // region methods
    /**
     * Retrieve all Content Data parameters and return them in a HashMap.
     *
     * @param parameters The <code>HashMap</code> in which to put data.
     */
    public void getParameters(HashMap<String, String> parameters) {
        // A String field that is null is left out of the map, as are unset ints and an empty or
        // null tag array.
        putIfNotNull(parameters, CONTENT_ID_KEY, contentID);
        // Entries are only added or replaced, and the map is never cleared. A key the caller
        // already put in the map stays as it was when the matching field is null or unset, and is
        // overwritten when the field has a value.
        putIfNotNull(parameters, CONTENT_TITLE_KEY, contentTitle);
        putIfNotNull(parameters, VIDEO_CONTENT_TYPE_KEY, videoContentType);
        putIfNotNull(parameters, VIDEO_CONTENT_CATEGORY_KEY, videoContentCategory);
        // For example, a duration of 0 puts "ctd" = "0", while a duration of -2 adds nothing under
        // "ctd".
        if (videoContentDuration != UNSET_VALUE) {
            parameters.put(VIDEO_CONTENT_DURATION_KEY, String.valueOf(videoContentDuration));
        }
        if (videoSeasonNumber != UNSET_VALUE) {
            parameters.put(VIDEO_SEASON_NUMBER_KEY, String.valueOf(videoSeasonNumber));
        }
        if (videoEpisodeNumber != UNSET_VALUE) {
            parameters.put(VIDEO_EPISODE_NUMBER_KEY, String.valueOf(videoEpisodeNumber));
        }
        putIfNotNull(parameters, VIDEO_CONTENT_RATING_KEY, videoContentRating);
        putIfNotNull(parameters, CONTENT_PROVIDER_ID_KEY, contentProviderID);
        putIfNotNull(parameters, CONTENT_PROVIDER_NAME_KEY, contentProviderName);
        putIfNotNull(parameters, VIDEO_CONTENT_DISTRIBUTOR_ID_KEY, videoContentDistributorID);
        putIfNotNull(parameters, VIDEO_CONTENT_DISTRIBUTOR_NAME_KEY, videoContentDistributorName);
        // Tags are joined with commas and no spaces. For example, {"news", "sport"} becomes "ctk"
        // = "news,sport". A zero-length array is treated like null, so no key is written.
        if (videoContentTags != null && videoContentTags.length > 0) {
            parameters.put(VIDEO_CONTENT_TAGS_KEY, TextUtils.join(",", videoContentTags));
        }
        putIfNotNull(parameters, EXTERNAL_CONTENT_ID_KEY, externalContentID);
        putIfNotNull(parameters, VIDEO_CMSID_KEY, videoCMSID);
    }

    /**
     * Shared helper for every String field, so that a null value never reaches the map as a key
     * with a null value.
     */
    private static void putIfNotNull(HashMap<String, String> parameters, String key, String value) {
        if (value != null) {
            parameters.put(key, value);
        }
    }
    // endregion


    // region Parcelable
    private SVSContentData(Parcel in) {
        // Each read has to match the write at the same position in writeToParcel. Reordering
        // either side without the other would put values into the wrong fields.
        contentID = in.readString();
        contentTitle = in.readString();
        videoContentType = in.readString();
        videoContentCategory = in.readString();
        videoContentDuration = in.readInt();
        videoSeasonNumber = in.readInt();
        videoEpisodeNumber = in.readInt();
        videoContentRating = in.readString();
        contentProviderID = in.readString();
        contentProviderName = in.readString();
        videoContentDistributorID = in.readString();
        videoContentDistributorName = in.readString();
        // createStringArray is the counterpart of writeStringArray, and turns a null array written
        // there back into null.
        videoContentTags = in.createStringArray();
        externalContentID = in.readString();
        videoCMSID = in.readString();
    }

    /**
     * Object used to instantiate classes from a {@link Parcel}.
     */
    public static final Creator<SVSContentData> CREATOR = new Creator<SVSContentData>() {
        // Called by the Android framework when unparcelling, and delegates to the private Parcel
        // constructor.
        @Override
        public SVSContentData createFromParcel(Parcel in) {
            return new SVSContentData(in);
        }

        @Override
        public SVSContentData[] newArray(int size) {
            // Returns an array of the requested size whose elements are all null. The caller fills
            // it.
            return new SVSContentData[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Strings and ints are written in declaration order, and the Parcel constructor reads them
        // back in exactly this order.
        parcel.writeString(contentID);
        parcel.writeString(contentTitle);
        parcel.writeString(videoContentType);
        parcel.writeString(videoContentCategory);
        parcel.writeInt(videoContentDuration);
        parcel.writeInt(videoSeasonNumber);
        parcel.writeInt(videoEpisodeNumber);
        parcel.writeString(videoContentRating);
        parcel.writeString(contentProviderID);
        parcel.writeString(contentProviderName);
        parcel.writeString(videoContentDistributorID);
        parcel.writeString(videoContentDistributorName);
        // writeStringArray also records a null array, so tags that were never set come back as
        // null rather than as an empty array.
        parcel.writeStringArray(videoContentTags);
        parcel.writeString(externalContentID);
        parcel.writeString(videoCMSID);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false. There is no identity
        // shortcut: even a comparison with itself walks every field.
        boolean result = obj instanceof SVSContentData;
        if (result) {
            result = false;
            SVSContentData other = (SVSContentData) obj;

            // Objects.equals counts two nulls as equal. Arrays.equals compares the tag arrays
            // element by element, so two separate arrays holding the same tags match.
            if (Objects.equals(this.contentID, other.contentID)
                    && Objects.equals(this.contentTitle, other.contentTitle)
                    && Objects.equals(this.videoContentType, other.videoContentType)
                    && Objects.equals(this.videoContentCategory, other.videoContentCategory)
                    && this.videoContentDuration == other.videoContentDuration
                    && this.videoSeasonNumber == other.videoSeasonNumber
                    && this.videoEpisodeNumber == other.videoEpisodeNumber
                    && Objects.equals(this.videoContentRating, other.videoContentRating)
                    && Objects.equals(this.contentProviderID, other.contentProviderID)
                    && Objects.equals(this.contentProviderName, other.contentProviderName)
                    && Objects.equals(this.videoContentDistributorID, other.videoContentDistributorID)
                    && Objects.equals(this.videoContentDistributorName, other.videoContentDistributorName)
                    && Arrays.equals(this.videoContentTags, other.videoContentTags)
                    && Objects.equals(this.externalContentID, other.externalContentID)
                    && Objects.equals(this.videoCMSID, other.videoCMSID)) {

                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // The tags are hashed by content through Arrays.hashCode, which matches the Arrays.equals
        // test in equals, so equal objects share a hash code. The int fields are boxed into the
        // array before hashing.
        return Arrays.hashCode(new Object[]{
                contentID, contentTitle, videoContentType, videoContentCategory,
                videoContentDuration, videoSeasonNumber, videoEpisodeNumber,
                videoContentRating, contentProviderID, contentProviderName,
                videoContentDistributorID, videoContentDistributorName,
                Arrays.hashCode(videoContentTags), externalContentID, videoCMSID});
    }
    // endregion


    // region deprecated constructor
    /**
     * Convenience constructor. See {@link Builder} instead.
     * <p>
     * This constructor has a lot of <b>String</b> and <b>int</b> parameters. You should use
     * instead the <b>Builder</b> for its self-explanatory properties.
     *
     * @deprecated You should use {@link Builder} instead
     */
    @Deprecated
    public SVSContentData(String contentID, String contentTitle,
                          String videoContentType, String videoContentCategory,
                          int videoContentDuration, int videoSeasonNumber, int videoEpisodeNumber,
                          String videoContentRating, String contentProviderID, String contentProviderName,
                          String videoContentDistributorID, String videoContentDistributorName,
                          String[] videoContentTags, String externalContentID, String videoCMSID) {
        // No value is checked or normalized here. Null Strings and -2 ints are stored as they are,
        // and getParameters later treats both as absent.
        this.contentID = contentID;
        this.contentTitle = contentTitle;
        this.videoContentType = videoContentType;
        this.videoContentCategory = videoContentCategory;
        this.videoContentDuration = videoContentDuration;
        this.videoSeasonNumber = videoSeasonNumber;
        this.videoEpisodeNumber = videoEpisodeNumber;
        this.videoContentRating = videoContentRating;
        this.contentProviderID = contentProviderID;
        this.contentProviderName = contentProviderName;
        this.videoContentDistributorID = videoContentDistributorID;
        this.videoContentDistributorName = videoContentDistributorName;
        this.videoContentTags = videoContentTags;
        this.externalContentID = externalContentID;
        this.videoCMSID = videoCMSID;
    }
    // endregion


    // region get methods
    public String getContentID() {
        return contentID;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getVideoContentType() {
        return videoContentType;
    }

    public String getVideoContentCategory() {
        return videoContentCategory;
    }

    public int getVideoContentDuration() {
        return videoContentDuration;
    }

    public int getVideoSeasonNumber() {
        return videoSeasonNumber;
    }

    public int getVideoEpisodeNumber() {
        return videoEpisodeNumber;
    }

    public String getVideoContentRating() {
        return videoContentRating;
    }

    public String getContentProviderID() {
        return contentProviderID;
    }

    public String getContentProviderName() {
        return contentProviderName;
    }

    public String getVideoContentDistributorID() {
        return videoContentDistributorID;
    }

    public String getVideoContentDistributorName() {
        return videoContentDistributorName;
    }

    /**
     * Returns the stored array itself, so changes made to it by the caller affect this object.
     */
    public String[] getVideoContentTags() {
        return videoContentTags;
    }

    public String getExternalContentID() {
        return externalContentID;
    }

    public String getVideoCMSID() {
        return videoCMSID;
    }
    // endregion get methods


    public static class Builder {
        /**
         * Holds the same fields as SVSContentData. The ints start at UNSET_VALUE, so a number
         * whose setter is never called is left out of getParameters.
         */
        private String contentID;
        private String contentTitle;
        private String videoContentType;
        private String videoContentCategory;
        private int videoContentDuration = UNSET_VALUE;
        private int videoSeasonNumber = UNSET_VALUE;
        private int videoEpisodeNumber = UNSET_VALUE;
        private String videoContentRating;
        private String contentProviderID;
        private String contentProviderName;
        private String videoContentDistributorID;
        private String videoContentDistributorName;
        private String[] videoContentTags;
        private String externalContentID;
        private String videoCMSID;

        /**
         * Each setter overwrites the previous value and returns this for chaining. Passing null
         * clears a String that was set earlier.
         */
        public Builder setContentID(String contentID) {
            this.contentID = contentID;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setVideoContentType(String videoContentType) {
            this.videoContentType = videoContentType;
            return this;
        }

        public Builder setVideoContentCategory(String videoContentCategory) {
            this.videoContentCategory = videoContentCategory;
            return this;
        }

        /**
         * There is no range check. Passing -2 has the same effect as never calling this setter.
         */
        public Builder setVideoContentDuration(int videoContentDuration) {
            this.videoContentDuration = videoContentDuration;
            return this;
        }

        public Builder setVideoSeasonNumber(int videoSeasonNumber) {
            this.videoSeasonNumber = videoSeasonNumber;
            return this;
        }

        public Builder setVideoEpisodeNumber(int videoEpisodeNumber) {
            this.videoEpisodeNumber = videoEpisodeNumber;
            return this;
        }

        public Builder setVideoContentRating(String videoContentRating) {
            this.videoContentRating = videoContentRating;
            return this;
        }

        public Builder setContentProviderID(String contentProviderID) {
            this.contentProviderID = contentProviderID;
            return this;
        }

        public Builder setContentProviderName(String contentProviderName) {
            this.contentProviderName = contentProviderName;
            return this;
        }

        public Builder setVideoContentDistributorID(String videoContentDistributorID) {
            this.videoContentDistributorID = videoContentDistributorID;
            return this;
        }

        public Builder setVideoContentDistributorName(String videoContentDistributorName) {
            this.videoContentDistributorName = videoContentDistributorName;
            return this;
        }

        /**
         * The array is kept by reference and passed unchanged to every object that build creates.
         */
        public Builder setVideoContentTags(String[] videoContentTags) {
            this.videoContentTags = videoContentTags;
            return this;
        }

        public Builder setExternalContentID(String externalContentID) {
            this.externalContentID = externalContentID;
            return this;
        }

        public Builder setVideoCMSID(String videoCMSID) {
            this.videoCMSID = videoCMSID;
            return this;
        }

        /**
         * Each call creates a new SVSContentData from the Builder's current values. The Builder
         * stays usable afterwards, and later setter calls do not change objects that were already
         * built, apart from the shared tag array.
         */
        public SVSContentData build() {
            return new SVSContentData(contentID, contentTitle,
                    videoContentType, videoContentCategory, videoContentDuration, videoSeasonNumber,
                    videoEpisodeNumber, videoContentRating, contentProviderID, contentProviderName,
                    videoContentDistributorID, videoContentDistributorName,
                    videoContentTags, externalContentID, videoCMSID);
        }
    }

    // region constants
    private static final String CONTENT_ID_KEY = "ctid";
    /**
     * These keys become the map keys in getParameters. Changing one changes the name under which
     * that value is sent.
     */
    private static final String CONTENT_TITLE_KEY = "ctn";
    private static final String VIDEO_CONTENT_TYPE_KEY = "ctt";
    private static final String VIDEO_CONTENT_CATEGORY_KEY = "ctc";
    private static final String VIDEO_CONTENT_DURATION_KEY = "ctd";
    private static final String VIDEO_SEASON_NUMBER_KEY = "cts";
    private static final String VIDEO_EPISODE_NUMBER_KEY = "cte";
    private static final String VIDEO_CONTENT_RATING_KEY = "ctr";
    private static final String CONTENT_PROVIDER_ID_KEY = "ctpid";
    private static final String CONTENT_PROVIDER_NAME_KEY = "ctp";
    private static final String VIDEO_CONTENT_DISTRIBUTOR_ID_KEY = "ctdid";
    private static final String VIDEO_CONTENT_DISTRIBUTOR_NAME_KEY = "ctdn";
    private static final String VIDEO_CONTENT_TAGS_KEY = "ctk";
    private static final String EXTERNAL_CONTENT_ID_KEY = "ctxid";
    private static final String VIDEO_CMSID_KEY = "ctmsid";
    // endregion
}
