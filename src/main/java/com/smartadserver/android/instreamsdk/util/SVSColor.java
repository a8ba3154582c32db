package com.smartadserver.android.instreamsdk.util;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Colour helpers.
 */
public class SVSColor {

    /**
     * @param context  the context whose resources (and theme) resolve the colour
     * @param colorRes the colour resource id
     * @return the colour as an ARGB int
     */
    public static int getColor(Context context, @ColorRes int colorRes) {
        // This throws Resources.NotFoundException for an id that is not a colour resource.
        return ContextCompat.getColor(context, colorRes);
    }
}
