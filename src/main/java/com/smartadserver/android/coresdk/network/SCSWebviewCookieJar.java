/*
 * Bridges OkHttp cookie handling to the WebView CookieManager, so cookies from HTTP responses are
 * written into the WebView store and cookies for requests are read back from it. The CookieManager
 * is fetched lazily and cached; while it is null, saving does nothing and loading returns an empty
 * list.
 */
package com.smartadserver.android.coresdk.network;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * An OkHttp client cookie jar bridged with the Android default WebView cookie manager.
 * It may be used as a regular CookieJar too.
 */
public class SCSWebviewCookieJar implements CookieJar {



    /**
     * Created at class load, so the constructor's first CookieManager lookup runs then rather than
     * on first use.
     */
    private static SCSWebviewCookieJar singleInstance = new SCSWebviewCookieJar();

    private CookieManager webviewCookieManager = null;

    private SCSWebviewCookieJar() {
        getCookieManager();
    }

    public static SCSWebviewCookieJar getSingleInstance() {
        return singleInstance;
    }

    private CookieManager getCookieManager() {
        if (webviewCookieManager == null) {
            try {
                // Any Throwable leaves the field null, and every later call retries the lookup.
                webviewCookieManager = CookieManager.getInstance();
            } catch (Throwable e) {
            }
        }
        return webviewCookieManager;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = getCookieManager();
        if (cookieManager != null) {
            for (Cookie cookie : cookies) {
                // Cookies are stored against the full request URL, so the WebView applies their
                // scheme and path scoping.
                cookieManager.setCookie(url.toString(), cookie.toString());
            }
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        CookieManager cookieManager = getCookieManager();
        String cookiesString = cookieManager != null ? cookieManager.getCookie(url.toString()) : null;
        if ((cookiesString != null) && !cookiesString.isEmpty()) {
            // getCookie joins name=value pairs with semicolons; each piece is parsed on its own
            // against the request URL, and pieces that Cookie.parse rejects with null are skipped.
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
            for (String header : cookieHeaders) {
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
            return cookies;
        } else {
            return Collections.emptyList();
        }
    }
}
