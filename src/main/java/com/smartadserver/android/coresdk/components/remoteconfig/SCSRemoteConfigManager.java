package com.smartadserver.android.coresdk.components.remoteconfig;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSUrlUtil;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.cachemanager.SCSPropertyCacheManager;
import com.smartadserver.android.coresdk.util.cachemanager.SCSPropertyCacheManagerImpl;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the remote configuration of an SDK and hands it to its listener. A fetched configuration is kept in the
 * cache for its time to live (the "TTL" key, in seconds, at most {@link SCSConstants.RemoteConfig#MAX_TTL}), and
 * given again from the cache while it is valid, unless a fetch is forced.
 */
public class SCSRemoteConfigManager {

    /**
     * A remote configuration that can not be used: not JSON, or without its "smart" part.
     */
    public static class InvalidRemoteConfigException extends Exception {
        /**
         * Only this class builds these exceptions, so listeners receive them but never create
         * them.
         */
        InvalidRemoteConfigException(String message) {
            super(message);
        }
    }

    private static final String TAG = SCSRemoteConfigManager.class.getSimpleName();

    // cache keys: one entry for each SDK, holding the configuration URL, the fetch date and the configuration
    private static final String CACHE_KEY_PREFIX = "SCSRemoteConfig_";
    private static final String CACHE_KEY_URL = "url";
    private static final String CACHE_KEY_DATE = "date";
    private static final String CACHE_KEY_CONFIG = "config";

    @NonNull
    private final SCSRemoteConfigManagerListener listener;

    @NonNull
    private final String url;

    @Nullable
    private final SCSPropertyCacheManager cacheManager;

    @NonNull
    private final String cacheKey;

    /**
     * Creates a manager that keeps no cache.
     *
     * @param listener              the listener of the fetches
     * @param url                   the URL of the configuration
     * @param queryStringParameters parameters to add to the URL
     */
    @Deprecated
    public SCSRemoteConfigManager(@NonNull SCSRemoteConfigManagerListener listener, @NonNull String url, @Nullable HashMap<String, String> queryStringParameters) {
        this(null, listener, url, queryStringParameters, 0);
    }

    /**
     * @param context               a context of the app, for the cache (no cache if null)
     * @param listener              the listener of the fetches
     * @param url                   the URL of the configuration
     * @param queryStringParameters (optional) parameters to add to the URL
     * @param sdkVersionId          the version id of the SDK, which names its cache entry
     */
    public SCSRemoteConfigManager(@Nullable Context context, @NonNull SCSRemoteConfigManagerListener listener, @NonNull String url,
                                  @Nullable Map<String, String> queryStringParameters, int sdkVersionId) {
        this.listener = listener;
        if (queryStringParameters != null && !queryStringParameters.isEmpty()) {
            // The query string is joined with "&" when the URL already has a "?", else with "?".
            // The cache check compares this full URL, so changing a parameter makes the cached
            // entry stale.
            url += (url.contains("?") ? "&" : "?") + SCSUrlUtil.getQueryStringFromParametersMap(queryStringParameters);
        }
        this.url = url;
        // Only the application context is kept, so the manager never holds on to the context it
        // was given. The deprecated constructor passes null, so nothing is read from or written to
        // the cache.
        this.cacheManager = context != null ? new SCSPropertyCacheManagerImpl(context.getApplicationContext()) : null;
        // Each SDK version id gets its own entry: for example, id 3 uses the key
        // "SCSRemoteConfig_3".
        this.cacheKey = CACHE_KEY_PREFIX + sdkVersionId;
    }

    /**
     * Gives the configuration to the listener: the cached one if still valid and the fetch is not forced, else a new
     * one fetched from the server (asynchronously).
     *
     * @param force true to fetch from the server whatever the cache
     */
    public void fetchRemoteConfiguration(boolean force) {
        // A forced fetch skips the cache read but still replaces the cached entry when it
        // succeeds.
        if (!force) {
            JSONObject cachedConfig = getValidCachedConfig();
            if (cachedConfig != null) {
                SCSLog.getSharedInstance().logDebug(TAG, "remote configuration read from the cache");
                // A cached configuration reaches the listener on the caller's thread, before this
                // method returns. A fetched one reaches it later, on the HTTP client's thread.
                notifyConfiguration(cachedConfig);
                return;
            }
        }

        Request request;
        try {
            // OkHttp throws IllegalArgumentException for a URL it can not parse. That is reported
            // to the listener at once, and no call is made.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onConfigurationFetchFailed(new InvalidRemoteConfigException("Invalid remote configuration URL: " + url));
            return;
        }
        SCSUtil.getSharedOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onConfigurationFetchFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the body on every return below, including the early
                // ones.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        listener.onConfigurationFetchFailed(new IOException("Remote configuration request failed with HTTP status " + response.code()));
                        return;
                    }
                    JSONObject config;
                    try {
                        // Reading the body may throw IOException, which is reported by the outer
                        // catch.
                        config = new JSONObject(body.string());
                    } catch (JSONException e) {
                        listener.onConfigurationFetchFailed(new InvalidRemoteConfigException("Remote configuration is not JSON: " + e.getMessage()));
                        return;
                    }
                    // "smart" must be a JSON object; any other value makes the whole configuration
                    // unusable, and it is not cached.
                    if (config.optJSONObject(SCSConstants.RemoteConfig.KEY_SMART) == null) {
                        listener.onConfigurationFetchFailed(new InvalidRemoteConfigException("Remote configuration has no '" + SCSConstants.RemoteConfig.KEY_SMART + "' object"));
                        return;
                    }
                    // Only configurations that passed the checks above are stored, and they are
                    // stored before the listener sees them.
                    storeConfig(config);
                    notifyConfiguration(config);
                } catch (IOException e) {
                    listener.onConfigurationFetchFailed(e);
                }
            }
        });
    }

    /**
     * Splits the configuration in its "smart" part and the SDK-specific rest, and gives them to the listener.
     */
    private void notifyConfiguration(@NonNull JSONObject config) {
        Map<String, Object> specificConfig = toMap(config);
        // What remains after removing "smart" is the SDK-specific part. The cast holds because
        // both paths pass a configuration whose "smart" value is an object, which toMap turns into
        // a Map.
        Object smartConfig = specificConfig.remove(SCSConstants.RemoteConfig.KEY_SMART);
        listener.onConfigurationFetched((Map<String, Object>) smartConfig, specificConfig);
    }

    private void storeConfig(@NonNull JSONObject config) {
        if (cacheManager != null) {
            try {
                JSONObject entry = new JSONObject()
                        .put(CACHE_KEY_URL, url)
                        .put(CACHE_KEY_DATE, System.currentTimeMillis())
                        .put(CACHE_KEY_CONFIG, config);
                // This replaces any earlier entry for this SDK version. A JSONException here only
                // means nothing is cached.
                cacheManager.setString(cacheKey, entry.toString());
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * @return the cached configuration if it was fetched from the same URL within its time to live, else null
     */
    @Nullable
    private JSONObject getValidCachedConfig() {
        String cached = cacheManager != null ? cacheManager.getString(cacheKey, null) : null;
        if (cached != null) {
            try {
                // A malformed entry, or one missing a key, is treated as no cache at all.
                JSONObject entry = new JSONObject(cached);
                JSONObject config = entry.getJSONObject(CACHE_KEY_CONFIG);
                // With no TTL, the default of Long.MAX_VALUE / 1000 keeps the multiplication by
                // 1000 from overflowing, so MAX_TTL applies. A TTL of 600 gives 600000 ms, unless
                // MAX_TTL is lower.
                long timeToLive = Math.min(config.optLong(SCSConstants.RemoteConfig.KEY_TTL, Long.MAX_VALUE / 1000) * 1000,
                        SCSConstants.RemoteConfig.MAX_TTL);
                long age = System.currentTimeMillis() - entry.getLong(CACHE_KEY_DATE);
                // A negative age, meaning the entry is dated after the current clock, is rejected.
                // So is an entry fetched from another URL.
                if (url.equals(entry.getString(CACHE_KEY_URL)) && age >= 0 && age < timeToLive) {
                    return config;
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /**
     * @return the JSON object as a map, its objects as maps and its arrays as lists
     */
    @NonNull
    private static Map<String, Object> toMap(@NonNull JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Nested objects and arrays are converted as well, so the listener never receives
            // org.json types.
            map.put(key, toJavaValue(jsonObject.opt(key)));
        }
        return map;
    }

    private static Object toJavaValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(toJavaValue(jsonArray.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null. Strings, numbers and booleans are returned as they are.
        return value == JSONObject.NULL ? null : value;
    }
}
