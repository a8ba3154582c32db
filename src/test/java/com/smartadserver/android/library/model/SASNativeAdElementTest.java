package com.smartadserver.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.library.json.SASAdElementJSONParser;
import com.smartadserver.android.library.network.SASAdCallHelper;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Response;

/**
 * The native ad call of a placement, read as SASHttpAdElementProvider reads it (SASNativeAdManager, which drives it,
 * waits for SASAdView): the stand-in's native ad, its images, and its impression and click tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class SASNativeAdElementTest {

    private String clickedUrl;

    @Test
    public void nativeAdIsReadAndTracksItsImpressionAndClick() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn.clear();
        SASConfiguration.getSharedInstance().configure(context, 1);
        SASAdRequest adRequest = new SASAdRequest(SASConfiguration.getSharedInstance().getBaseUrl(), new SASAdPlacement(1, 1004, 104, ""),
                null, SASFormatType.NATIVE, false, null, false, null, null);
        String json;
        try (Response response = SCSUtil.getSharedOkHttpClient().newCall(new SASAdCallHelper(context).buildRequest(adRequest).first).execute()) {
            json = response.body().string();
        }
        SASNativeAdElement nativeAd = SASAdElementJSONParser.nativeAdFromJsonString(context, json, 10000, null);

        assertEquals("Showcase native ad", nativeAd.getTitle());
        assertEquals("Rendered by the app", nativeAd.getSubtitle());
        assertTrue(nativeAd.getBody().startsWith("A native ad"));
        assertEquals("Open", nativeAd.getCalltoAction());
        assertTrue(nativeAd.getIcon().getUrl().endsWith("/display/media/display-icon.png"));
        assertTrue(nativeAd.getCoverImage().getUrl().endsWith("/display/media/display-cover.png"));
        assertEquals(5004, nativeAd.getInsertionId());

        View view = new View(context);
        nativeAd.setOnClickListener((url, ad) -> clickedUrl = url);
        nativeAd.registerView(view);
        StandIn.awaitRequest("/display/pixel/impression", r -> r.optJSONObject("query").optString("insertionId").equals("5004"));
        view.performClick();
        StandIn.awaitRequest("/display/pixel/click", r -> r.optJSONObject("query").optString("insertionId").equals("5004"));
        assertEquals(nativeAd.getClickUrl(), clickedUrl);
    }
}
