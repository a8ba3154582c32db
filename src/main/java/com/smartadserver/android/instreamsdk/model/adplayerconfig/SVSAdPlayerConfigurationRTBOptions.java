package com.smartadserver.android.instreamsdk.model.adplayerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class holding a set of RTB options.
 */
public class SVSAdPlayerConfigurationRTBOptions implements Parcelable, Serializable {

    private static final String MINIMUM_VIDEO_DURATION_KEY = "vdmin";
    private static final String MAXIMUM_VIDEO_DURATION_KEY = "vdmax";
    private static final String MINIMUM_VIDEO_BITRATE_KEY = "vbrmin";
    private static final String MAXIMUM_VIDEO_BITRATE_KEY = "vbrmax";
    private static final String VIDEO_PLAYBACK_METHOD_KEY = "vpmt";
    private static final String PAGE_DOMAIN_KEY = "pgDomain";
    private static final int DEFAULT_VALUE = -1;

    private int minimumVideoDuration;
    private int maximumVideoDuration;
    private int minimumVideoBitrate;
    private int maximumVideoBitrate;
    /**
     * The field is initialised inline so that it is never null, even before resetValues runs. The
     * JSON constructor calls getMethod on it.
     */
    private SVSAdPlayerConfigurationPlaybackMethod playbackMethod = SVSAdPlayerConfigurationPlaybackMethod.UNDEFINED;
    private String pageDomain;


    /**
     * Default constructor
     */
    public SVSAdPlayerConfigurationRTBOptions() {
        // All numeric options start at DEFAULT_VALUE (-1), which getParameters treats as "not set"
        // and omits.
        resetValues();
    }

    /**
     * Constructor based on a JSON input (as defined in the SVSAdPlayerConfiguration JSON object generator)
     * @param rtbOptions a JSON object managed as a string
     * @throws JSONException if the string is not a valid JSON object
     */
    public SVSAdPlayerConfigurationRTBOptions(String rtbOptions) throws JSONException {
        // Chaining to the default constructor ensures that keys which are missing or rejected
        // below keep the -1, UNDEFINED or null defaults.
        this();

        JSONObject rootJSONObject = new JSONObject(rtbOptions);

        // minimum video duration
        try {
            // The value is in seconds and stored in ms. For example, 15 becomes 15000. Unlike the
            // publisher timeouts, zero is rejected here as well as negatives, so 0 keeps -1.
            double dMinimumVideoDuration = rootJSONObject.getDouble(MINIMUM_VIDEO_DURATION_KEY);
            if (dMinimumVideoDuration > 0) {
                // minimum video duration is expressed in seconds, but used in ms
                minimumVideoDuration = (int) (dMinimumVideoDuration * 1000);
            }
        } catch (JSONException e) {
            // do nothing, keep key value
        }

        // maximum video duration
        try {
            // This follows the same seconds-to-ms rule as the minimum, with zero and negatives
            // ignored. For example, 30.5 becomes 30500.
            double dMaximumVideoDuration = rootJSONObject.getDouble(MAXIMUM_VIDEO_DURATION_KEY);
            if (dMaximumVideoDuration > 0) {
                // maximum video duration is expressed in seconds, but used in ms
                maximumVideoDuration = (int) (dMaximumVideoDuration * 1000);
            }
        } catch (JSONException e) {
            // do nothing, keep key value
        }

        // minimum/maximum video bitrates
        minimumVideoBitrate = rootJSONObject.optInt(MINIMUM_VIDEO_BITRATE_KEY, minimumVideoBitrate);
        // Bitrates are taken as given, with no unit conversion and no range check. A missing key
        // keeps -1.
        maximumVideoBitrate = rootJSONObject.optInt(MAXIMUM_VIDEO_BITRATE_KEY, maximumVideoBitrate);

        // playback method
        int playbackMethoddValue = rootJSONObject.optInt(VIDEO_PLAYBACK_METHOD_KEY, playbackMethod.getMethod());
        // Only codes 1, 2 and 3 map to concrete methods. Any other integer, including a missing
        // key, falls back to UNDEFINED.
        switch (playbackMethoddValue) {
            case 1:
                playbackMethod = SVSAdPlayerConfigurationPlaybackMethod.AUTOPLAY_SOUND_ON;
                break;
            case 2:
                playbackMethod = SVSAdPlayerConfigurationPlaybackMethod.AUTOPLAY_SOUND_OFF;
                break;
            case 3:
                playbackMethod = SVSAdPlayerConfigurationPlaybackMethod.CLICK_TO_PLAY;
                break;
            default:
                playbackMethod = SVSAdPlayerConfigurationPlaybackMethod.UNDEFINED;
                break;
        }

        // page domain
        String defaultValue = "";
        // pageDomain is always null here, since it was just reset. So a missing key yields the
        // empty string, which is non-null and is therefore sent by getParameters.
        if (pageDomain != null) {
            defaultValue = pageDomain;
        }
        pageDomain = rootJSONObject.optString(PAGE_DOMAIN_KEY, defaultValue);
    }


    /**
     * Parcelable constructor
     * @param source the Parcel to read
     */
    private SVSAdPlayerConfigurationRTBOptions(Parcel source) {
        minimumVideoDuration = source.readInt();
        maximumVideoDuration = source.readInt();
        minimumVideoBitrate = source.readInt();
        maximumVideoBitrate = source.readInt();
        // The read order must match writeToParcel: four ints, then pageDomain, then the playback
        // method name.
        pageDomain = source.readString();
        // valueOf needs the exact enum constant name written by toString. It throws if toString is
        // overridden to return something else or if a constant is renamed between writing and
        // reading.
        playbackMethod = SVSAdPlayerConfigurationPlaybackMethod.valueOf(source.readString());
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Parcelable methods
     *
     * @param dest  the Parcel that will be used to save object instance state
     * @param flags can be PARCELABLE_WRITE_RETURN_VALUE or 0
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minimumVideoDuration);
        dest.writeInt(maximumVideoDuration);
        dest.writeInt(minimumVideoBitrate);
        dest.writeInt(maximumVideoBitrate);
        // writeString accepts null, and readString returns null for it, so an unset domain
        // round-trips as null.
        dest.writeString(pageDomain);
        dest.writeString(playbackMethod.toString());
    }

    /**
     * Method that resets all RTB options to default values.
     */
    private void resetValues() {
        // A value of -1 marks each numeric option as unset, so getParameters skips it.
        minimumVideoDuration = DEFAULT_VALUE;
        maximumVideoDuration = DEFAULT_VALUE;
        minimumVideoBitrate = DEFAULT_VALUE;
        maximumVideoBitrate = DEFAULT_VALUE;
        playbackMethod = SVSAdPlayerConfigurationPlaybackMethod.UNDEFINED;
        pageDomain = null;
    }

    /**
     * Returns the minimum video duration (in ms) supported by the publisher.
     *
     * @return the minimum video duration (in ms) supported by the publisher.
     */
    public int getMinimumVideoDuration() {
        return minimumVideoDuration;
    }

    /**
     * Sets the minimum video duration (in ms) supported by the publisher.
     *
     * @param minimumVideoDuration the minimum video duration (in ms).
     */
    public void setMinimumVideoDuration(int minimumVideoDuration) {
        this.minimumVideoDuration = minimumVideoDuration;
    }

    /**
     * Returns the maximum video duration (in ms) supported by the publisher.
     *
     * @return the maximum video duration (in ms) supported by the publisher.
     */
    public int getMaximumVideoDuration() {
        return maximumVideoDuration;
    }

    /**
     * Sets the maximum video duration (in ms) supported by the publisher.
     *
     * @param maximumVideoDuration the maximum video duration (in ms).
     */
    public void setMaximumVideoDuration(int maximumVideoDuration) {
        this.maximumVideoDuration = maximumVideoDuration;
    }

    /**
     * Returns the minimum video bitrate supported by the publisher.
     *
     * @return the minimum video bitrate supported by the publisher.
     */
    public int getMinimumVideoBitrate() {
        return minimumVideoBitrate;
    }

    /**
     * Sets the minimum video bitrate supported by the publisher.
     *
     * @param minimumVideoBitrate the minimum video bitrate supported by the publisher.
     */
    public void setMinimumVideoBitrate(int minimumVideoBitrate) {
        this.minimumVideoBitrate = minimumVideoBitrate;
    }

    /**
     * Returns the maximum video bitrate supported by the publisher.
     *
     * @return the maximum video bitrate supported by the publisher.
     */
    public int getMaximumVideoBitrate() {
        return maximumVideoBitrate;
    }

    /**
     * Sets the maximum video bitrate supported by the publisher.
     *
     * @param maximumVideoBitrate the maximum video bitrate supported by the publisher.
     */
    public void setMaximumVideoBitrate(int maximumVideoBitrate) {
        this.maximumVideoBitrate = maximumVideoBitrate;
    }

    /**
     * Returns the main page domain serving the publisher inventory.
     *
     * @return the main page domain serving the publisher inventory
     */
    public String getPageDomain() {
        return pageDomain;
    }

    /**
     * Sets the main page domain serving the publisher inventory.
     *
     * @param pageDomain the main page domain serving the publisher inventory
     */
    public void setPageDomain(String pageDomain) {
        this.pageDomain = pageDomain;
    }

    /**
     * Returns the playback method (click-to-play, autoplay sound on/off) supported by the publisher.
     *
     * @return the playback method (click-to-play, autoplay sound on/off) supported by the publisher.
     */
    public SVSAdPlayerConfigurationPlaybackMethod getPlaybackMethod() {
        return playbackMethod;
    }

    /**
     * Sets the the playback method (click-to-play, autoplay sound on/off) supported by the publisher.
     *
     * @param playbackMethod the playback method (click-to-play, autoplay sound on/off) supported by the publisher.
     */
    public void setPlaybackMethod(SVSAdPlayerConfigurationPlaybackMethod playbackMethod) {
        this.playbackMethod = playbackMethod;
    }

    /**
     * Compares the specified object with this SVSAdPlayerConfigurationRTBOptions for equality.
     * Returns true if and only if the specified object is also a SVSAdPlayerConfigurationRTBOptions, and all of their properties are equal
     *
     * @param obj the object to be compared for equality with this RTBOptions instance.
     * @return true if the specified object is a RTBOptions instance with identical properties to this SVSAdPlayerConfigurationRTBOptions instance, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equalityResult = false;

        if (obj == this) {
            equalityResult = true;
        } else if (obj instanceof SVSAdPlayerConfigurationRTBOptions) {
            SVSAdPlayerConfigurationRTBOptions rtbOptions = (SVSAdPlayerConfigurationRTBOptions) obj;
            equalityResult = (
                    minimumVideoDuration == rtbOptions.minimumVideoDuration &&
                            maximumVideoDuration == rtbOptions.maximumVideoDuration &&
                            minimumVideoBitrate == rtbOptions.minimumVideoBitrate &&
                            maximumVideoBitrate == rtbOptions.maximumVideoBitrate &&
                            playbackMethod == rtbOptions.playbackMethod &&
                            ((pageDomain == null && rtbOptions.pageDomain == null) ||
                                    (pageDomain != null && pageDomain.equals(rtbOptions.pageDomain))));
        }

        return equalityResult;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
                minimumVideoDuration,
                maximumVideoDuration,
                minimumVideoBitrate,
                maximumVideoBitrate,
                playbackMethod,
                pageDomain
        });
    }

    /**
     * Fills the given parameter map with the current RTB options values that are set.
     *
     * @param parameterList the parameter list that will be extended with the current RTB options values
     */
    public void getParameters(HashMap<String, String> parameterList) {
        // Only options that differ from their unset markers are added. Existing entries under the
        // same keys are overwritten.
        if (playbackMethod != SVSAdPlayerConfigurationPlaybackMethod.UNDEFINED) {
            // The enum's numeric code from getMethod is sent, not its toString.
            parameterList.put(VIDEO_PLAYBACK_METHOD_KEY, "" + playbackMethod.getMethod());
        }
        if (maximumVideoDuration != DEFAULT_VALUE) {
            // Durations are sent in ms, the unit they are stored in, and not in the seconds that
            // were parsed from JSON.
            parameterList.put(MAXIMUM_VIDEO_DURATION_KEY, "" + maximumVideoDuration);
        }
        if (minimumVideoDuration != DEFAULT_VALUE) {
            parameterList.put(MINIMUM_VIDEO_DURATION_KEY, "" + minimumVideoDuration);
        }
        if (maximumVideoBitrate != DEFAULT_VALUE) {
            parameterList.put(MAXIMUM_VIDEO_BITRATE_KEY, "" + maximumVideoBitrate);
        }
        if (minimumVideoBitrate != DEFAULT_VALUE) {
            parameterList.put(MINIMUM_VIDEO_BITRATE_KEY, "" + minimumVideoBitrate);
        }
        if (pageDomain != null) {
            // An empty-string domain is still sent, because only null is skipped.
            parameterList.put(PAGE_DOMAIN_KEY, "" + pageDomain);
        }
    }

    /**
     * This is required by Parcelable to rebuild instances through the private Parcel constructor.
     */
    public final static Parcelable.Creator<SVSAdPlayerConfigurationRTBOptions> CREATOR = new Parcelable.Creator<SVSAdPlayerConfigurationRTBOptions>() {
        public SVSAdPlayerConfigurationRTBOptions createFromParcel(Parcel source) {
            return new SVSAdPlayerConfigurationRTBOptions(source);
        }

        public SVSAdPlayerConfigurationRTBOptions[] newArray(int size) {
            return new SVSAdPlayerConfigurationRTBOptions[size];
        }
    };
}
