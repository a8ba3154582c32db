package com.smartadserver.android.instreamsdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.instreamsdk.R;
import com.smartadserver.android.instreamsdk.model.skipstatus.SVSSkipStatus;

/**
 * UI Skip button that is shown in the Ad view.
 * It contains the skip delay along with the skip countdown.
 */
public class SVSSkipButton extends Button {

    private static final String DEFAULT_SKIP_VALUE = "Skip";

    private Context context;
    private boolean enableSkipCountdown;

    /**
     * The skip delay in milliseconds.
     */
    private long delay = -1;

    /**
     * If the skip button should be displayed
     */
    private boolean show = false;

    public SVSSkipButton(Context context) {
        super(context);

        initialize(context);
    }

    public SVSSkipButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public SVSSkipButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;

        enableSkipCountdown = true;

        // set default values
        reset();
    }

    /**
     * Show the skip with parameters obtained from the SkipStatus object
     *
     * @param skipStatus Contains parameters for displaying the skip button
     */
    public void show(@Nullable SVSSkipStatus skipStatus) {

        // Disabled synchronously, not posted, so the very next update() call runs the countdown
        // logic instead of returning early.
        setEnabled(false);
        if (skipStatus != null) {
            this.show = skipStatus.isSkippable();
            this.delay = skipStatus.getDelay();
        } else {
            this.show = false;
            this.delay = 0L;
        }

        // View changes are posted to the main looper because callers may run on other threads; the
        // text and visibility are cleared until update() sets them.
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                setText("");
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reset the skip button.
     */
    public void reset() {
        // The show flag is cleared at once, so a show() that follows before the posted runnable
        // runs is not undone; the view changes run later on the main thread.
        show = false;
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                setText("");
                setVisibility(View.GONE);

                setEnabled(false);
            }
        });
    }

    /**
     * Update the skip button to show the correct skip text.
     *
     * @param currentTimeMillis The current playback time in milliseconds
     * @param totalTimeMillis   The playback time limit in milliseconds
     */
    public void update(long currentTimeMillis, long totalTimeMillis) {

        // Once skip is enabled, later ticks do nothing until show() or reset() disables the button
        // again.
        if (isEnabled()) {
            return;
        }

        // Remaining wait before skipping is allowed, e.g. delay 5000 at playback time 1200 gives
        // 3800. It is zero or negative once the delay has passed. With the initial delay of -1,
        // any non-negative time enables skip at once.
        long skipCountdownDuration = delay - currentTimeMillis;

        if (skipCountdownDuration <= 0L) {
            enableSkip();
            // The view id tells whether this view is currently the skip button or the countdown
            // label, so it is switched along with the state.
            setId(R.id.svs_adplayerview_skip_button);
        } else if(enableSkipCountdown){

            updateCountdownText(skipCountdownDuration);
            setId(R.id.svs_adplayerview_skip_countdown_label);
        } else {

            SCSUtil.getMainLooperHandler().post(new Runnable() {
                @Override
                public void run() {
                    setText("");
                }
            });
        }
    }

    /**
     * Enable the skip.
     */
    private void enableSkip() {
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {

                // update() may post several enableSkip runnables before the first one runs,
                // because setEnabled(true) only happens inside the runnable. This check makes the
                // later ones no-ops.
                if (isEnabled()) {
                    return;
                }

                String skipString = context.getString(R.string.svs_ui_skip_button);
                // An empty localized string falls back to the built-in label so the button never
                // shows blank text.
                if (skipString.isEmpty()) {
                    skipString = DEFAULT_SKIP_VALUE;
                }
                setText(skipString);

                // if the skip should be shown
                if (show) {
                    setVisibility(View.VISIBLE);
                }

                setEnabled(true);
            }
        });
    }

    /**
     * Update text according to countdown duration
     */
    private void updateCountdownText(final long skipCountdownDuration) {
        SCSUtil.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {

                // Seconds shown are the whole seconds plus one, e.g. 3800 ms gives "4" and 999 ms
                // gives "1", so the label never reads 0 while skip is still locked.
                String remainingSkippingTime = String.valueOf(skipCountdownDuration / 1000 + 1);
                String skipMessage = context.getString(R.string.svs_ui_skip_countdown_message, remainingSkippingTime);

                setText(skipMessage);
                if (show) {
                    setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Exposes the flag read by update(); it does not change a countdown already posted to the main
     * thread.
     */
    public boolean isEnableSkipCountdown() {
        return enableSkipCountdown;
    }

    /**
     * if set, the skip countdown message will be displayed until the skip delay has been reached.
     * Default is true.
     * @param enableSkipCountdown whether the skip countdown message is displayed
     */
    public void setEnableSkipCountdown(boolean enableSkipCountdown) {
        this.enableSkipCountdown = enableSkipCountdown;
    }
}
