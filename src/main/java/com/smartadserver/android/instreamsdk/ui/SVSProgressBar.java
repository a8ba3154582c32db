/*
 * Spinner that each constructor tints with the svs_ui_controls_tint color resource.
 */
package com.smartadserver.android.instreamsdk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.smartadserver.android.instreamsdk.R;
import com.smartadserver.android.instreamsdk.util.SVSColor;

public class SVSProgressBar extends ProgressBar {
    private static final int PROGRESS_BAR_COLOR_TINT_ID = R.color.svs_ui_controls_tint;

    public SVSProgressBar(Context context) {
        super(context);
        initialize(context);
    }

    public SVSProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SVSProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // Below API level 21 the default drawable colors stay. SRC_IN keeps the drawable's shape
        // and alpha but replaces its color with the tint.
        if (Build.VERSION.SDK_INT >= 21) {
            getIndeterminateDrawable().setColorFilter(SVSColor.getColor(context, PROGRESS_BAR_COLOR_TINT_ID), PorterDuff.Mode.SRC_IN);
        }
    }
}
