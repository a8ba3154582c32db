package com.smartadserver.android.instreamsdk.model.adplayerconfig;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.smartadserver.android.coresdk.util.SCSUtil;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the display options in the Ad Player configuration.
 */
public class SVSAdPlayerConfigurationDisplayOptions implements Parcelable, Serializable {

    /**
     * JSON keys read from the "player" sub-object of the root configuration.
     */
    private static final String BACKGROUND_COLOR_KEY = "backColor";
    private static final String ENABLE_PAUSE_KEY = "enablePause";
    private static final String ENABLE_SOUND_KEY = "enableSound";
    private static final String AUTO_HIDE_CONTROLS_KEY = "autoHideControls";
    private static final String ENABLE_FULLSCREEN_KEY = "enableFullscreen";
    private static final String ENABLE_COUNTDOWN_VIDEO = "enableCountdownVideo";
    private static final String ENABLE_COUNTDOWN_SKIP = "enableCountdownSkip";
    private static final String RESTRICT_CONTROLS_TO_AD_PLAYER_BOUNDS = "restrictControlsToAdPlayerBounds";

    private int backgroundColor;
    private boolean enablePause;
    private boolean enableSound;
    private boolean autoHideControls;
    private boolean enableFullscreen;
    private boolean enableCountdownVideo;
    private boolean enableCountdownSkip;
    private boolean restrictControlsToAdPlayerBounds;

    /**
     * Creates a basic Display options with default values.
     */
    public SVSAdPlayerConfigurationDisplayOptions() {
        // All fields get defaults first, so the JSON constructor only overrides keys that are
        // present and valid.
        resetValues();
    }

    /**
     * Creates an SVSAdPlayerConfigurationDisplayOptions object from a JSON String.
     *
     * @param configurationJsonString the JSON String defining the parameter to apply.
     * @throws JSONException in case of invalid JSON string.
     */
    public SVSAdPlayerConfigurationDisplayOptions(String configurationJsonString) throws JSONException {
        this();

        JSONObject jsonObj = new JSONObject(configurationJsonString);

        // optString returns an empty string when the key is absent, and that skips color parsing
        // and keeps Color.BLACK.
        String backColorString = jsonObj.optString(BACKGROUND_COLOR_KEY);
        if (backColorString.length() > 0) {
            // A "0x" prefix is stripped and "#" is prepended so Color.parseColor accepts it. For
            // example, "0xFF0000" becomes "#FF0000" (red), and "80FF0000" becomes "#80FF0000"
            // (ARGB). Note that replace removes every "0x", not just a leading one.
            backColorString = backColorString.replace("0x", "");
            try {
                // parseColor throws IllegalArgumentException for unknown formats. That exception
                // is swallowed, so an invalid color keeps the default background instead of
                // failing the whole configuration.
                this.backgroundColor = Color.parseColor("#" + backColorString);
            } catch (Exception e) {
                // Backcolor is not a color...
            }
        }

        // A missing or non-boolean value falls back to the current default, which is true for
        // every flag.
        this.enablePause = jsonObj.optBoolean(ENABLE_PAUSE_KEY, this.enablePause);
        this.enableSound = jsonObj.optBoolean(ENABLE_SOUND_KEY, this.enableSound);
        this.autoHideControls = jsonObj.optBoolean(AUTO_HIDE_CONTROLS_KEY, this.autoHideControls);
        this.enableFullscreen = jsonObj.optBoolean(ENABLE_FULLSCREEN_KEY, this.enableFullscreen);
        this.enableCountdownSkip = jsonObj.optBoolean(ENABLE_COUNTDOWN_SKIP, this.enableCountdownSkip);
        this.enableCountdownVideo = jsonObj.optBoolean(ENABLE_COUNTDOWN_VIDEO, this.enableCountdownVideo);
        this.restrictControlsToAdPlayerBounds = jsonObj.optBoolean(RESTRICT_CONTROLS_TO_AD_PLAYER_BOUNDS, this.restrictControlsToAdPlayerBounds);
    }

    // Parcelable implementation

    private SVSAdPlayerConfigurationDisplayOptions(Parcel in) {
        // Read order must match writeToParcel: the color int, then seven flag bytes in this exact
        // sequence.
        backgroundColor = in.readInt();
        enablePause = in.readByte() != 0;
        enableSound = in.readByte() != 0;
        autoHideControls = in.readByte() != 0;
        enableFullscreen = in.readByte() != 0;
        enableCountdownVideo = in.readByte() != 0;
        enableCountdownSkip = in.readByte() != 0;
        restrictControlsToAdPlayerBounds = in.readByte() != 0;
    }

    public static final Creator<SVSAdPlayerConfigurationDisplayOptions> CREATOR = new Creator<SVSAdPlayerConfigurationDisplayOptions>() {
        @Override
        public SVSAdPlayerConfigurationDisplayOptions createFromParcel(Parcel in) {
            return new SVSAdPlayerConfigurationDisplayOptions(in);
        }

        @Override
        public SVSAdPlayerConfigurationDisplayOptions[] newArray(int size) {
            return new SVSAdPlayerConfigurationDisplayOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes (1 or 0) and read back as "!= 0". The order here is
        // mirrored by the Parcel constructor.
        dest.writeInt(backgroundColor);
        dest.writeByte((byte) (enablePause ? 1 : 0));
        dest.writeByte((byte) (enableSound ? 1 : 0));
        dest.writeByte((byte) (autoHideControls ? 1 : 0));
        dest.writeByte((byte) (enableFullscreen ? 1 : 0));
        dest.writeByte((byte) (enableCountdownVideo ? 1 : 0));
        dest.writeByte((byte) (enableCountdownSkip ? 1 : 0));
        dest.writeByte((byte) (restrictControlsToAdPlayerBounds ? 1 : 0));
    }


    // Reset methods

    /**
     * Resets the SVSAdPlayerConfigurationDisplayOptions fields to their default values.
     */
    private void resetValues() {
        // Defaults: black background and every control-related flag enabled.
        backgroundColor = Color.BLACK;
        enablePause = true;
        enableFullscreen = true;
        enableSound = true;
        enableCountdownVideo = true;
        enableCountdownSkip = true;
        autoHideControls = true;
        restrictControlsToAdPlayerBounds = true;
    }

    // Getters/setters

    /**
     * Gets the applied background color.
     *
     * @return the applied background color.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gets the pause usage value.
     *
     * @return pause usage value.
     */
    public boolean isEnablePause() {
        return enablePause;
    }

    /**
     * Gets the sound usage value.
     *
     * @return sound usage value.
     */
    public boolean isEnableSound() {
        return enableSound;
    }

    /**
     * Gets the auto hide controls value.
     *
     * @return the auto hide controls value.
     */
    public boolean isAutoHideControls() {
        return autoHideControls;
    }

    /**
     * Gets the fullscreen usage value.
     *
     * @return fullscreen usage value.
     */
    public boolean isEnableFullscreen() {
        // fullscreen is forbidden on android TV
        return enableFullscreen && !SCSUtil.isTelevision();
    }

    /**
     * Sets fullscreen enablement.
     *
     * @param enableFullscreen Whether fullscreen should be enabled or not.
     */
    public void setEnableFullscreen(boolean enableFullscreen) {
        this.enableFullscreen = enableFullscreen;
    }

    /**
     * Gets the countdown video usage value.
     *
     * @return countdown video usage value.
     */
    public boolean isEnableCountdownVideo() {
        return enableCountdownVideo;
    }

    /**
     * Sets countdown video enablement.
     *
     * @param enableCountdownVideo Whether countdown video should be enabled or not.
     *
     */
    public void setEnableCountdownVideo(boolean enableCountdownVideo) {
        this.enableCountdownVideo = enableCountdownVideo;
    }

    /**
     * Gets the countdown skip usage value.
     *
     * @return countdown skip usage value.
     */
    public boolean isEnableCountdownSkip() {
        return enableCountdownSkip;
    }

    /**
     * Sets countdown skip enablement.
     *
     * @param enableCountdownSkip Whether countdown skip should be enabled or not.
     *
     */
    public void setEnableCountdownSkip(boolean enableCountdownSkip) {
        this.enableCountdownSkip = enableCountdownSkip;
    }

    /**
     * Gets restricted controls usage value.
     *
     * @return restricted controls usage value.
     */
    public boolean isRestrictControlsToAdPlayerBounds() {
        return restrictControlsToAdPlayerBounds;
    }

    /**
     * Sets controls to Ad Player bounds.
     *
     * @param restrictControlsToAdPlayerBounds Whether controls bounds should restricted to the bounds of the Ad Player or not.
     *
     */
    public void setRestrictControlsToAdPlayerBounds(boolean restrictControlsToAdPlayerBounds) {
        this.restrictControlsToAdPlayerBounds = restrictControlsToAdPlayerBounds;
    }

    // equals and hashCode


    @Override
    public boolean equals(Object obj) {

        boolean areEqual = (obj == this);

        if (!areEqual && obj instanceof SVSAdPlayerConfigurationDisplayOptions) {
            SVSAdPlayerConfigurationDisplayOptions displayOptionsObj = ((SVSAdPlayerConfigurationDisplayOptions) obj);
            areEqual = this.backgroundColor == displayOptionsObj.backgroundColor && this.enableSound == displayOptionsObj.enableSound && this.enablePause == displayOptionsObj.enablePause && this.autoHideControls == displayOptionsObj.autoHideControls && this.enableFullscreen == displayOptionsObj.enableFullscreen && this.enableCountdownVideo == displayOptionsObj.enableCountdownVideo && this.enableCountdownSkip == displayOptionsObj.enableCountdownSkip && this.restrictControlsToAdPlayerBounds == displayOptionsObj.restrictControlsToAdPlayerBounds;
        }

        return areEqual;
    }

    @Override
    public int hashCode() {
        // The field order differs from equals, but hashing stays consistent with equals because
        // the same eight fields are included.
        return Arrays.hashCode(new Object[]{backgroundColor, enablePause, enableSound, enableFullscreen, autoHideControls, enableCountdownSkip, enableCountdownVideo, restrictControlsToAdPlayerBounds});
    }

}
