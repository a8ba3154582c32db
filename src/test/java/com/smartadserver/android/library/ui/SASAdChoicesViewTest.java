/*
 * Loads a native ad through the shared SASNativeAdMediaViewTest.loadNativeAd helper and inflates
 * the showcase's native ad cell around it. The cell's SASAdChoicesView must stay GONE until it is
 * given that ad, then turn VISIBLE. A click on it must then start an activity whose data is the
 * ad's privacy URL.
 */
package com.smartadserver.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.showcase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad choices icon, as the showcase's native ad cell declares it.
 */
@RunWith(RobolectricTestRunner.class)
public class SASAdChoicesViewTest {

    @Test
    public void showsTheIconOfANativeAdAndOpensItsPrivacyPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper from the media view test loads a native ad; here it serves the ad with
        // insertion id 5004.
        SASNativeAdElement nativeAd = SASNativeAdMediaViewTest.loadNativeAd(activity, 1004);
        View cell = LayoutInflater.from(activity).inflate(R.layout.list_native_ad_cell, null);
        SASAdChoicesView adChoicesView = cell.findViewById(R.id.adChoicesView);
        assertEquals(View.GONE, adChoicesView.getVisibility());

        adChoicesView.setNativeAdElement(nativeAd);
        assertEquals(View.VISIBLE, adChoicesView.getVisibility());
        adChoicesView.performClick();
        assertEquals(nativeAd.getPrivacyUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Stripping the scheme and host leaves only the path and query, so the check holds
        // whatever host StandIn serves from.
        assertEquals("/display/privacy?insertionId=5004", nativeAd.getPrivacyUrl().replaceFirst("^https://[^/]+", ""));
    }
}
