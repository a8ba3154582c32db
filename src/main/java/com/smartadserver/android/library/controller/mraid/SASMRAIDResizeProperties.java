package com.smartadserver.android.library.controller.mraid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAIDResizeProperties Object defining the resizable view properties.
 * It is used as internal storage for the current resize properties, updated from the JSON object
 * coming from javascript for the properties supported by the sdk:
 * width
 * height
 * customClosePosition
 * offsetX
 * offsetY
 * allowOffscreen
 */

public class SASMRAIDResizeProperties {

    /**
     * The width property of the {@link SASMRAIDResizeProperties} object.
     * Indicates the width in pixels of the desired view.
     */
    public final static String WIDTH_PROPERTY = "width";
    /**
     * The height property of the {@link SASMRAIDResizeProperties} object.
     * Indicates the height in pixels of the desired view.
     */
    public final static String HEIGHT_PROPERTY = "height";
    /**
     * The customClosePosition property of the {@link SASMRAIDResizeProperties} object.
     * Indicates the position of the close event region of the resized view.
     */
    public final static String CUSTOM_CLOSE_POSITION_PROPERTY = "customClosePosition";

    /**
     * Horizontal and vertical offsets, read and written under these JSON keys.
     */
    public final static String OFFSET_X_PROPERTY = "offsetX";
    public final static String OFFSET_Y_PROPERTY = "offsetY";
    /**
     * The allowOffscreen property of the {@link SASMRAIDResizeProperties} object.
     *
     */
    public final static String ALLOW_OFFSCREEN_PROPERTY = "allowOffscreen";

    // close button positions
    public final static String NONE = "none";
    public final static String TOP_LEFT = "top-left";
    public final static String TOP_RIGHT = "top-right";
    public final static String BOTTOM_LEFT = "bottom-left";
    public final static String BOTTOM_RIGHT = "bottom-right";
    public final static String BOTTOM_CENTER = "bottom-center";
    public final static String TOP_CENTER = "top-center";
    public final static String CENTER = "center";

    /**
     * Contains the width to be used for the resized ad. Defaults to -1.
     */
    public int width = -1;
    /**
     * Contains the height to be used for the resized ad. Defaults to -1.
     */
    public int height = -1;
    /**
     * Contains the position of the custom close button for the resized ad.
     * Defaults to {@link SASMRAIDResizeProperties#TOP_RIGHT}.
     */
    public String customClosePosition = TOP_RIGHT;
    /**
     * Offset the x position of the close event region. Defaults to 0.
     */
    public int offsetX = 0;
    /**
     * Offset the y position of the close event region. Defaults to 0.
     */
    public int offsetY = 0;

    /**
     * Contains the state of the resized ad allowsOffscreen property.
     * Indicates whether it should allowOffscreen.
     * Defaults to true.
     */
    public boolean allowOffscreen = true;


    /**
     * Update properties from a JSON string representing an Android JS mraid Resize Properties object.
     *
     * @param propertiesString the JSON string representing an Android JS mraid Resize Properties object
     * @throws JSONException if {@param propertiesString} is malformed JSON.
     */

    public void updateFromJSON(String propertiesString) throws JSONException {
        // A malformed string throws before any field is assigned, so a bad update changes nothing.
        JSONObject jsonObject = new JSONObject(propertiesString);

        // Missing keys keep the current value, so width and height stay at -1 until javascript
        // supplies them.
        width = jsonObject.optInt(WIDTH_PROPERTY, width);
        height = jsonObject.optInt(HEIGHT_PROPERTY, height);
        // Any string is accepted here; unrecognised positions only resolve to 1 in
        // getCustomClosePositionAsInt.
        customClosePosition = jsonObject.optString(CUSTOM_CLOSE_POSITION_PROPERTY, customClosePosition);
        offsetX = jsonObject.optInt(OFFSET_X_PROPERTY, offsetX);
        offsetY = jsonObject.optInt(OFFSET_Y_PROPERTY, offsetY);
        allowOffscreen = jsonObject.optBoolean(ALLOW_OFFSCREEN_PROPERTY, allowOffscreen);

    }

    /**
     * Use a JSONObject to serialize into a JSON string
     */
    public String toJSONString() {
        // An empty string is returned if serialization fails.
        String jsonString = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(WIDTH_PROPERTY, width);
            jsonObject.put(HEIGHT_PROPERTY, height);
            jsonObject.put(CUSTOM_CLOSE_POSITION_PROPERTY, customClosePosition);
            jsonObject.put(OFFSET_X_PROPERTY, offsetX);
            jsonObject.put(OFFSET_Y_PROPERTY, offsetY);
            jsonObject.put(ALLOW_OFFSCREEN_PROPERTY, allowOffscreen);

            jsonString = jsonObject.toString();
        } catch (JSONException e) {

        }
        return jsonString;
    }


    /**
     * Maps the close position string to an index: top-left 0, top-right 1, bottom-left 2,
     * bottom-right 3, top-center 4, bottom-center 5, center or none 6. Any unknown or null value
     * falls back to 1, the same as the default TOP_RIGHT.
     */
    public int getCustomClosePositionAsInt() {
        // Top right and any unknown position map to 1
        return (TOP_LEFT.equals(customClosePosition)) ? 0 :
                (TOP_CENTER.equals(customClosePosition)) ? 4 :
                        (BOTTOM_LEFT.equals(customClosePosition)) ? 2 :
                                (BOTTOM_CENTER.equals(customClosePosition)) ? 5 :
                                        (BOTTOM_RIGHT.equals(customClosePosition)) ? 3 :
                                                (CENTER.equals(customClosePosition) || NONE.equals(customClosePosition)) ? 6 :
                                                        1;

    }
}
