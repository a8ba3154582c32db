package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteLogUtils;
import com.smartadserver.android.coresdk.components.remotelogger.SCSVastErrorRemoteLogger;
import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.util.SCSRandomUtil;
import com.smartadserver.android.coresdk.util.SCSUrlUtil;
import com.smartadserver.android.coresdk.util.SCSUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds the ads of a VAST response and hands them out one at a time: first the ads of the ad pod (the ads that have
 * a sequence number, in sequence order), then on request the passback ads (the other ads). In a response without a
 * pod, the first ad plays the part of the pod and the others are its passbacks. Wrapper ads are resolved when handed
 * out: each wrapped VAST document is fetched, up to the maximum resolution depth, and the inline ad found at the end
 * of the chain gets what its wrappers track.
 */
public class SCSVastManager {

    /** Default maximum number of wrapped VAST documents fetched to resolve an ad */
    private static final int DEFAULT_MAX_RESOLUTION_DEPTH = 5;

    /**
     * Listener of the resolution of wrappers. Its methods are called on the thread that asked for the ad.
     */
    public interface WrapperResolutionListener {

        /**
         * Called before the VAST document of a wrapper is fetched.
         *
         * @param wrapperTagUrl   the URL of the wrapped VAST document, macros replaced
         * @param wrapperPosition the position of the wrapper in the chain, 0 for the wrapper of the initial response
         * @param wrapperVastAd   the wrapper
         */
        void onWrapperResolutionStarted(String wrapperTagUrl, int wrapperPosition, SCSVastAd wrapperVastAd);

        /**
         * Called when the VAST document of a wrapper has no ad.
         */
        void onWrapperContainsNoAd(String wrapperTagUrl, int wrapperPosition, SCSVastAd wrapperVastAd);

        /**
         * Called when a wrapper cannot be resolved: maximum depth reached, network or HTTP error, timeout or malformed
         * VAST document.
         */
        void onWrapperResolutionFailed(String wrapperTagUrl, int wrapperPosition, SCSVastAd wrapperVastAd);
    }

    /**
     * Source of the macros replaced in the URLs of wrapped VAST documents, asked for each URL.
     */
    public interface VastMacroFactory {

        /**
         * @return the macros, name (without brackets) to URL-encoded value
         */
        @NonNull
        Map<String, String> getVastMacros();
    }

    /**
     * Builder of {@link SCSVastManager}.
     */
    public static class Builder {

        @NonNull
        private final String vastXml;
        /**
         * Off by default: root wrappers without impression URLs are kept.
         */
        private boolean rejectRootWrapperAdsWithoutImpressionPixels = false;
        @Nullable
        private SCSVastErrorRemoteLogger vastErrorRemoteLogger;
        @Nullable
        private VastMacroFactory vastMacroFactory;
        /**
         * A wrapper at position p fails when p >= this value. With 5, the wrappers at positions 0
         * to 4 are fetched and a sixth fails with LIMIT_REACHED. With 0 or less, any wrapper fails
         * without a fetch.
         */
        private int maxResolutionDepth = DEFAULT_MAX_RESOLUTION_DEPTH;

        /**
         * @param vastXml the VAST response
         */
        public Builder(@NonNull String vastXml) {
            this.vastXml = vastXml;
        }

        /**
         * @param reject true to drop the wrappers of the VAST response that have no impression URL (false by default)
         */
        @NonNull
        public Builder rejectRootWrapperAdsWithoutImpressionPixels(boolean reject) {
            this.rejectRootWrapperAdsWithoutImpressionPixels = reject;
            return this;
        }

        /**
         * @param vastErrorRemoteLogger the remote logger of VAST errors, or null
         */
        @NonNull
        public Builder vastErrorRemoteLogger(@Nullable SCSVastErrorRemoteLogger vastErrorRemoteLogger) {
            this.vastErrorRemoteLogger = vastErrorRemoteLogger;
            return this;
        }

        /**
         * @param vastMacroFactory the source of the macros of wrapped VAST URLs, or null for none
         */
        @NonNull
        public Builder vastMacroFactory(@Nullable VastMacroFactory vastMacroFactory) {
            this.vastMacroFactory = vastMacroFactory;
            return this;
        }

        /**
         * @param maxResolutionDepth the maximum number of wrapped VAST documents fetched to resolve an ad
         */
        @NonNull
        public Builder maxResolutionDepth(int maxResolutionDepth) {
            this.maxResolutionDepth = maxResolutionDepth;
            return this;
        }

        /**
         * @return a manager of the ads of the VAST response
         * @throws SCSVastParsingException if the VAST response is malformed
         */
        @NonNull
        public SCSVastManager build() throws SCSVastParsingException {
            return new SCSVastManager(this);
        }
    }

    /**
     * Generates the VAST macros that the library can fill: [CACHEBUSTING], [TIMESTAMP], [APPBUNDLE], [OMIDPARTNER]
     * and [APIFRAMEWORKS]. Values are URL-encoded.
     *
     * @param packageName   the application package name, or null if unknown
     * @param partnerName   the Open Measurement partner name
     * @param sdkVersion    the library version
     * @param iabFrameworks the supported API frameworks, comma separated, or null
     * @return a new mutable map of macros, name (without brackets) to value
     */
    @NonNull
    public static Map<String, String> generateDefaultVastMacrosMap(@Nullable String packageName, @NonNull String partnerName,
                                                                   @NonNull String sdkVersion, @Nullable String iabFrameworks) {
        Map<String, String> macros = new HashMap<>();
        // A new value per call, so each map busts caches on its own.
        macros.put("CACHEBUSTING", String.valueOf(SCSRandomUtil.randomVastCacheBustingInt()));
        // XXX writes the offset as +02:00, or Z in UTC. Locale.US keeps ASCII digits whatever the
        // device locale. The formatter is built per call, so no instance is shared across threads.
        macros.put("TIMESTAMP", SCSUrlUtil.urlEncode(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date())));
        macros.put("OMIDPARTNER", SCSUrlUtil.urlEncode(partnerName + "/" + sdkVersion));
        // APPBUNDLE and APIFRAMEWORKS are only in the map when a value is given.
        if (packageName != null) {
            macros.put("APPBUNDLE", SCSUrlUtil.urlEncode(packageName));
        }
        if (iabFrameworks != null) {
            macros.put("APIFRAMEWORKS", SCSUrlUtil.urlEncode(iabFrameworks));
        }
        return macros;
    }

    @NonNull
    private final String vastXml;
    @NonNull
    private final ArrayDeque<SCSVastAd> adPod = new ArrayDeque<>();
    @NonNull
    private final ArrayDeque<SCSVastAd> passbackAds = new ArrayDeque<>();
    @Nullable
    private final SCSVastErrorRemoteLogger vastErrorRemoteLogger;
    @Nullable
    private final VastMacroFactory vastMacroFactory;
    private final int maxResolutionDepth;
    @Nullable
    private WrapperResolutionListener wrapperResolutionListener;

    private SCSVastManager(@NonNull Builder builder) throws SCSVastParsingException {
        vastXml = builder.vastXml;
        vastErrorRemoteLogger = builder.vastErrorRemoteLogger;
        vastMacroFactory = builder.vastMacroFactory;
        maxResolutionDepth = builder.maxResolutionDepth;

        List<SCSVastAd> podAds = new ArrayList<>();
        for (SCSVastAd ad : SCSVastParser.parseAds(vastXml)) {
            // Only ads of the root response are checked: wrappers reached during resolution are
            // never rejected. A rejected ad's own error URLs get code 101, and it goes in neither
            // queue.
            if (builder.rejectRootWrapperAdsWithoutImpressionPixels && !(ad instanceof SCSVastAdInline) && ad.impressionUrls.isEmpty()) {
                reportError(SCSVastConstants.VastError.VAST_VALIDATION_ERROR_MISSING_IMPRESSION, "Wrapper without impression rejected", ad.errorUrls);
            } else if (ad.sequence >= 0) {
                podAds.add(ad);
            } else {
                passbackAds.add(ad);
            }
        }
        // the sort is stable: ads with the same sequence keep their document order
        Collections.sort(podAds, (ad1, ad2) -> Integer.compare(ad1.sequence, ad2.sequence));
        adPod.addAll(podAds);
        // With no sequenced ad, the first ad in document order becomes a pod of one, and the
        // remaining ads stay passbacks.
        if (adPod.isEmpty() && !passbackAds.isEmpty()) {
            adPod.add(passbackAds.poll());
        }
    }

    /**
     * @param listener the listener of wrapper resolutions, or null
     */
    public void setWrapperResolutionListener(@Nullable WrapperResolutionListener listener) {
        this.wrapperResolutionListener = listener;
    }

    /**
     * @return the VAST response this manager was built from
     */
    @NonNull
    public String getVastXML() {
        return vastXml;
    }

    /**
     * Hands out the next ad of the ad pod, its wrappers resolved. An ad that cannot be resolved is skipped: the next
     * call goes on with the following ad.
     *
     * @param timeout the time allowed to resolve the ad, in milliseconds
     * @return the next ad of the pod, or null if there is none left
     * @throws SCSVastTimeoutException if the ad could not be resolved in time
     * @throws SCSVastParsingException if the ad could not be resolved
     */
    @Nullable
    public synchronized SCSVastAdInline getNextAdInAdPod(long timeout) throws SCSVastTimeoutException, SCSVastParsingException {
        // The ad is removed before resolution, so an ad that fails or times out is dropped, and
        // the next call moves on.
        SCSVastAd ad = adPod.poll();
        // A timeout of 0 or less still returns an inline ad, but any wrapper then times out before
        // fetching. A very large timeout such as Long.MAX_VALUE overflows into a past deadline.
        return ad != null ? resolve(ad, System.currentTimeMillis() + timeout) : null;
    }

    /**
     * Hands out the next passback ad that can be resolved, skipping those that cannot.
     *
     * @param timeout the time allowed to resolve the passback, in milliseconds
     * @return the next passback ad, or null if there is none left
     * @throws SCSVastTimeoutException if no passback ad could be resolved in time
     */
    @Nullable
    public synchronized SCSVastAdInline getNextPassbackAd(long timeout) throws SCSVastTimeoutException {
        // One deadline covers every passback tried, not each one.
        long deadline = System.currentTimeMillis() + timeout;
        SCSVastAd ad;
        while ((ad = passbackAds.poll()) != null) {
            try {
                // Only parsing failures move on to the next passback. A timeout propagates, and
                // the passback that timed out is already removed.
                return resolve(ad, deadline);
            } catch (SCSVastParsingException e) {
                // this passback cannot be resolved: try the next one
            }
        }
        return null;
    }

    /**
     * Follows the wrappers from the ad to an inline ad and merges them into it. On failure, the error URLs of the
     * wrappers are called with the VAST error code.
     */
    @NonNull
    private SCSVastAdInline resolve(@NonNull SCSVastAd ad, long deadline) throws SCSVastTimeoutException, SCSVastParsingException {
        List<SCSVastAd> wrappers = new ArrayList<>();
        while (!(ad instanceof SCSVastAdInline)) {
            // Position 0 is the ad handed in. Each fetched wrapper takes the next index.
            int position = wrappers.size();
            wrappers.add(ad);
            String url = ad.wrappedVastUrl;
            // Macros are asked for per URL, so values built on each call are fresh for each fetch.
            if (url != null && vastMacroFactory != null) {
                url = SCSUrlUtil.replaceMacroInUrl(url, vastMacroFactory.getVastMacros());
            }

            // The wrapper was added to the list first, so wrapperFailure can read it at this
            // position and its own error URLs are included. A null URL still reaches the listener
            // as null.
            if (url == null || position >= maxResolutionDepth) {
                throw wrapperFailure(url == null ? SCSVastConstants.VastError.VAST_WRAPPER_ERROR_GENERAL : SCSVastConstants.VastError.VAST_WRAPPER_ERROR_LIMIT_REACHED,
                        url == null ? "Wrapper without VAST URL" : "Maximum wrapper depth " + maxResolutionDepth + " reached", url, position, wrappers);
            }

            // Not called when the checks above fail: the listener then gets only
            // onWrapperResolutionFailed.
            if (wrapperResolutionListener != null) {
                wrapperResolutionListener.onWrapperResolutionStarted(url, position, ad);
            }

            List<SCSVastAd> wrappedAds;
            try {
                // InterruptedIOException extends IOException, so its catch must come first.
                // OkHttp's call timeout and socket timeouts both arrive as that exception.
                // IllegalArgumentException covers a URL that OkHttp cannot parse.
                wrappedAds = SCSVastParser.parseAds(fetch(url, deadline));
            } catch (InterruptedIOException e) {
                // The error pixels get 301, but the caller receives a timeout exception instead of
                // the parsing exception that wrapperFailure returns.
                wrapperFailure(SCSVastConstants.VastError.VAST_WRAPPER_ERROR_TIMEOUT, "Timeout fetching " + url, url, position, wrappers);
                throw new SCSVastTimeoutException("Timeout fetching wrapped VAST document " + url);
            } catch (IOException | IllegalArgumentException e) {
                throw wrapperFailure(SCSVastConstants.VastError.VAST_WRAPPER_ERROR_GENERAL, "Could not fetch " + url + ": " + e.getMessage(), url, position, wrappers);
            } catch (SCSVastParsingException e) {
                throw wrapperFailure(SCSVastConstants.VastError.VAST_XML_PARSING_ERROR, e.getMessage(), url, position, wrappers);
            }

            // An empty document is not reported through onWrapperResolutionFailed. It sends code
            // 303 to every wrapper's error URLs so far.
            if (wrappedAds.isEmpty()) {
                if (wrapperResolutionListener != null) {
                    wrapperResolutionListener.onWrapperContainsNoAd(url, position, ad);
                }
                reportError(SCSVastConstants.VastError.VAST_WRAPPER_ERROR_NO_AD, "No ad in " + url, errorUrlsOf(wrappers));
                throw new SCSVastParsingException("No ad in wrapped VAST document " + url);
            }
            // Only the first ad of a wrapped document is followed. Any other ads in it, including
            // a pod, are ignored.
            ad = wrappedAds.get(0);
        }

        SCSVastAdInline inlineAd = (SCSVastAdInline) ad;
        // the nearest wrapper first, so that its extension is preferred
        for (int i = wrappers.size() - 1; i >= 0; i--) {
            inlineAd.addWrapper(wrappers.get(i));
        }
        return inlineAd;
    }

    /**
     * @return the body of the document at the URL, fetched before the deadline
     * @throws InterruptedIOException if the deadline is reached
     */
    @NonNull
    private static String fetch(@NonNull String url, long deadline) throws IOException {
        long timeLeft = deadline - System.currentTimeMillis();
        // This check must come before building the client: OkHttp reads a call timeout of 0 as no
        // timeout at all.
        if (timeLeft <= 0) {
            throw new InterruptedIOException("timeout");
        }
        // newBuilder shares the shared client's connection pool and dispatcher. Only this call
        // gets its own timeout.
        OkHttpClient client = SCSUtil.getSharedOkHttpClient().newBuilder().callTimeout(timeLeft, TimeUnit.MILLISECONDS).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status becomes an IOException, which the caller reports as a general
            // wrapper error rather than a timeout.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP status " + response.code());
            }
            // The body is read whole, inside the try block, before the response is closed.
            return body.string();
        }
    }

    /**
     * Reports the failure of a wrapper to the listener, the wrappers' error URLs and the remote logger.
     *
     * @return the exception to throw
     */
    @NonNull
    private SCSVastParsingException wrapperFailure(@NonNull SCSVastConstants.VastError error, @NonNull String message, @Nullable String url,
                                                   int position, @NonNull List<SCSVastAd> wrappers) {
        if (wrapperResolutionListener != null) {
            // The position is always the index of the last wrapper added, so this get succeeds.
            wrapperResolutionListener.onWrapperResolutionFailed(url, position, wrappers.get(position));
        }
        // Error URLs of the whole chain so far, from the root to the failing wrapper.
        reportError(error, message, errorUrlsOf(wrappers));
        return new SCSVastParsingException(message);
    }

    private static List<String> errorUrlsOf(List<SCSVastAd> ads) {
        List<String> errorUrls = new ArrayList<>();
        for (SCSVastAd ad : ads) {
            errorUrls.addAll(ad.errorUrls);
        }
        return errorUrls;
    }

    private void reportError(@NonNull SCSVastConstants.VastError error, @NonNull String message, @NonNull List<String> errorUrls) {
        // Pixels are only sent when there are URLs. The remote log is written in every case, and
        // the logger may be null.
        if (!errorUrls.isEmpty()) {
            SCSUtil.callErrorPixels(errorUrls, error.getVastErrorCode(), SCSPixelManager.getSharedInstance(SCSUtil.getLastKnownApplicationContext()));
        }
        SCSRemoteLogUtils.logVastError(vastErrorRemoteLogger, error, message, null);
    }
}
