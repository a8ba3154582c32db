package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * = SASCloseButton
 *
 * The button closing a fullscreen ad or video.
 */
public class SASCloseButton extends ImageView {

    /**
     * Instantiates a new SASCloseButton.
     *
     * @param context the context
     */
    public SASCloseButton(Context context) {
        // No image is set here; the caller gives the button its picture.
        super(context);
    }
}
