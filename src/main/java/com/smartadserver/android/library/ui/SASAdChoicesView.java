package com.smartadserver.android.library.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.res.SASBitmapResources;
import com.smartadserver.android.library.util.logging.SASLog;

/**
 * The ad choices icon of a native ad, placed by the application in its rendering of the ad: a click on it opens the
 * ad's privacy page ({@link SASNativeAdElement#getPrivacyUrl()}). It shows only while its native ad has such a page.
 */
public class SASAdChoicesView extends ImageView {

    private SASNativeAdElement nativeAdElement;

    /**
     * Constructor used when the view is declared in an XML layout.
     */
    public SASAdChoicesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setImageBitmap(SASBitmapResources.AD_CHOICES_ICON);
        setScaleType(ScaleType.FIT_CENTER);
        setContentDescription("Ad choices");
        // Hidden until setNativeAdElement gives an ad with a privacy page.
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once, so the checks and the launch use the same ad even if the field is set
                // again in between.
                SASNativeAdElement adElement = nativeAdElement;
                if (adElement == null || adElement.getPrivacyUrl() == null) {
                    return;
                }
                try {
                    // NEW_TASK because the view's context need not be an activity.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adElement.getPrivacyUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // No application can handle the URL: the click is only logged.
                    SASLog.getSharedInstance().logWarning("No application can open the ad choices page " + adElement.getPrivacyUrl());
                }
            }
        });
    }

    @Nullable
    public SASNativeAdElement getNativeAdElement() {
        return nativeAdElement;
    }

    /**
     * Sets the native ad whose privacy page the icon opens.
     */
    public void setNativeAdElement(@Nullable SASNativeAdElement nativeAdElement) {
        this.nativeAdElement = nativeAdElement;
        // Both a null ad and an ad with no privacy URL hide the icon.
        setVisibility(nativeAdElement != null && nativeAdElement.getPrivacyUrl() != null ? VISIBLE : GONE);
    }
}
