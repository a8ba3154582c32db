package com.smartadserver.android.library.controller.mraid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SASMRAIDExpandProperties Object defining the properties associated with
 * expanded ad units.
 * It is used as internal storage for the current expand properties, updated from the JSON object
 * coming from javascript for the properties supported by the sdk:
 * width
 * height
 * useCustomClose
 */

public class SASMRAIDExpandProperties {

    /**
     * The width property of the {@link SASMRAIDExpandProperties} object.
     * Indicates the width in pixels of the desired view.
     */
    public final static String WIDTH_PROPERTY = "width";
    /**
     * The height property of the {@link SASMRAIDExpandProperties} object.
     * Indicates the height in pixels of the desired view.
     */
    public final static String HEIGHT_PROPERTY = "height";
    /**
     * The useCustomClose property of the {@link SASMRAIDExpandProperties} object.
     * This parameter specifies whether or not the SDK should provide the close indicator.
     * A value of true means that the container should not present any close event indicator,
     * and that it is the creative’s responsibility to provide one through its own HTML content. A value of false means that the SDK
     * should provide a close event indicator.
     */
    public final static String USE_CUSTOM_CLOSE_PROPERTY = "useCustomClose";
    /**
     * The isModal property of the {@link SASMRAIDExpandProperties} object.
     * <p>
     * This flag indicates, to the ad, whether it is rendering in a modal
     * container or an embedded, non-modal container.
     * <p>
     * Unmodifiable.
     */
    public final static String IS_MODAL_PROPERTY = "isModal";
    /**
     * Contains the width to be used for the expanded ad.
     * <p>
     * Defaults to 0.
     */
    public int width = 0;
    /**
     * Contains the height to be used for the expanded ad.
     * <p>
     * Defaults to 0.
     */
    public int height = 0;
    /**
     * Tells whether a custom close button is used for the expanded ad.
     * <p>
     * Defaults to false.
     */
    public boolean useCustomClose = false;
    /**
     * Always true.
     */
    public boolean isModal = true;


    /**
     * Update properties from a JSON string representing an Android JS mraid Expand Properties object
     *
     * @param propertiesString the JSON string representing an Android JS mraid Expand Properties object
     * @throws JSONException if {@param propertiesString} is malformed JSON.
     */

    public void updateFromJSON(String propertiesString) throws JSONException {
        // A null or malformed string throws JSONException before any field is touched, so the
        // object is never left half updated.
        JSONObject jsonObject = new JSONObject(propertiesString);

        // Keys missing from the JSON keep their current value, so partial updates from javascript
        // leave earlier settings intact.
        width = jsonObject.optInt(WIDTH_PROPERTY, width);
        height = jsonObject.optInt(HEIGHT_PROPERTY, height);
        useCustomClose = jsonObject.optBoolean(USE_CUSTOM_CLOSE_PROPERTY, useCustomClose);
        // isModal is not modifiable, it always stays true
        isModal = true;
    }

    /**
     * Use a JSONObject to serialize into a JSON string
     */
    public String toJSONString() {
        // If serialization fails, the empty string is returned rather than an exception; callers
        // must handle an empty result.
        String jsonString = "";
        JSONObject jsonObject = new JSONObject();
        try {
            // The key names written here match those read in updateFromJSON, so the output can be
            // fed back in unchanged.
            jsonObject.put(WIDTH_PROPERTY, width);
            jsonObject.put(HEIGHT_PROPERTY, height);
            jsonObject.put(USE_CUSTOM_CLOSE_PROPERTY, useCustomClose);
            jsonObject.put(IS_MODAL_PROPERTY, isModal);

            jsonString = jsonObject.toString();
        } catch (JSONException e) {

        }
        return jsonString;
    }
}
