/*
 * Holds the ad player configuration as five option groups (display, publisher, RTB, format,
 * VPAID), built either with defaults or from a JSON document whose top-level sections each feed
 * one group. The JSON constructor first installs every default, then replaces a group only when
 * its section is present. It also folds the separate overlays and companions sections into a
 * single format group. The object can be parcelled and serialized, compares by the value of all
 * five groups, and can be fetched asynchronously from a URL whose body is parsed through the same
 * JSON constructor.
 */
package com.smartadserver.android.instreamsdk.model.adplayerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.model.adobjects.SVSCompanionAdSlot;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the Ad Player configuration.
 */
public class SVSAdPlayerConfiguration implements Parcelable, Serializable {
    /**
     * Top-level JSON section names; overlays and companions both feed the format options, while
     * each of the others maps to its own options class.
     */
    private static final String PLAYER_CONFIG_KEY = "player";
    private static final String PUBLISHER_CONFIG_KEY = "publisher";
    private static final String RTB_CONFIG_KEY = "rtb";
    private static final String OVERLAYS_CONFIG_KEY = "overlays";
    private static final String COMPANIONS_CONFIG_KEY = "companions";
    private static final String VPAID_CONFIG_KEY = "vpaid";

    /**
     * Each group is non-null after any constructor here; the setters assign whatever they are
     * given.
     */
    private SVSAdPlayerConfigurationDisplayOptions displayOptions;
    private SVSAdPlayerConfigurationPublisherOptions publisherOptions;
    private SVSAdPlayerConfigurationRTBOptions RTBOptions;
    private SVSAdPlayerConfigurationFormatOptions formatOptions;
    private SVSAdPlayerConfigurationVPAIDOptions VPAIDOptions;

    /**
     * Creates a default SVSAdPlayerConfiguration object, with a basic method.
     */
    public SVSAdPlayerConfiguration() {
        this.displayOptions = new SVSAdPlayerConfigurationDisplayOptions();
        this.publisherOptions = new SVSAdPlayerConfigurationPublisherOptions();
        this.RTBOptions = new SVSAdPlayerConfigurationRTBOptions();
        this.formatOptions = new SVSAdPlayerConfigurationFormatOptions();
        this.VPAIDOptions = new SVSAdPlayerConfigurationVPAIDOptions();
    }

    /**
     * Creates an SVSAdPlayerConfiguration object from a JSON String.
     *
     * @param adPlayerConfigurationJSONString the JSON String defining the parameter to apply.
     * @throws JSONException in case of invalid JSON string.
     */
    public SVSAdPlayerConfiguration(String adPlayerConfigurationJSONString) throws JSONException {
        // Defaults come first, so any section absent from the JSON leaves its group at default
        // values.
        this();

        // Throws JSONException for text that is not a JSON object, including an empty string.
        JSONObject rootConfigObject = new JSONObject(adPlayerConfigurationJSONString);

        // optJSONObject yields null when the key is missing or its value is not an object, so such
        // a section is skipped; the sub-object is turned back into text because the options
        // constructors take a string.
        JSONObject playerSubConfigObject = rootConfigObject.optJSONObject(PLAYER_CONFIG_KEY);
        if (playerSubConfigObject != null) {
            this.displayOptions = new SVSAdPlayerConfigurationDisplayOptions(playerSubConfigObject.toString());
        }

        JSONObject publisherSubConfigObject = rootConfigObject.optJSONObject(PUBLISHER_CONFIG_KEY);
        if (publisherSubConfigObject != null) {
            this.publisherOptions = new SVSAdPlayerConfigurationPublisherOptions(publisherSubConfigObject.toString());
        }

        JSONObject RTBSubConfigObject = rootConfigObject.optJSONObject(RTB_CONFIG_KEY);
        if (RTBSubConfigObject != null) {
            this.RTBOptions = new SVSAdPlayerConfigurationRTBOptions(RTBSubConfigObject.toString());
        }

        JSONObject vpaidSubConfigObject = rootConfigObject.optJSONObject(VPAID_CONFIG_KEY);
        if (vpaidSubConfigObject != null) {
            this.VPAIDOptions = new SVSAdPlayerConfigurationVPAIDOptions(vpaidSubConfigObject.toString());
        }

        // Start from the default format values so that keys missing from the overlays section keep
        // them; format options have no setters, so the group is rebuilt once at the end.
        boolean isOverlaysHiddenDuringPause = this.formatOptions.isOverlaysHiddenDuringPause();
        boolean isOverlaysResized = this.formatOptions.isOverlaysResized();
        JSONObject overlaysSubConfigObject = rootConfigObject.optJSONObject(OVERLAYS_CONFIG_KEY);
        if (overlaysSubConfigObject != null) {
            // optBoolean falls back to the value passed in when the key is absent or not a
            // boolean. Example: {"overlays":{"resize":false}} yields hidden true, resized false,
            // slot null, removed true.
            isOverlaysHiddenDuringPause = overlaysSubConfigObject.optBoolean(SVSAdPlayerConfigurationFormatOptions.HIDE_DURING_PAUSE_KEY,
                    isOverlaysHiddenDuringPause);
            isOverlaysResized = overlaysSubConfigObject.optBoolean(SVSAdPlayerConfigurationFormatOptions.RESIZE_KEY,
                    isOverlaysResized);
        }

        // The companions section is read the same way, and its values are combined with the
        // overlay values into one format group below.
        boolean isCompanionsRemovedAfterAdEnds = formatOptions.isCompanionsRemovedAfterAdEnds();
        SVSCompanionAdSlot companionsAdSlot = formatOptions.getCompanionsAdSlot();
        JSONObject companionSubConfigObject = rootConfigObject.optJSONObject(COMPANIONS_CONFIG_KEY);
        if (companionSubConfigObject != null) {
            isCompanionsRemovedAfterAdEnds = companionSubConfigObject.optBoolean(SVSAdPlayerConfigurationFormatOptions.REMOVE_COMPANION_KEY,
                    isCompanionsRemovedAfterAdEnds);
            // optString returns an empty string for a missing key, so only a non-empty name
            // replaces the slot, which otherwise stays at its default (null). Example:
            // {"companions":{"remove":false}} keeps the slot and sets removal to false.
            String companionAdSlotName = companionSubConfigObject.optString(SVSAdPlayerConfigurationFormatOptions.COMPANION_SLOT_KEY);
            if (companionAdSlotName.length() > 0) {
                companionsAdSlot = new SVSCompanionAdSlot(companionAdSlotName);
            }
        }
        // Update formatOptions object to take the overlays and companions parameters into account
        formatOptions = new SVSAdPlayerConfigurationFormatOptions(isOverlaysHiddenDuringPause, isOverlaysResized,
                companionsAdSlot, isCompanionsRemovedAfterAdEnds);
    }

    // Parcelable implementation

    private SVSAdPlayerConfiguration(Parcel in) {
        // Reads the groups in the exact order writeToParcel writes them; reordering either side
        // would assign data to the wrong group. Each group's own class loader is passed so its
        // CREATOR can be found.
        displayOptions = in.readParcelable(SVSAdPlayerConfigurationDisplayOptions.class.getClassLoader());
        publisherOptions = in.readParcelable(SVSAdPlayerConfigurationPublisherOptions.class.getClassLoader());
        RTBOptions = in.readParcelable(SVSAdPlayerConfigurationRTBOptions.class.getClassLoader());
        formatOptions = in.readParcelable(SVSAdPlayerConfigurationFormatOptions.class.getClassLoader());
        VPAIDOptions = in.readParcelable(SVSAdPlayerConfigurationVPAIDOptions.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract to rebuild instances and arrays from a parcel.
     */
    public static final Creator<SVSAdPlayerConfiguration> CREATOR = new Creator<SVSAdPlayerConfiguration>() {
        @Override
        public SVSAdPlayerConfiguration createFromParcel(Parcel in) {
            return new SVSAdPlayerConfiguration(in);
        }

        @Override
        public SVSAdPlayerConfiguration[] newArray(int size) {
            return new SVSAdPlayerConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each group's class name before its data, which readParcelable
        // uses to pick the matching CREATOR.
        dest.writeParcelable(displayOptions, flags);
        dest.writeParcelable(publisherOptions, flags);
        dest.writeParcelable(RTBOptions, flags);
        dest.writeParcelable(formatOptions, flags);
        dest.writeParcelable(VPAIDOptions, flags);
    }

    // Getters/setters

    /**
     * Gets the SVSAdPlayerConfigurationDisplayOptions part of the configuration.
     *
     * @return the SVSAdPlayerConfigurationDisplayOptions part of the configuration.
     */
    public SVSAdPlayerConfigurationDisplayOptions getDisplayOptions() {
        return displayOptions;
    }

    /**
     * Sets the SVSAdPlayerConfigurationDisplayOptions part of the configuration.
     *
     * @param displayOptions the new value for SVSAdPlayerConfigurationDisplayOptions part of the configuration.
     */
    public void setDisplayOptions(SVSAdPlayerConfigurationDisplayOptions displayOptions) {
        this.displayOptions = displayOptions;
    }

    /**
     * Gets the SVSAdPlayerConfigurationPublisherOptions part of the configuration.
     *
     * @return the SVSAdPlayerConfigurationPublisherOptions part of the configuration.
     */
    public SVSAdPlayerConfigurationPublisherOptions getPublisherOptions() {
        return publisherOptions;
    }

    /**
     * Sets the SVSAdPlayerConfigurationPublisherOptions part of the configuration.
     *
     * @param publisherOptions the new value for SVSAdPlayerConfigurationPublisherOptions part of the configuration.
     */
    public void setPublisherOptions(SVSAdPlayerConfigurationPublisherOptions publisherOptions) {
        this.publisherOptions = publisherOptions;
    }

    /**
     * Gets the SVSAdPlayerConfigurationRTBOptions part of the configuration.
     *
     * @return the SVSAdPlayerConfigurationRTBOptions part of the configuration.
     */
    public SVSAdPlayerConfigurationRTBOptions getRTBOptions() {
        return RTBOptions;
    }

    /**
     * Sets the SVSAdPlayerConfigurationRTBOptions part of the configuration.
     *
     * @param rtbOptions the new value for SVSAdPlayerConfigurationRTBOptions part of the configuration.
     */
    public void setRTBOptions(SVSAdPlayerConfigurationRTBOptions rtbOptions) {
        RTBOptions = rtbOptions;
    }

    /**
     * Gets the SVSAdPlayerConfigurationFormatOptions part of the configuration.
     *
     * @return the SVSAdPlayerConfigurationFormatOptions part of the configuration.
     */
    public SVSAdPlayerConfigurationFormatOptions getFormatOptions() {
        return formatOptions;
    }

    /**
     * No setter exists for the VPAID options; the field is assigned only in the constructors.
     */
    public SVSAdPlayerConfigurationVPAIDOptions getVPAIDOptions() {
        return VPAIDOptions;
    }

    // equals and hashCode


    @Override
    public boolean equals(Object obj) {

        // Identity short-circuits; otherwise another SVSAdPlayerConfiguration is equal only when
        // all five groups are equal by their own equals.
        boolean areEqual = (obj == this);

        if (!areEqual && obj instanceof SVSAdPlayerConfiguration) {
            SVSAdPlayerConfiguration adPlayerConfigurationObj = ((SVSAdPlayerConfiguration) obj);
            areEqual = this.displayOptions.equals(adPlayerConfigurationObj.displayOptions) && this.publisherOptions.equals(adPlayerConfigurationObj.publisherOptions) && this.RTBOptions.equals(adPlayerConfigurationObj.RTBOptions) && this.formatOptions.equals(adPlayerConfigurationObj.formatOptions) && this.VPAIDOptions.equals(adPlayerConfigurationObj.VPAIDOptions);
        }

        return areEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same five groups that equals compares, so equal objects produce equal hash
        // codes.
        return Arrays.hashCode(new Object[]{displayOptions, publisherOptions, RTBOptions, formatOptions, VPAIDOptions});
    }

    static public Future<SVSAdPlayerConfiguration> parseFromUrl(String configurationUrl) {
        // A null URL becomes an empty string so the task still runs, and any error it causes is
        // reported through the Future rather than thrown by this method.
        if (configurationUrl == null) {
            configurationUrl = "";
        }

        final String finalConfigurationUrl = configurationUrl;
        // A new single-thread executor per call runs the download off the caller's thread; the
        // caller gets the parsed configuration, or the wrapped exception, from Future.get.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<SVSAdPlayerConfiguration> future = executor.submit(new Callable<SVSAdPlayerConfiguration>() {
            @Override
            public SVSAdPlayerConfiguration call() throws Exception {
                // Create client
                OkHttpClient client = SCSUtil.getSharedOkHttpClient().newBuilder().build();

                // Build request
                Request request = new Request.Builder()
                        .url(finalConfigurationUrl)
                        .build();
                // Perform request
                Response response = client.newCall(request).execute();
                // Extract response body
                ResponseBody responseBody = response.body();
                // A null body leaves the empty string, which the JSON constructor rejects with
                // JSONException; like any exception in call, it surfaces as an ExecutionException
                // from Future.get.
                String responseBodyString = "";
                if (responseBody != null) {
                    responseBodyString = responseBody.string();
                }

                // Parses the configuration JSON response
                return new SVSAdPlayerConfiguration(responseBodyString);
            }
        });
        // shutdown accepts no further tasks but lets the already submitted one finish, after which
        // the executor's thread can end.
        executor.shutdown();

        return future;
    }
}
