/*
 * Displays the time left in an ad break as text chosen by break type. update subtracts elapsed
 * from total time and formats the result, and reset clears the text. Both post their work through
 * the handler from SCSUtil.getMainLooperHandler() instead of touching the view directly.
 */
package com.smartadserver.android.instreamsdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.smartadserver.android.coresdk.util.SCSTimeUtil;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.R;
import com.smartadserver.android.instreamsdk.model.adbreak.SVSAdBreakType;

public class SVSAdLabel extends TextView {
    public SVSAdLabel(Context context) {
        super(context);
        initialize(context);
    }

    public SVSAdLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SVSAdLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {

    }

    public void reset() {
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                setText("");
            }
        });
    }

    public void update(final SVSAdBreakType adBreakType, long playTime, long totalTime) {

        // For example, totalTime 30000 and playTime 12000 leave 18000. A playTime past the total,
        // such as 31000, would go negative, so it is clamped to 0.
        long timeLeft = totalTime - playTime;
        if (timeLeft <= 0)
            timeLeft = 0;

        // The anonymous Runnable below can capture only effectively final locals, and timeLeft is
        // reassigned above, so its final value is copied here.
        final long finalTimeLeft = timeLeft;

        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                // The switch has no default branch, so any other break type, such as UNKNOWN,
                // leaves the current text unchanged.
                switch (adBreakType) {
                    case PREROLL:
                        setText(getContext().getString(R.string.svs_ui_adbreak_preroll_countdown_message, SCSTimeUtil.timeRepresentationFromDuration(finalTimeLeft)));
                        break;

                    case MIDROLL:
                        setText(getContext().getString(R.string.svs_ui_adbreak_midroll_countdown_message, SCSTimeUtil.timeRepresentationFromDuration(finalTimeLeft)));
                        break;

                    case POSTROLL:
                        setText(getContext().getString(R.string.svs_ui_adbreak_postroll_countdown_message, SCSTimeUtil.timeRepresentationFromDuration(finalTimeLeft)));
                        break;
                }
            }
        });

    }
}
