package com.smartadserver.android.library.controller.mraid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SASMRAIDOrientationProperties Object defining the expandable view properties.
 *
 * These properties are defined by the js object below :
 * allowOrientationChange
 * forceOrientation
 */

public class SASMRAIDOrientationProperties {
	/**
	 * "landscape"
     *
     * The force orientation property of the {@link SASMRAIDOrientationProperties} object.
     * Indicates the allowed force orientation
	 */
	public final static String LANDSCAPE ="landscape";
	/**
	 * "none"
     *
     * Same as {@link SASMRAIDOrientationProperties#LANDSCAPE} and {@link SASMRAIDOrientationProperties#PORTRAIT}.
     *
	 */
    public final static String NONE ="none";
    /**
     * "portrait"
     *
     * Same as {@link SASMRAIDOrientationProperties#LANDSCAPE} and {@link SASMRAIDOrientationProperties#NONE}.
     *
     */
	public final static String PORTRAIT ="portrait";
    /**
     * Indicates if the orientation must be locked or if it's free to change
     * Default is true, making the orientation free to change.
     */
	public boolean allowOrientationChange= true;
    /**
     * The forceOrientation property of the {@link SASMRAIDOrientationProperties} object.
     * Indicates if the force orientation is
     * 1) none (default)
     * 2) portrait
     * 3) landscape
     */
	public String forceOrientation  = NONE;

    /**
     * The allowOrientationChange property of the {@link SASMRAIDOrientationProperties} object.
     * Indicates the allowOrientationChange of the desired view.
     */
    public final  static String ALLOW_ORIENTATION_CHANGE_PROPERTY = "allowOrientationChange";
    /**
     * Indicates the forceOrientation of the desired view.
     */
    public  final static String FORCE_ORIENTATION_PROPERTY = "forceOrientation";

    /**
     * Update properties from a JSON string representing an Android JS mraid Orientation Properties object.
     *
     * @param propertiesString the JSON string representing an Android JS mraid Orientation Properties object
     * @throws JSONException if {@param propertiesString} is malformed JSON.
     */
    public void updateFromJSON(String propertiesString) throws JSONException {
        // A malformed string throws before any field changes, leaving the previous orientation
        // settings in place.
        JSONObject jsonObject = new JSONObject(propertiesString);
        allowOrientationChange = jsonObject.optBoolean(ALLOW_ORIENTATION_CHANGE_PROPERTY, allowOrientationChange);
        // The value is stored as given, without checking it against NONE, PORTRAIT or LANDSCAPE;
        // any other string is kept as is.
        forceOrientation = jsonObject.optString(FORCE_ORIENTATION_PROPERTY, forceOrientation);
    }
    /**
     * Use a JSONObject to serialize into a JSON string
     */
    public String toJSONString() {
        // An empty string is returned if serialization fails, so callers must not assume valid
        // JSON.
        String jsonString = "";
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put(ALLOW_ORIENTATION_CHANGE_PROPERTY, allowOrientationChange);
            jsonObject.put(FORCE_ORIENTATION_PROPERTY, forceOrientation);


            jsonString = jsonObject.toString();
        }
        catch (JSONException e) {

        }
        return jsonString;
    }
}
