package com.smartadserver.android.coresdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Smart Pixel call URLs on the given application context
 * A pixel is called once an network connection is established. 
 *
 */
public class SCSPixelManager implements SCSPixelManagerInterface {

    // Pixel Time to Live in milliseconds (1 day by default).
    private long pixelTimeToLive = TimeUnit.DAYS.toMillis(1);

    OkHttpClient okHttpClient;

    private BroadcastReceiver networkStateReceiver;
    private ArrayList<HttpPixel> mPendingPixels;

    // our shared pixel manager instance
    private static SCSPixelManager sharedInstance;

    private static final String TAG = SCSPixelManager.class.getSimpleName();

    // application context bound of this pixel manager
    private Context mApplicationContext;

    public SCSPixelManager(Context context, OkHttpClient okHttpClient) {
        super();
        this.okHttpClient = okHttpClient;
        mPendingPixels = new ArrayList<HttpPixel>();
        attachToContext(context);
    }

    /**
     * @return the singleton pixel manager instance
     */
    public static synchronized SCSPixelManager getSharedInstance(Context context) {
        // A null context may still return an existing instance, but throws when none was created
        // yet.
        if (context != null) {
            if (sharedInstance == null) {
                sharedInstance = new SCSPixelManager(context, SCSUtil.getSharedOkHttpClient());
            } else if (sharedInstance.mApplicationContext == null) {
                sharedInstance.attachToContext(context);
            }
        }

        if (sharedInstance == null) {
            throw new IllegalStateException("Pixel manager is null and was not properly initialized");
        }

        return sharedInstance;
    }

    /**
     * Release the currently allocated shared instance
     */
    public static synchronized void releaseSharedInstance() {
        sharedInstance = null;
    }

    /**
     * Get pixel time to live in milliseconds
     *
     */
    public long getPixelTimeToLive() {
        return pixelTimeToLive;
    }

    /**
     * Set pixel time to live in milliseconds.
     *
     */
    public void setPixelTimeToLive(long pixelTimeToLive) {
        this.pixelTimeToLive = pixelTimeToLive;
    }

    /**
     * Attach the pixel manager to the given application context in order to access the
     * internal data bindings.
     *
     * @param context the application context to bind to.
     */
    synchronized private void attachToContext(Context context) {
        // Comparing application contexts means different activities of the same app never
        // re-register the receiver.
        Context tempContext = context.getApplicationContext();

        // already attached
        if (tempContext == mApplicationContext) return;

        // we currently have a binding
        if (mApplicationContext != null) {
            // remember the last binding
            if (networkStateReceiver != null) {
                // unregister the receiver from the last context
                try {
                    mApplicationContext.unregisterReceiver(networkStateReceiver);
                    SCSLog.getSharedInstance().logDebug(TAG, "UN-REGISTER for context " + mApplicationContext);
                } catch (IllegalArgumentException e) {
                }
            }
        }

        mApplicationContext = context.getApplicationContext();

        if (networkStateReceiver == null) {
            networkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every connectivity broadcast flushes the queue, which sends nothing while
                    // the network is still unreachable.
                    processStoredRequests();
                }
            };
        }


        if (mApplicationContext != null) {
            // we might not have been able to acquire an application context,
            // in that case nothing is registered.
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            mApplicationContext.registerReceiver(networkStateReceiver, filter);

            SCSLog.getSharedInstance().logDebug(TAG, "attach to context " + mApplicationContext);
        }
    }

    /**
     * In case an network connection is established the pixel from
     * the buffer, a call is fired
     */
    public synchronized void processStoredRequests() {
        if (mApplicationContext == null) return;

        try {
            // call all buffered pixel from the queue
            while (hasNetworkConnection()) {
                callPixel(popPixel());
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    /**
     * Push the given pixel in the buffer
     */
    synchronized private void pushPixel(HttpPixel aPixel) {
        mPendingPixels.add(aPixel);
    }

    /**
     * Pop the pixel in the buffer.
     *
     * @return the pixel
     */
    private synchronized HttpPixel popPixel() throws IndexOutOfBoundsException {
        return mPendingPixels.remove(0);
    }

    /**
     * Stores or perform the given the URL. A pixel that has been called
     * while not having a network connection might be called later.
     * The given URL will be automatically encoded.
     *
     * @param aPixelUrl   if if this result is null it won't be called
     * @param mayBeCalled if it can be called later when reconnected
     */
    @Override
    public synchronized void callPixel(String aPixelUrl, boolean mayBeCalled) {
        if (aPixelUrl == null) return;

        // do a simple encoding of reserved character in the URL.
        // We do only bracket encoding.
        String pixelUrl = aPixelUrl.replace("[", "%5B");
        pixelUrl = pixelUrl.replace("]", "%5D");

        if (mApplicationContext == null) {
            // we can not access the connectivity manager and are currently attached to any application
            // that means we can not even establish a network connection
            // simply drop the request ...
            return;
        }

        // compute expiration date for pixel : if pixel can't be called
        // and is stored for later call, the call must be dropped when expire date
        // is reached
        long expirationDate = -1;
        // -1 marks a pixel that must not be stored; otherwise it expires one time-to-live from
        // now, for example a day after the call by default.
        if (mayBeCalled) {
            expirationDate = System.currentTimeMillis() + pixelTimeToLive;
        }
        HttpPixel pixel = new HttpPixel(pixelUrl, expirationDate);

        if (hasNetworkConnection()) {
            // we have a connection : call GET
            // process eventual pending pixel (if connection was just established)
            processStoredRequests();
            // call the pixel
            callPixel(pixel);
        } else if (mayBeCalled) {
            // can't call url now and call is not dismissible
            // store it for later calling.
            pushPixel(pixel);
        }
    }

    /**
     * check if we currently have a network connection
     */
    protected boolean hasNetworkConnection() {
        return SCSNetworkInfo.isNetworkReachable(mApplicationContext);
    }

    boolean isNetworkSecurityException(IOException e) {
        boolean res = false;

        // A cleartext (HTTP) call refused by the network security policy is reported
        // as an UnknownServiceException whose message starts with "cleartext"
        if (e instanceof UnknownServiceException && e.getMessage() != null && e.getMessage().toLowerCase().startsWith("cleartext")) {
            res = true;
        }

        return res;
    }

    private void callPixel(final HttpPixel pixel) {

        final String url = pixel.pixelUrl;
        long expirationDate = pixel.expirationDate;

        if ((expirationDate == -1) || (expirationDate > System.currentTimeMillis())) { //don't call expire pixels
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        // Only retryable pixels, those with a real expiry, go back to the queue,
                        // and cleartext refusals never do since retrying would fail again.
                        if ((expirationDate > 0) && !isNetworkSecurityException(e)) {
                            SCSLog.getSharedInstance().logDebug(TAG, "Pixel call fail. Will retry to call url later :" + url);
                            pushPixel(pixel);
                        } else {
                            SCSLog.getSharedInstance().logDebug(TAG, "Pixel call fail. Retry not allowed:" + url);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            SCSLog.getSharedInstance().logDebug(TAG, "Successfully called URL: " + url);
                        } else {
                            // A 404 is dropped for good; every other failing status is handled
                            // like a network failure and may be queued again.
                            if (response.code() == 404) {
                                SCSLog.getSharedInstance().logDebug(TAG, "Dropped URL because of 404 error: " + url);
                            } else {
                                // This runs on an OkHttp thread; pushPixel is synchronized, so
                                // adding to the queue is guarded against the main-thread callers.
                                onFailure(call, new IOException());
                            }
                        }
                        try {
                            response.close();
                        } catch (Exception ignored) {

                        }
                    }
                });

            } catch (IllegalArgumentException e) {
                // The builder throws IllegalArgumentException for a URL it cannot parse; such a
                // pixel is logged and dropped, never queued.
                SCSLog.getSharedInstance().logDebug(TAG, "Illegal pixel url:" + url);
            }
        }

    }

    /**
     * Getter for okHttpClient.
     * @return the okHttpClient.
     */

    protected OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Setter for okHttpClient.
     * @param okHttpClient the okHttpClient.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /**
     * this is a simple bean object to store information
     * about pixels. This is required if a pixel can not be called now
     * and will be called later when a network connection is established
     */
    private static class HttpPixel implements Serializable {

        // url of the pixel
        private String pixelUrl;
        // pixel expiration date (-1 equals no expiration date)
        private long expirationDate;

        /**
         * Create an HttpPixel object based on a pixel Url and a
         * expiration date (in milliseconds since epoch)
         *
         * @param aPixelUrl       the url of the pixel
         * @param anExpirationDate the expiration date
         */
        public HttpPixel(String aPixelUrl, long anExpirationDate) {
            super();
            pixelUrl = aPixelUrl;
            expirationDate = anExpirationDate;

        }

    }
}
