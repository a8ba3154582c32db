package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.smartadserver.android.library.mediation.SASMediationNativeAdContent;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeVideoAdElement;

/**
 * Shows the media (video, or a mediation ad's media view) of a native ad, in the application's own rendering of the ad; its
 * {@link SASBannerView.BannerListener} is told when the media is displayed and of its video events. Unless its layout
 * gives it an exact height, it takes the 16:9 height of its width.
 */
public class SASNativeAdMediaView extends SASBannerView {

    private SASNativeAdElement nativeAdElement;
    // The media view of a mediation ad's content, shown in place of the video
    private View mediationMediaView;

    public SASNativeAdMediaView(Context context) {
        super(context);
    }

    @Nullable
    public SASNativeAdElement getNativeAdElement() {
        return nativeAdElement;
    }

    /**
     * Shows the media of a native ad, in place of the one shown: the media view of a mediation ad's content when it
     * has one, else its video; an ad without media (or null) leaves the view empty.
     */
    public void setNativeAdElement(@Nullable SASNativeAdElement nativeAdElement) {
        this.nativeAdElement = nativeAdElement;
        // The previous mediation view is removed first, so a new ad never leaves two media views
        // in the layout.
        if (mediationMediaView != null) {
            removeView(mediationMediaView);
        }
        SASMediationNativeAdContent content = nativeAdElement != null ? nativeAdElement.getMediationNativeAdContent() : null;
        mediationMediaView = content != null ? content.getMediaView(getContext()) : null;
        SASNativeVideoAdElement mediaElement = nativeAdElement != null ? nativeAdElement.getMediaElement() : null;
        if (mediationMediaView != null) {
            // reset() runs before the mediation view is added, so it never acts on that view.
            reset();
            addView(mediationMediaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (mediaElement != null) {
            loadAdElement(mediaElement);
        } else {
            reset();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Integer math truncates: a width of 320 gives 180, and a width of 100 gives 56 (900 /
            // 16 = 56.25).
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
