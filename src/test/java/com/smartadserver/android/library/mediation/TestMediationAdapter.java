package com.smartadserver.android.library.mediation;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A mediation adapter as an app that embeds the library writes one, named by the stand-in's mediation ads: it answers
 * each request by its server parameters ("ad": an ad, "noad": no ad, else a failure) and keeps the listener of the ad
 * it loaded, so that a test plays the mediated ad's events.
 */
public class TestMediationAdapter implements SASMediationBannerAdapter, SASMediationInterstitialAdapter,
        SASMediationRewardedVideoAdapter, SASMediationNativeAdAdapter {

    /** The requests ("format serverParameters") and shows made, in order. */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The listener and local parameters of the last request answered with an ad, and its banner view. */
    static volatile SASMediationAdapterListener listener;
    static volatile Map<String, Object> localParameters;
    static volatile View bannerView;

    /**
     * Records the request, then answers it. Only "ad" has an ad. "noad" fails with "no fill" and
     * true, and any other value, null included, fails with "network error" and false.
     */
    private static boolean hasAd(String format, String serverParameters, Map<String, Object> parameters, SASMediationAdapterListener adListener) {
        calls.add(format + " " + serverParameters);
        if (!"ad".equals(serverParameters)) {
            adListener.adRequestFailed("noad".equals(serverParameters) ? "no fill" : "network error", "noad".equals(serverParameters));
            return false;
        }
        // These are kept only for a request answered with an ad, so a later failing candidate does
        // not replace them.
        listener = adListener;
        localParameters = parameters;
        return true;
    }

    @Override
    public void requestBannerAd(Context context, String serverParameters, Map<String, Object> localParameters, SASMediationBannerAdapterListener listener) {
        if (hasAd("banner", serverParameters, localParameters, listener)) {
            TextView view = new TextView(context);
            view.setText("Mediated banner");
            bannerView = view;
            // getOptimalHeight scales this 320×50 size, which gives 100 at a width of 640.
            listener.onBannerLoaded(view, 320, 50);
        }
    }

    @Override
    public void requestInterstitialAd(Context context, String serverParameters, Map<String, Object> localParameters, SASMediationInterstitialAdapterListener listener) {
        if (hasAd("interstitial", serverParameters, localParameters, listener)) {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void showInterstitial() {
        // Reports the show through the listener of the last request answered with an ad.
        calls.add("show interstitial");
        ((SASMediationInterstitialAdapterListener) listener).onInterstitialShown();
    }

    @Override
    public void requestRewardedVideoAd(Context context, String serverParameters, Map<String, Object> localParameters, SASMediationRewardedVideoAdapterListener listener) {
        if (hasAd("rewarded", serverParameters, localParameters, listener)) {
            listener.onRewardedVideoLoaded();
        }
    }

    @Override
    public void showRewardedVideoAd() {
        calls.add("show rewarded");
        ((SASMediationRewardedVideoAdapterListener) listener).onRewardedVideoShown();
    }

    @Override
    public void requestNativeAd(Context context, String serverParameters, Map<String, Object> localParameters, SASMediationNativeAdAdapterListener listener) {
        if (hasAd("native", serverParameters, localParameters, listener)) {
            // a native ad content with a title and a call to action, whose registered clickable views are its clicks
            listener.onNativeAdLoaded((SASMediationNativeAdContent) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{SASMediationNativeAdContent.class}, (proxy, method, args) -> {
                        // The proxy answers by method name, and any method not named here returns
                        // null.
                        switch (method.getName()) {
                            case "getTitle":
                                return "Mediated native ad";
                            case "getCallToAction":
                                return "Install";
                            case "registerView":
                                // The second argument holds the views to register. A click on each
                                // is relayed to the native ad listener.
                                for (View view : (View[]) args[1]) {
                                    view.setOnClickListener(v -> listener.onAdClicked());
                                }
                                return null;
                            case "unregisterView":
                                calls.add("unregister native");
                                return null;
                            default:
                                return null;
                        }
                    }));
        }
    }

    @Override
    public void onDestroy() {
    }
}
