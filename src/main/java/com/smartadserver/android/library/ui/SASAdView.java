package com.smartadserver.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.smartadserver.android.library.model.SASAdElement;

/**
 * Base view of the banner and interstitial ads.
 */
public class SASAdView extends FrameLayout {

    /**
     * Handler notified of the result of an ad call.
     */
    public interface AdResponseHandler {
        /**
         * Called when the ad call returned an ad.
         *
         * @param adElement the ad
         */
        void adLoadingCompleted(@NonNull SASAdElement adElement);

        /**
         * Called when the ad call failed or returned no ad.
         *
         * @param exception the cause
         */
        void adLoadingFailed(@NonNull Exception exception);
    }

    public SASAdView(Context context) {
        super(context);
    }

    public SASAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
