package com.smartadserver.android.instreamsdk.model.adplayerconfig;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.util.SVSConstants;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class holding a set of publisher options.
 */
public class SVSAdPlayerConfigurationPublisherOptions implements Parcelable, Serializable {

    private static final String ASSETS_COLOR_KEY = "color";
    private static final String ENABLE_AD_BREAK_AUTOPLAY = "enableAdBreakAutoplay";
    private static final String ENABLE_CLICK_THROUGH_BUTTON_KEY = "enableMobileClickThroughButton";
    private static final String PAUSE_MAIN_CONTENT_UNTIL_VAST_LOADED_KEY = "pauseMainContentUntilVASTIsLoaded";
    private static final String TOTAL_TIMEOUT_KEY = "totalTimeout";
    private static final String REQUEST_TIMEOUT_KEY = "requestTimeout";
    private static final String MAX_NUMBER_OF_REDIRECTS_KEY = "numMaxRedirect";
    private static final String NUMBER_OF_PASSBACK_ADS_KEY = "numberOfPassbackAds";
    private static final String REPLAY_ADS_KEY = "replayAd";
    private static final String FORCE_SKIP_DELAY_KEY = "forceSkipDelay";
    private static final String SKIP_DELAY_KEY = "skipDelay";
    private static final String ENABLE_SSAR_KEY = "enableSSAR";
    private static final String ENABLE_UNIVERSAL_AD_ID_CONTROL_POLICY_KEY = "checkUniversalAdId";
    private static final String ENABLE_VPAID = "enableVPAID";

    private int assetsColor;
    private boolean enableAdBreakAutoplay;
    private boolean enableClickThroughButton;
    private boolean pauseMainContentUntilVASTIsLoaded;
    private int totalTimeout;
    private int requestTimeout;
    private int maximumNumberOfRedirects;
    private int numberOfPassbackAds;
    private boolean replayAds;
    private boolean forceSkipDelay;
    private int skipDelay;
    private boolean enableSSAR;
    private boolean enableUniversalAdIdControlPolicy;
    private boolean enableVPAID;


    /**
     * Default constructor
     */
    public SVSAdPlayerConfigurationPublisherOptions() {
        // Every field is set to its default first, so the JSON constructor, which calls this
        // constructor, only has to overwrite the keys that are present and valid.
        resetValues();
    }

    /**
     * Constructor based on a JSON input (as defined in the SVSAdPlayerConfiguration JSON object generator)
     * @param publisherOptions a JSON object managed as a string
     * @throws JSONException if the string is not a valid JSON object
     */
    public SVSAdPlayerConfigurationPublisherOptions(String publisherOptions) throws JSONException {
        // Chaining to the default constructor makes each missing or malformed key fall back to the
        // value from resetValues, because every opt call and catch block below keeps the current
        // field value.
        this();

        // A string that is not a JSON object throws JSONException out of the constructor. No
        // partially built instance is returned in that case.
        JSONObject rootJSONObject = new JSONObject(publisherOptions);

        // assets color
        String colorString = rootJSONObject.optString(ASSETS_COLOR_KEY);
        // An absent or empty "color" key yields an empty string from optString, so the color stays
        // white.
        if (colorString.length() > 0) {
            // The "0x" prefix is stripped so that a value like "0xFF0000" becomes "#FF0000" for
            // Color.parseColor. Every "0x" in the string is removed, not only a leading one.
            colorString = colorString.replace("0x", "");
            try {
                // Color.parseColor accepts only "#RRGGBB" or "#AARRGGBB" forms (and some color
                // names). Any other text throws IllegalArgumentException, which the catch below
                // swallows so the color stays white.
                assetsColor = Color.parseColor("#" + colorString);
            } catch (Exception e) {
                // do nothing and keep default color -> white
            }
        }

        // enable ad break autoplay
        enableAdBreakAutoplay = rootJSONObject.optBoolean(ENABLE_AD_BREAK_AUTOPLAY, enableAdBreakAutoplay);

        // enable click through button
        enableClickThroughButton = rootJSONObject.optBoolean(ENABLE_CLICK_THROUGH_BUTTON_KEY, enableClickThroughButton);

        // pauseMainContentUntilVASTIsLoaded option
        pauseMainContentUntilVASTIsLoaded = rootJSONObject.optBoolean(PAUSE_MAIN_CONTENT_UNTIL_VAST_LOADED_KEY, pauseMainContentUntilVASTIsLoaded);

        // total timeout option
        try {
            // getDouble throws JSONException when the key is missing or not numeric, and the catch
            // then keeps the 8000 ms default. A value of 2.5 seconds becomes 2500 ms. The
            // fractional part below a millisecond is truncated by the int cast.
            double dTotalTimeout = rootJSONObject.getDouble(TOTAL_TIMEOUT_KEY);
            // Negative values are ignored and the default is kept. Zero is accepted and gives a
            // timeout of 0 ms.
            if (dTotalTimeout >= 0) {
                // total timeout option is expressed in seconds, but used in ms
                totalTimeout = (int) (dTotalTimeout * 1000);
            }
        } catch (JSONException e) {
            // do nothing, keep key value
        }

        // request timeout option
        try {
            // Like the total timeout, this is read in seconds and stored in ms, with a default of
            // 3000. For example, 0.75 becomes 750.
            double dRequestTimeout = rootJSONObject.getDouble(REQUEST_TIMEOUT_KEY);
            // A negative value keeps the default. Zero is accepted.
            if (dRequestTimeout >= 0) {
                // request timeout option is expressed in seconds, but used in ms
                requestTimeout = (int) (dRequestTimeout * 1000);
            }
        } catch (JSONException e) {
            // do nothing, keep key value
        }

        // maximum number of redirects option
        maximumNumberOfRedirects = rootJSONObject.optInt(MAX_NUMBER_OF_REDIRECTS_KEY, maximumNumberOfRedirects);

        // number of passback ads option
        numberOfPassbackAds = rootJSONObject.optInt(NUMBER_OF_PASSBACK_ADS_KEY, numberOfPassbackAds);

        // replay ads option
        replayAds = rootJSONObject.optBoolean(REPLAY_ADS_KEY, replayAds);

        // force skip delay option
        forceSkipDelay = rootJSONObject.optBoolean(FORCE_SKIP_DELAY_KEY, forceSkipDelay);

        // skip delay option
        try {
            // The value is read in seconds and stored in ms. For example, 5 becomes 5000. A
            // missing or negative value keeps -1, which the getter documents as "use the VAST skip
            // delay".
            double dSkipDelay = rootJSONObject.getDouble(SKIP_DELAY_KEY);
            if (dSkipDelay >= 0) {
                // skip delay option is expressed in seconds, but used in ms
                skipDelay = (int) (dSkipDelay * 1000);
            }
        } catch (JSONException e) {
            // do nothing, keep key value
        }

        // Enable SSAR Option
        enableSSAR = rootJSONObject.optBoolean(ENABLE_SSAR_KEY, enableSSAR);

        // Enable Universal Id Control Policy Option
        enableUniversalAdIdControlPolicy = rootJSONObject.optBoolean(ENABLE_UNIVERSAL_AD_ID_CONTROL_POLICY_KEY, enableUniversalAdIdControlPolicy);

        // Enable VPAID Option
        enableVPAID = rootJSONObject.optBoolean(ENABLE_VPAID, enableVPAID);
    }


    /**
     * Parcelable constructor
     * @param source the Parcel to read
     */
    private SVSAdPlayerConfigurationPublisherOptions(Parcel source) {
        // The read order here must match writeToParcel field by field. The order is not
        // declaration order (forceSkipDelay and skipDelay come right after
        // enableClickThroughButton), so adding or moving a field means editing both methods in the
        // same way.
        assetsColor = source.readInt();
        // Booleans travel as a single byte: 1 for true, 0 for false. Any nonzero byte reads back
        // as true.
        enableAdBreakAutoplay = source.readByte() != 0;
        enableClickThroughButton = source.readByte() != 0;
        forceSkipDelay = source.readByte() != 0;
        skipDelay = source.readInt();
        pauseMainContentUntilVASTIsLoaded = source.readByte() != 0;
        totalTimeout = source.readInt();
        requestTimeout = source.readInt();
        maximumNumberOfRedirects = source.readInt();
        numberOfPassbackAds = source.readInt();
        replayAds = source.readByte() != 0;
        enableSSAR = source.readByte() != 0;
        enableUniversalAdIdControlPolicy = source.readByte() != 0;
        enableVPAID = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // There are no file descriptors in the flattened data, so no content flags are needed.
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
        // The write order must stay identical to the Parcel constructor's read order, because a
        // Parcel carries no field names.
        dest.writeInt(assetsColor);
        dest.writeByte((byte) (enableAdBreakAutoplay ? 1 : 0));
        dest.writeByte((byte) (enableClickThroughButton ? 1 : 0));
        dest.writeByte((byte) (forceSkipDelay ? 1 : 0));
        dest.writeInt(skipDelay);
        dest.writeByte((byte) (pauseMainContentUntilVASTIsLoaded ? 1 : 0));
        dest.writeInt(totalTimeout);
        dest.writeInt(requestTimeout);
        dest.writeInt(maximumNumberOfRedirects);
        dest.writeInt(numberOfPassbackAds);
        dest.writeByte((byte) (replayAds ? 1 : 0));
        dest.writeByte((byte) (enableSSAR ? 1 : 0));
        dest.writeByte((byte) (enableUniversalAdIdControlPolicy ? 1 : 0));
        dest.writeByte((byte) (enableVPAID ? 1 : 0));
    }

    /**
     * Method that resets all publisher options to default values.
     */
    private void resetValues() {
        // These defaults are also the fallbacks for every JSON key that is missing or rejected.
        // Times are in ms. A value of -1 means "unset" for numberOfPassbackAds and skipDelay.
        assetsColor = Color.WHITE;
        enableAdBreakAutoplay = true;
        enableClickThroughButton = false;
        pauseMainContentUntilVASTIsLoaded = true;
        totalTimeout = SVSConstants.TOTAL_TIMEOUT_DEFAULT_VALUE;
        requestTimeout = SVSConstants.REQUEST_TIMEOUT_DEFAULT_VALUE;
        maximumNumberOfRedirects = 5;
        numberOfPassbackAds = -1;
        replayAds = true;
        forceSkipDelay = false;
        skipDelay = -1;
        enableSSAR = false;
        enableUniversalAdIdControlPolicy = false;
        enableVPAID = true;
    }

    /**
     * Return the assets (controls) color, as a color integer (Color.class).
     *
     * @return the assets color.
     */
    public int getAssetsColor() {
        return assetsColor;
    }

    /**
     * Indicates whether ad break should automatically start after playing the main content.
     * <p>
     * Default value is true.
     *
     * @return true if ad break will automatically start after the main content has finished playing, false otherwise.
     */
    public boolean isEnableAdBreakAutoplay() {
        return enableAdBreakAutoplay;
    }

    /**
     * Allows to change whether ad break should automatically start after playing the main content.
     * <p>
     * Default value is true.
     *
     * @param enableAdBreakAutoplay true if ad break should automatically start after playing the main content, false otherwise.
     */
    public void setEnableAdBreakAutoplay(boolean enableAdBreakAutoplay) {
        this.enableAdBreakAutoplay = enableAdBreakAutoplay;
    }

    /**
     * Indicates whether the displayed ad should include a button triggering the click-through default action.
     * Always false on TV devices.
     * <p>
     * Default value is false.
     *
     * @return true if banner should include a click-through button, false otherwise.
     */
    public boolean isEnableClickThroughButton() {
        // The stored flag is kept as set, but it is always reported as false on a television. This
        // means equals and the Parcel still see the raw stored value.
        return (enableClickThroughButton && !SCSUtil.isTelevision());
    }

    /**
     * Allows to change whether the displayed ad should include a button triggering the click-through default action.
     * <p>
     * This option will be ignored on TV devices.
     * <p>
     * Default value is false.
     *
     * @param enableClickThroughButton true if banner should include a click-through button, false otherwise.
     */
    public void setEnableClickThroughButton(boolean enableClickThroughButton) {
        this.enableClickThroughButton = enableClickThroughButton;
    }

    /**
     * Indicates whether the skip delay value from VAST parsing should be ignored to enforce the delay set by the publisher.
     * <p>
     * Default value is false.
     *
     * @return true if skip delay from VAST parsing will be ignored, false otherwise.
     */
    public boolean isForceSkipDelay() {
        return forceSkipDelay;
    }

    /**
     * Allows to change whether the skip delay value from VAST parsing should be ignored to enforce the delay set by the publisher.
     * <p>
     * Default value is false
     *
     * @param forceSkipDelay true if skip delay from VAST parsing will be ignored, false otherwise.
     */
    public void setForceSkipDelay(boolean forceSkipDelay) {
        this.forceSkipDelay = forceSkipDelay;
    }

    /**
     * Indicates the skip delay enforced by the publisher, in milliseconds.
     * <p>
     * Default value is -1, meaning that this option is ignored and that the VAST skip delay will be used.
     *
     * @return the skip delay, or -1 if unset.
     */
    public int getSkipDelay() {
        return skipDelay;
    }

    /**
     * Allows to change the skip delay value that the SDK will try to enforce, in milliseconds.
     * <p>
     * Default value is -1, meaning that this option is ignored and that the VAST skip delay will be used.
     *
     * @param skipDelay the skip delay, set to -1 to ignore publisher value.
     */
    public void setSkipDelay(int skipDelay) {
        this.skipDelay = skipDelay;
    }

    /**
     * Indicates whether the main content should be paused until the VAST is loaded by the SDK, therefore making the ad break start right after its parsing.
     * <p>
     * Default value is true.
     *
     * @return true if the main content should be paused until the VAST is loaded, false otherwise.
     */
    public boolean isPauseMainContentUntilVASTIsLoaded() {
        return pauseMainContentUntilVASTIsLoaded;
    }

    /**
     * Allows to change whether the main content should be paused until the VAST is loaded by the SDK, therefore making the ad break start right after its parsing.
     * <p>
     * Default value is true.
     *
     * @param pauseMainContentUntilVASTIsLoaded true if the main content should be paused until the VAST is loaded, false otherwise.
     */
    public void setPauseMainContentUntilVASTIsLoaded(boolean pauseMainContentUntilVASTIsLoaded) {
        this.pauseMainContentUntilVASTIsLoaded = pauseMainContentUntilVASTIsLoaded;
    }

    /**
     * Returns the the total timeout, in milliseconds.
     * <p>
     * Note: default value is 8000.
     *
     * @return the total timeout, in milliseconds.
     */
    public int getTotalTimeout() {
        return totalTimeout;
    }

    /**
     * Sets the total timeout
     *
     * @param totalTimeout the total timeout, in milliseconds.
     */
    public void setTotalTimeout(int totalTimeout) {
        this.totalTimeout = totalTimeout;
    }

    /**
     * Returns the the request timeout, in milliseconds.
     * <p>
     * Note: default value is 3000.
     *
     * @return the request timeout, in milliseconds.
     */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Sets the request timeout
     *
     * @param requestTimeout the request timeout, in milliseconds.
     */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     * Returns the maximum number of VAST redirects.
     * <p>
     * Default value is 5
     *
     * @return the maximum number of VAST redirects.
     */
    public int getMaximumNumberOfRedirects() {
        return maximumNumberOfRedirects;
    }

    /**
     * Sets the maximum number of VAST redirects.
     *
     * @param maximumNumberOfRedirects the maximum number of redirects.
     */
    public void setMaximumNumberOfRedirects(int maximumNumberOfRedirects) {
        this.maximumNumberOfRedirects = maximumNumberOfRedirects;
    }

    /**
     * Returns the number of ads that can be played one after the other in a single ad break, if the first VAST is empty and <ClickThrough> exists
     * <p>
     * Default value is -1.
     *
     * @return the number of ads that can be played one after the other in a single ad break, if the first VAST is empty and <ClickThrough> exists
     */
    public int getNumberOfPassbackAds() {
        return numberOfPassbackAds;
    }

    /**
     * Sets the number of ads that can be played one after the other in a single ad break, if the first VAST is empty and <ClickThrough> exists
     *
     * @param numberOfPassbackAds the maximum number of ads that can be played one after the other in a single ad break, if the first VAST is empty and <ClickThrough> exists
     */
    public void setNumberOfPassbackAds(int numberOfPassbackAds) {
        this.numberOfPassbackAds = numberOfPassbackAds;
    }

    /**
     * Indicates whether the main content should be replayed from the beginning by after an ad has played.
     * <p>
     * Default value is true.
     *
     * @return true if the main content should be replayed from the beginning, false otherwise.
     */
    public boolean isReplayAds() {
        return replayAds;
    }

    /**
     * Allows to change whether the main content should be replayed from the beginning by after an ad has played.
     * <p>
     * Default value is true.
     *
     * @param replayAds true if the main content should be replayed from the beginning, false otherwise.
     */
    public void setReplayAds(boolean replayAds) {
        this.replayAds = replayAds;
    }

    /**
     * Indicates whether Safe Screen Ad Recovery logic should be enabled on this load.
     * The default value is false.
     *
     * @return true if Safe Screen Ad Recovery logic should be enabled, false otherwise
     */
    public boolean isEnableSSAR() {
        return enableSSAR;
    }

    /**
     * Allows to change whether the Safe Screen Ad Recovery logic should be enabled.
     * The default value is false.
     *
     * @param ssar true if the Safe Screen Ad Recovery logic should be enabled, false otherwise
     */
    public void setEnableSSAR(boolean ssar) {
        this.enableSSAR = ssar;
    }

    /**
     * Indicates whether the universal ad id control policy must be enabled in this load.
     * The default value is false.
     *
     * @return true if the universal ad id control policy must be enabled, false otherwise
     */
    public boolean isEnableUniversalAdIdControlPolicy() {
        return enableUniversalAdIdControlPolicy;
    }

    /**
     * Define whether the universal ad id control policy must be enabled in this load.
     * The default value is false.
     *
     * @param enableUniversalAdIdControlPolicy true if the universal ad id control policy must be enabled, false otherwise
     */
    public void setEnableUniversalAdIdControlPolicy(boolean enableUniversalAdIdControlPolicy) {
        this.enableUniversalAdIdControlPolicy = enableUniversalAdIdControlPolicy;
    }

    /**
     * Gets whether the VPAID ads are enabled.
     * <p>
     * The default value is true.
     *
     * @return true if the VPAID ads are enabled, false otherwise.
     */
    public boolean isEnableVPAID() {
        return enableVPAID;
    }

    /**
     * Define whether the VPAID ads are enabled.
     * <p>
     * The default value is true.
     *
     * @param enableVPAID true if the VPAID ads are enabled, false otherwise.
     */
    public void setEnableVPAID(boolean enableVPAID) {
        this.enableVPAID = enableVPAID;
    }

    /**
     * Compares the specified object with this SVSAdPlayerConfigurationPublisherOptions for equality.
     * Returns true if and only if the specified object is also a SVSAdPlayerConfigurationPublisherOptions, and all of their properties are equal
     *
     * @param obj the object to be compared for equality with this SVSAdPlayerConfigurationPublisherOptions instance.
     * @return true if the specified object is a SVSAdPlayerConfigurationPublisherOptions instance with identical properties to this instance, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equalityResult = false;

        if (obj == this) {
            equalityResult = true;
        } else if (obj instanceof SVSAdPlayerConfigurationPublisherOptions) {
            SVSAdPlayerConfigurationPublisherOptions publisherOptions = (SVSAdPlayerConfigurationPublisherOptions) obj;
            // The raw enableClickThroughButton field is compared, not the TV-filtered getter, so
            // two instances can be equal while reporting differently on different devices.
            equalityResult = (
                    assetsColor == publisherOptions.assetsColor &&
                            enableAdBreakAutoplay == publisherOptions.enableAdBreakAutoplay &&
                            enableClickThroughButton == publisherOptions.enableClickThroughButton &&
                            pauseMainContentUntilVASTIsLoaded == publisherOptions.pauseMainContentUntilVASTIsLoaded &&
                            totalTimeout == publisherOptions.totalTimeout &&
                            requestTimeout == publisherOptions.requestTimeout &&
                            maximumNumberOfRedirects == publisherOptions.maximumNumberOfRedirects &&
                            numberOfPassbackAds == publisherOptions.numberOfPassbackAds &&
                            replayAds == publisherOptions.replayAds &&
                            forceSkipDelay == publisherOptions.forceSkipDelay &&
                            skipDelay == publisherOptions.skipDelay &&
                            enableSSAR == publisherOptions.enableSSAR &&
                            enableUniversalAdIdControlPolicy == publisherOptions.enableUniversalAdIdControlPolicy &&
                            enableVPAID == publisherOptions.enableVPAID);
        }

        return equalityResult;
    }

    @Override
    public int hashCode() {
        // The fields here are the same ones that equals compares, which keeps equal instances
        // hashing equally. Primitives are boxed into the array.
        return Arrays.hashCode(new Object[]{
                assetsColor,
                enableAdBreakAutoplay,
                enableClickThroughButton,
                pauseMainContentUntilVASTIsLoaded,
                totalTimeout,
                requestTimeout,
                maximumNumberOfRedirects,
                numberOfPassbackAds,
                replayAds,
                forceSkipDelay,
                skipDelay,
                enableSSAR,
                enableUniversalAdIdControlPolicy,
                enableVPAID
        });
    }

    /**
     * This is required by Parcelable to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SVSAdPlayerConfigurationPublisherOptions> CREATOR = new Parcelable.Creator<SVSAdPlayerConfigurationPublisherOptions>() {
        public SVSAdPlayerConfigurationPublisherOptions createFromParcel(Parcel source) {
            return new SVSAdPlayerConfigurationPublisherOptions(source);
        }

        public SVSAdPlayerConfigurationPublisherOptions[] newArray(int size) {
            return new SVSAdPlayerConfigurationPublisherOptions[size];
        }
    };
}
