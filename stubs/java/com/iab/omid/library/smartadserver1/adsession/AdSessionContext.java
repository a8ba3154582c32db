// Stand-in for the Open Measurement SDK partner build, which no registry serves: only the members that
// SCSOpenMeasurementManagerImpl calls. It measures nothing; its sessions record the calls they get.
package com.iab.omid.library.smartadserver1.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {

    private AdSessionContext() {
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and web view are required");
        }
        return new AdSessionContext();
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources,
                                                                String contentUrl, String customReferenceData) {
        if (partner == null || verificationScriptResources == null) {
            throw new IllegalArgumentException("Partner and verification resources are required");
        }
        return new AdSessionContext();
    }
}
