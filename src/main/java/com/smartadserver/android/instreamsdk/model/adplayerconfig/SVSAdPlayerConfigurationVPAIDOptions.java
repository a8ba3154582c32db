package com.smartadserver.android.instreamsdk.model.adplayerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for configuration settings used when playing VPAID video ads.
 */
public class SVSAdPlayerConfigurationVPAIDOptions implements Parcelable, Serializable {

    // region Fields
    /**
     * Boolean value. “True” if you want to send open parameter to VPAID, “false” if not. (Optional – default value: “false”)
     */
    private boolean enableCountdownVideo;
    /**
     * Boolean value. “True” if you want to show the skip button before VPAID creative loading, “false” if not. (Optional – default value: “false”)
     */
    private boolean enableSkip;
    /**
     * Boolean value. “True” if you want to show a “Skip in x” label when the delay has not passed, "false" if not.(Optional – default value: “true”)
     */
    private boolean enableSkipLabel;
    /**
     * Number value. Timeout (in ms) to determine if the VPAID creative is considered as loaded or not. (Optional – default value: “3000”)
     */
    private int loadTimeout;
    /**
     * Number value. Timeout (in ms) to determine if the VPAID creative initialization is considered as failed or not. (Optional – default value: “3000”)
     */
    private int initTimeout;
    /**
     * Number value. General timeout (in ms) to consider any VPAID event as failed. (Optional – default value: “3000”)
     */
    private int generalTimeout;
    /**
     * Number value. Sets timeout (in ms), uses the PLAYER (not ad) progress to calculate it. (Optional – default value: “5000”). Timeout is triggered and ad is closed when value reached.
     */
    private int totalTimeout;
    // endregion

    // region Constructors
    /**
     * Default constructor, data members are set to default values.
     */
    public SVSAdPlayerConfigurationVPAIDOptions() {
        this.resetValues();
    }

    /**
     * Constructor from a JSON string.
     * <p> Timeouts are read in seconds and stored in milliseconds; negative or missing values keep their default.
     *
     * @param jsonString A well formed json string
     * @throws JSONException If jsonString is not a well formed json string
     */
    public SVSAdPlayerConfigurationVPAIDOptions(String jsonString) throws JSONException {
        // Defaults are applied first so every key that is absent, mistyped or rejected below falls
        // back to the values from resetValues.
        this();

        JSONObject jsonObject = new JSONObject(jsonString);

        // optBoolean returns the current default when the key is missing or is not a boolean, so
        // these three fields never throw.
        this.enableCountdownVideo = jsonObject.optBoolean(ENABLE_COUNTDOWN_VIDEO_KEY, this.enableCountdownVideo);
        this.enableSkip = jsonObject.optBoolean(ENABLE_SKIP_KEY, this.enableSkip);
        this.enableSkipLabel = jsonObject.optBoolean(ENABLE_SKIP_LABEL_KEY, this.enableSkipLabel);

        // Timeouts arrive in seconds and are stored in milliseconds: 2.5 becomes 2500. The cast
        // truncates toward zero, so 0.0015 becomes 1 and 0.0004 becomes 0.
        try {
            // getDouble throws JSONException when the key is missing or not numeric, and the catch
            // below turns that into "keep default"; a numeric string such as "4" is coerced to
            // 4.0.
            double tempTimeout = jsonObject.getDouble(LOAD_TIMEOUT_KEY);
            // A negative value is ignored and the default stays; zero is accepted and stored as a
            // 0 ms timeout.
            if (tempTimeout >= 0) {
                this.loadTimeout = (int) (tempTimeout * 1000);
            }
        } catch (JSONException e) {
            // Keep default value
        }
        try {
            double tempTimeout = jsonObject.getDouble(INIT_TIMEOUT_KEY);
            if (tempTimeout >= 0) {
                this.initTimeout = (int) (tempTimeout * 1000);
            }
        } catch (JSONException e) {
            // Keep default value
        }
        try {
            double tempTimeout = jsonObject.getDouble(GENERAL_TIMEOUT_KEY);
            if (tempTimeout >= 0) {
                this.generalTimeout = (int) (tempTimeout * 1000);
            }
        } catch (JSONException e) {
            // Keep default value
        }
        try {
            // Same seconds-to-milliseconds rule as the other timeouts; default 5000 ms stays if
            // missing or negative.
            double tempTimeout = jsonObject.getDouble(TOTAL_TIMEOUT_KEY);
            if (tempTimeout >= 0) {
                this.totalTimeout = (int) (tempTimeout * 1000);
            }
        } catch (JSONException e) {
            // Keep default value
        }
    }

    /**
     * Parcelable constructor.
     * Only called by generated <code><b>CREATOR</b></code> instance of type {@link Parcelable.Creator}.
     *
     * @param parcel The parcel from which to retrived this instance data.
     */
    private SVSAdPlayerConfigurationVPAIDOptions(Parcel parcel) {
        // Read order must match writeToParcel exactly: three booleans as bytes, then the four ints
        // in the same sequence.
        enableCountdownVideo = parcel.readByte() != 0;
        enableSkip = parcel.readByte() != 0;
        enableSkipLabel = parcel.readByte() != 0;
        loadTimeout = parcel.readInt();
        initTimeout = parcel.readInt();
        generalTimeout = parcel.readInt();
        totalTimeout = parcel.readInt();
    }
    // endregion Constructors

    // region Constants
    private static final String ENABLE_COUNTDOWN_VIDEO_KEY = "enableCountdownVideo";
    private static final String ENABLE_SKIP_KEY = "enableSkip";
    private static final String ENABLE_SKIP_LABEL_KEY = "enableSkipLabel";
    private static final String LOAD_TIMEOUT_KEY = "loadTimeout";
    private static final String INIT_TIMEOUT_KEY = "initTimeout";
    private static final String GENERAL_TIMEOUT_KEY = "generalTimeout";
    private static final String TOTAL_TIMEOUT_KEY = "totalTimeout";
    // endregion

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Booleans are written as single bytes (1 or 0) because the constructor reads them back
        // with readByte() != 0.
        parcel.writeByte((byte) (enableCountdownVideo ? 1 : 0));
        parcel.writeByte((byte) (enableSkip ? 1 : 0));
        parcel.writeByte((byte) (enableSkipLabel ? 1 : 0));
        // Changing this order or adding a field requires the same change in the Parcel
        // constructor, or values shift into the wrong fields.
        parcel.writeInt(loadTimeout);
        parcel.writeInt(initTimeout);
        parcel.writeInt(generalTimeout);
        parcel.writeInt(totalTimeout);
    }

    /**
     * Object used to instantiate classes from a {@link Parcel}.
     */
    public static final Parcelable.Creator<SVSAdPlayerConfigurationVPAIDOptions> CREATOR = new Parcelable.Creator<SVSAdPlayerConfigurationVPAIDOptions>() {
        @Override
        public SVSAdPlayerConfigurationVPAIDOptions createFromParcel(Parcel parcel) {
            return new SVSAdPlayerConfigurationVPAIDOptions(parcel);
        }

        @Override
        public SVSAdPlayerConfigurationVPAIDOptions[] newArray(int i) {
            return new SVSAdPlayerConfigurationVPAIDOptions[i];
        }
    };
    // endregion Parcelable

    // region Methods
    /**
     * Reset all the variables to their default values.
     */
    private void resetValues() {
        // These values are the documented defaults and also the fallbacks used by the JSON
        // constructor.
        enableCountdownVideo = false;
        enableSkip = false;
        enableSkipLabel = true;
        loadTimeout = 3000;
        initTimeout = 3000;
        generalTimeout = 3000;
        totalTimeout = 5000;
    }

    /**
     * Set the <b>enableCountdownVideo</b> field.
     * <p> If <code>true</code>, SDK shows a countdown video if defined. If <code>false</code> a
     * countdown text is shown (default behavior). Default is <code>false</code>.
     *
     * @param enableCountdownVideo <code>true</code> to set countdown video, <code>false</code> to set countdown text.
     */
    public void setEnableCountdownVideo(boolean enableCountdownVideo) {
        this.enableCountdownVideo = enableCountdownVideo;
    }

    /**
     * Returns <code>true</code> if the <b>enableCountdownVideo</b> field is enabled, <code>false</code> otherwise.
     *
     * @return <code>true</code> if the <b>enableCountdownVideo</b> field is enabled, <code>false</code> otherwise.
     */
    public boolean isEnableCountdownVideo() {
        return enableCountdownVideo;
    }

    /**
     * Set the <b>enableSkip</b> field.
     * <p> If <code>true</code>, SDK allows to skip the ad.
     * Default is <code>false</code>.
     *
     * @param enableSkip <code>true</code> to enable skipping the ad, <code>false</code> to disable.
     */
    public void setEnableSkip(boolean enableSkip) {
        this.enableSkip = enableSkip;
    }

    /**
     * Returns <code>true</code> if the <b>enableSkip</b> field is enabled, <code>false</code> otherwise.
     *
     * @return <code>true</code> if the <b>enableSkip</b> field is enabled, <code>false</code> otherwise.
     */
    public boolean isEnableSkip() {
        return enableSkip;
    }

    /**
     * Returns the <b>enableSkipLabel</b> field.
     * <p> If set to true, a “Skip in x” label is shown when the delay has not passed while
     * skipping is enabled. Default is <code>true</code>.
     *
     * @return the <b>enableSkipLabel</b> field.
     */
    public boolean isEnableSkipLabel() {
        return enableSkipLabel;
    }

    /**
     * Returns the <b>loadTimeout</b> field.
     * <p> Timeout (in ms) to determine if the VPAID creative is considered as loaded or not.
     * Default is 3000ms.
     *
     * @return the <b>loadTimeout</b> field.
     */
    public int getLoadTimeout() {
        return loadTimeout;
    }

    /**
     * Returns the <b>initTimeout</b> field.
     * <p> Timeout (in ms) to determine if the VPAID creative initialization is considered as failed
     * or not. Default is 3000ms.
     *
     * @return the <b>initTimeout</b> field.
     */
    public int getInitTimeout() {
        return initTimeout;
    }

    /**
     * Returns the <b>generalTimeout</b> field.
     * <p> General timeout (in ms) to consider any VPAID event as failed. Default is 3000ms.
     *
     * @return the <b>generalTimeout</b> field.
     */
    public int getGeneralTimeout() {
        return generalTimeout;
    }

    /**
     * Returns the <b>totalTimeout</b> field.
     * <p> Sets timeout (in ms), uses the PLAYER (not ad) progress to calculate it. Default is 5000ms.
     * <p> Timeout is triggered and ad is closed when value reached.
     *
     * @return the <b>totalTimeout</b> field.
     */
    public int getTotalTimeout() {
        return totalTimeout;
    }
    // endregion

    // region Equality
    @Override
    public boolean equals(Object obj) {
        boolean result = (obj == this);

        if (!result && obj instanceof SVSAdPlayerConfigurationVPAIDOptions) {
            SVSAdPlayerConfigurationVPAIDOptions other = (SVSAdPlayerConfigurationVPAIDOptions) obj;
            result = this.enableCountdownVideo == other.enableCountdownVideo
                    && this.enableSkip == other.enableSkip
                    && this.enableSkipLabel == other.enableSkipLabel
                    && this.loadTimeout == other.loadTimeout
                    && this.initTimeout == other.initTimeout
                    && this.generalTimeout == other.generalTimeout
                    && this.totalTimeout == other.totalTimeout;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects still share a hash code.
        return Arrays.hashCode(new Object[]{enableCountdownVideo, enableSkip, enableSkipLabel, loadTimeout, initTimeout, generalTimeout, totalTimeout});
    }
    // endregion
}
