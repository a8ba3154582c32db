package com.smartadserver.android.coresdk.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.smartadserver.android.coresdk.network.SCSNetworkInfo;
import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.network.SCSPixelManagerInterface;
import com.smartadserver.android.coresdk.network.SCSWebviewCookieJar;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains various utilities methods
 */
public class SCSUtil {

	// /////////////////////////////////////////////////
	//
	// Debug
	//
	// /////////////////////////////////////////////////
	
	/**
	 * Debug tag for tracing
	 */
	public static final String TAG = "SCSUtil";
	
	/**
	 * in debug mode, you can log errors, infos, etc, in the console
	 */
	public static final boolean debugModeEnabled = false;
		
	// Some constants that can be used in files which import SCSUtil
	public static final String UNKNOWN_PACKAGE = "unknown package";
	public static final String UNKNOWN_APP = "unknown app";

	// /////////////////////////////////////////////////
	//
	// Flags
	//
	// /////////////////////////////////////////////////
	
	/**
	 * Flag to indicate that the InitSDK function has been called
	 */
	public static boolean initSDKCalled = false;
	
	// /////////////////////////////////////////////////
	//
	// App context
	//
	// /////////////////////////////////////////////////
	
	/**
	 * Last known application context.
	 * DO NOT USE THIS except if you really need an application Context !
	 */
	private static Context lastKnownApplicationContext;
	
	/**
	 * Update last known application context reference
	 */
	private static void updateApplicationContext(Context currentActualContext) {
		if (currentActualContext != null) {
			lastKnownApplicationContext = currentActualContext.getApplicationContext();
		}
	}

	/**
	 * Gets last known application context.
	 */
	public static Context getLastKnownApplicationContext() {
		return lastKnownApplicationContext;
	}
	
	// /////////////////////////////////////////////////
	//
	// Network
	//
	// /////////////////////////////////////////////////

	/**
	 * Value which defines 2G mobile connection type.
	 */
	public static final int NETWORK_CONNECTION_TYPE_2G = 1;
	/**
	 * Value which defines 3G mobile connection type.
	 */
	public static final int NETWORK_CONNECTION_TYPE_3G = 2;
	/**
	 * Value which defines 3G plus mobile connection type.
	 */
	public static final int NETWORK_CONNECTION_TYPE_3G_PLUS = 3;
	/**
	 * Value which defines Wifi connection type.
	 */
	public static final int NETWORK_CONNECTION_TYPE_WIFI = 6;
	/**
	 * Value which defines H+ mobile connection type.
	 */
	public static final int NETWORK_CONNECTION_TYPE_H_PLUS = 4;
	/**
	 * Value which defines 4G mobile connection type.
	 */
	public static final int NETWORK_CONNECTION_TYPE_4G = 5;
	/**
	 * Value which defines unknown connection type.
	 */
	public static final int NETWORK_CONNECTION_TYPE_UNKNOWN = 0;

	/**
	 * provides the type of Network connection
	 * 
	 * @return one of the network connection's types values defined in {@link SCSUtil}
	 * @deprecated use {@link com.smartadserver.android.coresdk.network.SCSNetworkInfo}
	 */
	@Deprecated
	public static int getNetworkConnectionType() {
		return SCSNetworkInfo.getNetworkType().getValue();
	}

	/**
	 * allows to determine if the device is connected to any network
	 *
	 * @return true if connected
	 * @deprecated use {@link com.smartadserver.android.coresdk.network.SCSNetworkInfo#isNetworkReachable(Context)}
	 */
	@Deprecated
	public static boolean isConnected(Context context) {
		return SCSNetworkInfo.isNetworkReachable(context);
	}

	/**
	 * Get the type of connection in use on the device ("wifi" or "cell")
	 *
	 * @deprecated use {@link com.smartadserver.android.coresdk.network.SCSNetworkInfo}
	 */
	@Deprecated
	public static String getConnexion() {
		return getConnection();
	}


	/**
	 * Get the type of connection in use on the device ("wifi" or "cell")
	 *
	 * @deprecated use {@link com.smartadserver.android.coresdk.network.SCSNetworkInfo}
	 */
	@Deprecated
	public static String getConnection() {
		return SCSNetworkInfo.getNetworkType() == SCSNetworkInfo.NetworkType.NETWORK_CONNECTION_TYPE_WIFI ? "wifi" : "cell";
	}

	/**
	 * provide the radio access technology in use similar to what can be found in {@link android.telephony.TelephonyManager#getNetworkType()}.
	 * However, this doesn't need a specific permission to get this info.
	 *
	 * @return the technology in use (such as GPRS,HSDPA,LTE, etc)
	 * @deprecated use {@link com.smartadserver.android.coresdk.network.SCSNetworkInfo}
	 */
	@Deprecated
	public static String getRadioAccessTechnology() {
		return SCSNetworkInfo.getRadioAccessTechnology();
	}
	
	// /////////////////////////////////////////////////
	//
	// Various informations
	//
	// /////////////////////////////////////////////////

	/**
	 * Init SDK. Only the first call has an effect.
	 */
	public static void initSDK(Context context) {
		// The flag is set before any of the setup below runs, so if a later step throws, a second
		// call still returns early and never finishes the setup.
		if (initSDKCalled) {
			return;
		}
		initSDKCalled = true;

		// Trigger init of google api service proxy.
		initPlaftormServicesApiProxy(context);

		// Init web view cookie jar
		SCSWebviewCookieJar.getSingleInstance();

		// Init connection to pixelManager service
		SCSPixelManager.getSharedInstance(context.getApplicationContext());

		// detect television devices
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// isTelevision and isAmazonFireTV stay false until initSDK has run, so their getters
		// report false before initialisation.
		isTelevision = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		isAmazonFireTV = context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
	}

	private static boolean googleAPIAvailability = false;
	// The Google Services API Proxy instance to handle Google Play Services related things
	private static SCSPlaftormServicesApiProxy plaftormServicesApiProxy;

	/**
	 * Initialize the plaftormServicesApiProxy singleton.<br>
	 * Allows to update the application Context (context parameter should <b>not</b> be an application context).
	 */
	private static synchronized void initPlaftormServicesApiProxy(Context context) {

		updateApplicationContext(context);

		// The proxy is built at most once; later calls only refresh the application context, so a
		// failed first attempt is retried on the next call because the field is still null.
		if (plaftormServicesApiProxy == null) {
			// If plaftormServicesApiProxy is null then try to init it with Google Play services or Huawei services

			// Check if Google Play service is available
			try {
				// Any Throwable here, including a missing Play Services library, leaves
				// googleAPIAvailability false, so the proxy setup falls through to the reflective
				// branch below.
				int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

				// Zero is the success result of isGooglePlayServicesAvailable; every other code is
				// treated as unavailable.
				googleAPIAvailability = (playServicesStatus == 0);
			} catch (Throwable ignored) {
				// we need to catch Throwable instead of Exception to
				// avoid crash on devices where ClassNotFound Exception is not handled correctly
			}

			// Google services take priority; the reflective proxy is only attempted when the
			// Google check did not report success.
			if (googleAPIAvailability) {
				// Google play services is available, use the GoogleServiceApiProxy
				plaftormServicesApiProxy = new SCSGoogleServicesApiProxy(context);
			} else {
				// No Google play service available, try to create the Huawei services proxy
				try {
					// Call using reflection to avoid dependency to Huawei Mobile Services
					Class<?> huaweiApiClass = Class
							.forName("com.smartadserver.android.coresdk.util.SCSHuaweiServicesApiProxy");
					Constructor<?> constructor = huaweiApiClass.getConstructor(Context.class);
					// If the class is absent or its constructor throws, the proxy stays null and
					// the location, advertising ID and limit-tracking getters return null or
					// false.
					plaftormServicesApiProxy = (SCSPlaftormServicesApiProxy) constructor.newInstance(context);
				} catch (Throwable ignored) {
					// we need to catch Throwable instead of Exception to
					// avoid crash on devices where ClassNotFound Exception is not handled correctly
				}
			}
		}
	}

	/**
	 * Get the last known devide {@link Location}. The {@link Location} is provided by the SCSPlaftormServicesApiProxy
	 */
	public static synchronized Location getAutomaticLocation() {
		// Returns null until initSDK has created a proxy, or when neither proxy could be built.
		return plaftormServicesApiProxy != null ? plaftormServicesApiProxy.getPlatformLocation() : null;
	}

	/**
	 * Get the advertising ID. This ID is provided by the SCSPlaftormServicesApiProxy
	 *
	 * @return the advertising ID or null if not available or zeroed out
	 */
	public static synchronized String getAdvertisingID(Context context) {
		String advertisingID = null;
		if (plaftormServicesApiProxy != null) {
			String platformAdvertisingID = plaftormServicesApiProxy.getAdvertisingID(context);
			// an all-zero ID means no usable advertising ID
			if (!"00000000-0000-0000-0000-000000000000".equalsIgnoreCase(platformAdvertisingID)) {
				advertisingID = platformAdvertisingID;
			}
		}
		return advertisingID;
	}

	/**
	 * Checks whether use of advertising ID has been explicitly disabled by the user.
	 * This flag is read from the SCSPlaftormServicesApiProxy.
	 */
	public static synchronized boolean isLimitAdTrackingEnabled(Context context) {
		// Reports false, not "limited", when no proxy exists.
		return plaftormServicesApiProxy != null && plaftormServicesApiProxy.isLimitAdTrackingEnabled(context);
	}

	public static String getAppPackageName(Context context) {
		updateApplicationContext(context);
		return context.getPackageName();
	}

	/**
	 * @return the name of the current application
	 */
	public static String getAppName(Context context) {
		updateApplicationContext(context);
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
	
	/**
	 * @return the unique identifier of the current device
	 */
	public static String getUID(Context context, boolean hashed) {
		updateApplicationContext(context);
		// A device with no ANDROID_ID falls back to a fixed value below, so every such device
		// shares the same UID (or the same hash when hashed).
		String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (uid == null) {
			uid = "0000000000000000";
		}
		if (hashed) {
			try {
				// On a missing digest algorithm the raw, unhashed ID is returned even though
				// hashed was requested.
				uid = SCSUtil.getMD5Hash(uid);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return uid;
	}

	/**
	 * Gets SHA-256 hexadecimal digest of String
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public static String getSHA256Hash(String string) throws NoSuchAlgorithmException {
		return getHash(string, "SHA-256");
	}

	/**
	 * Gets MD5 hexadecimal digest of String
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public static String getMD5Hash(String string) throws NoSuchAlgorithmException {
		return getHash(string, "MD5");
	}
	
	/**
	 * Gets hexadecimal digest of String, with using the given method
	 * 
	 * @param string String to hash
	 * @param method hash algorithm (e.g. MD5, SHA-256, etc.)
	 * @throws NoSuchAlgorithmException
	 */
	private static String getHash(String string, String method) throws NoSuchAlgorithmException {
		MessageDigest mdEnc = MessageDigest.getInstance(method);
		// getBytes uses the platform default charset, so the digest depends on that encoding for
		// non-ASCII input.
		mdEnc.update(string.getBytes());
		byte[] digest = mdEnc.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xFF turns the signed byte into 0..255; for example byte -1 becomes
			// "ff" instead of "ffffffff".
			String h = Integer.toHexString(0xFF & digest[i]);
			// Pads single-digit values so each byte is exactly two hex chars, e.g. 0x0a gives
			// "0a"; an MD5 result is therefore 32 chars and SHA-256 64 chars.
			while (h.length() < 2) {
				h = "0" + h;
			}
			hexString.append(h);
		}
		return hexString.toString();
	}

	/**
	 * @return the current timestamp : ddMMyyyyhhmmss
	 */
	public static String getTimestamp() {
		// hh is the 12-hour clock with no AM/PM marker, so 01:05:09 and 13:05:09 on the same day
		// give the same timestamp, e.g. 03042021010509.
		return new SimpleDateFormat("ddMMyyyyhhmmss").format(new Date());
	}

	/**
	 * Returns a double array from a JSONArray object whose object are all numbers
	 * 
	 * @deprecated use {@link JSONArray#toString()} and SCSVASTTrackings for example
	 */
	@Deprecated
	public static double[] doubleArrayFromJsonArray(JSONArray jsonArray) {
		double[] result = null;
		if (jsonArray != null) {
			int size = jsonArray.length();
			result = new double[size];
			for (int i = 0; i < size; i++) {
				try {
					// An element that is not a Number throws ClassCastException, which this catch
					// does not handle; only JSONException is swallowed, leaving 0.0 in that slot.
					result[i] = ((Number) jsonArray.get(i)).doubleValue();
				} catch (JSONException ignore) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a string array from a JSONArray object whose object are all String
	 * 
	 * @deprecated use {@link JSONArray#toString()} and SCSVASTTrackings for example
	 */
	@Deprecated
	public static String[] stringArrayFromJsonArray(JSONArray jsonArray) {
		String[] result = null;
		if (jsonArray != null) {
			int size = jsonArray.length();
			result = new String[size];
			for (int i = 0; i < size; i++) {
				try {
					// A non-String element throws ClassCastException, which escapes; a
					// JSONException leaves null in that slot.
					result[i] = (String) jsonArray.get(i);
				} catch (JSONException ignore) {
				}
			}
		}
		return result;
	}

	/**
	 * Handler to the mainLooper
	 */
	private static Handler mainLooperHandler;

	/**
	 * @return a handler to the main UI thread's looper
	 */
	public static Handler getMainLooperHandler() {
		// The lazy creation is unsynchronized, so concurrent first calls may each build a Handler;
		// all target the same main looper.
		if (mainLooperHandler == null) {
			mainLooperHandler = new Handler(Looper.getMainLooper());
		}

		return mainLooperHandler;
	}

	// /////////////////////////////////////////////////
	//
	// Shared okHttpClient (should be use by each SDK class that need to send an http request)
	//
	// /////////////////////////////////////////////////

	private static OkHttpClient sharedOkHttpClient;
	/**
	 * Each client has its own lock, so building one client never blocks callers of the other.
	 */
	private static Object sharedOkHttpClientLock = new Object();

	private static OkHttpClient sharedOkHttpClientWithoutCookies;
	private static Object sharedOkHttpClientWithoutCookiesLock = new Object();

	/**
	 * Set the single okHttpClient instance to use in the SDK for all HTTP Request
	 */
	public static void setSharedOkHttpClient(OkHttpClient okHttpClient) {
		synchronized (sharedOkHttpClientLock) {
			// Passing null here makes the next getSharedOkHttpClient call rebuild the default
			// client.
			sharedOkHttpClient = okHttpClient;
		}
	}

	/**
	 * Set the single okHttpClient instance to use in the SDK for all HTTP Request
	 * The instance returned by this method uses a non activated cookie jar, so that it will not interfere
	 * with cookie management from user's network requests.
	 */
	public static void setSharedOkHttpClientWithoutCookies(OkHttpClient okHttpClient) {
		synchronized (sharedOkHttpClientWithoutCookiesLock) {
			sharedOkHttpClientWithoutCookies = okHttpClient;
		}
	}

	/**
	 * @return static default okHttpClient used in the SDK for HTTP Requests
	 */
	public static OkHttpClient getSharedOkHttpClient() {
		synchronized (sharedOkHttpClientLock) {
			// Built lazily under the lock so every caller gets the same instance; a client set
			// through the setter is returned as is, without the user-agent interceptor.
			if (sharedOkHttpClient == null) {
				// Create default okHttpClient instance
				sharedOkHttpClient = new OkHttpClient.Builder()
						.connectTimeout(10, TimeUnit.SECONDS)
						.writeTimeout(10, TimeUnit.SECONDS)
						.readTimeout(30, TimeUnit.SECONDS)
						.cookieJar(SCSWebviewCookieJar.getSingleInstance())
						.addNetworkInterceptor(new Interceptor() {
							@Override
							public Response intercept(Chain chain) throws IOException {
								// As a network interceptor this runs after OkHttp adds its own
								// default User-Agent, so removing every existing value first
								// leaves exactly one header.
								Headers headers = chain.request().headers().newBuilder()
										.removeAll(USER_AGENT_PARAM)
										.addUnsafeNonAscii(USER_AGENT_PARAM, getUserAgent())
										.build();
								return chain.proceed(chain.request().newBuilder().headers(headers).build());
							}
						})
						.build();
			}
			return sharedOkHttpClient;
		}
	}

	/**
	 * @return static default okHttpClient used in the SDK for HTTP Requests
	 * The instance returned by this method uses a non activated cookie jar, so that it will not interfere
	 * with cookie management from user's network requests.
	 */
	public static OkHttpClient getSharedOkHttpClientWithoutCookies() {
		synchronized (sharedOkHttpClientWithoutCookiesLock) {
			// Same as the default client but without a cookie jar, so no cookies are stored or
			// sent.
			if (sharedOkHttpClientWithoutCookies == null) {
				// Create default okHttpClient instance
				sharedOkHttpClientWithoutCookies = new OkHttpClient.Builder()
						.connectTimeout(10, TimeUnit.SECONDS)
						.writeTimeout(10, TimeUnit.SECONDS)
						.readTimeout(30, TimeUnit.SECONDS)
						.addNetworkInterceptor(new Interceptor() {
							@Override
							public Response intercept(Interceptor.Chain chain) throws IOException {
								Headers headers = chain.request().headers().newBuilder()
										.removeAll(USER_AGENT_PARAM)
										.addUnsafeNonAscii(USER_AGENT_PARAM, getUserAgent())
										.build();
								return chain.proceed(chain.request().newBuilder().headers(headers).build());
							}
						})
						.build();
			}
			return sharedOkHttpClientWithoutCookies;
		}
	}

	private static final String UNKNOWN_USER_AGENT = "unknownUserAgent";
	private static final String USER_AGENT_PARAM = "User-Agent";

	/**
	 * @return the user agent for the application
	 */
	public static String getUserAgent() {
		String userAgent = System.getProperty("http.agent");
		if (userAgent == null) {
			// This fallback differs from the UNKNOWN_USER_AGENT constant declared above.
			userAgent = "unkown user agent";
		}
		return userAgent;
	}

	// /////////////////////////////////////////////////
	//
	// Various tools
	//
	// /////////////////////////////////////////////////

	/**
	 * Call error pixels
	 * 
	 * @param pixelsArray
	 *            pixels to be called
	 * @param errorCode
	 *            error code to replace
	 */
	public static void callErrorPixels(List<String> pixelsArray, int errorCode, SCSPixelManagerInterface pixelManager) {
		// Nothing is called without a pixel manager; a null pixelsArray with a non-null manager
		// throws on iteration.
		if (pixelManager == null) {
			return;
		}

		Map<String, String> macroReplacements = new HashMap<String, String>();
		// Each URL gets the same error code, e.g. errorCode 303 turns an ERRORCODE macro into
		// "303".
		macroReplacements.put("ERRORCODE", String.valueOf(errorCode));
		for (String url : pixelsArray) {
			pixelManager.callPixel(SCSUrlUtil.replaceMacroInUrl(url, macroReplacements), true);
		}

	}
	
	/**
	 * Replaces macro in the URL. example : http://ads.example/[tag1][BR]
	 * becomes http://ads.example/abc[BR] with "tag1" replacements set to "abc"
	 * @param replacements a set of macro key/value pairs to replace. Key must be enclosed in brackets [] and replacement must not be already urlEncoded
	 * @return the url with substitutions and URL encoding done
	 * @deprecated use {@link SCSUrlUtil#replaceMacroInUrl(String, Map)}
	 */
	@Deprecated
	public static String replaceMacroInUrl(String url, Map<String, String> replacements) {
		return SCSUrlUtil.replaceMacroInUrl(url, replacements);
	}
	
	/**
	 * Returns a string describing the given parameters values in this format
	 * {@code key1=value1&amp;key2=value2...}
	 * 
	 * @param parameters
	 *            a map containing the list of parameters to add
	 * @return the parameters in a string format
	 * @deprecated use {@link SCSUrlUtil#getQueryStringFromParametersMap(Map)}
	 */
	@Deprecated
	public static String getQueryStringFromParametersMap(Map<String, String> parameters) {
		return SCSUrlUtil.getQueryStringFromParametersMap(parameters);
	}

	/**
	 * @deprecated use {@link SCSUrlUtil#urlEncode(String)}
	 */
	@Deprecated
	public static String URLEncode(String s) {
		return SCSUrlUtil.urlEncode(s);
	}

	/**
	 * Returns json object constructed from input map, with keys sorted. The input map is expecting
	 * values to be either hashmap or string or numbers
	 */
	public static <T> JSONObject mapToSortedJSONObject(Map<String, T> map) throws JSONException {
		ArrayList<String> keys = new ArrayList<String>(map.keySet());
		// Keys are sorted in natural String order, so output is deterministic, e.g. "B" comes
		// before "a". A null key makes the sort throw.
		Collections.sort(keys);

		JSONObject result = new JSONObject();
		for (String key : keys) {
			result.put(key, map.get(key));
		}
		return result;
	}

	/**
	 * Allows to know if we are running on a TV by checking the code mode type
	 * @return {@code true} if we are running on a TV
	 */
	public static boolean isTelevision() {
		return  isTelevision;
	}

	private static boolean isTelevision = false;
	private static boolean isAmazonFireTV = false;

	/**
	 * returns true if the device is running AmazonFireTV
	 */
	public static boolean isAmazonFireTV() {
		return isAmazonFireTV;
	}

	/**
	 * Interface StringCallback is used to get info back from some pieces of code
	 */
	public interface StringCallback {
		void javascriptExecuted(String string);
	}

	/**
	 * Execute Javascript on web view and perform some action when javascript has been executed
	 */
	public static void executeJavascriptOnWebView(final WebView webView, final String javascript, final StringCallback runAfterwards) {
		// Empty or null input is a no-op, and the callback is not invoked in that case.
		if (webView == null || javascript == null || javascript.length() == 0) {
			return;
		}

		// Always posted, even from the UI thread, because evaluateJavascript must run on the main
		// thread; the script therefore runs after the current message finishes.
		getMainLooperHandler().post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(javascript, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						// The callback is optional and receives the script result on the main
						// thread.
						if (runAfterwards != null) {
							runAfterwards.javascriptExecuted(value);
						}
					}
				});
			}
		});
	}

	/**
	 * Check if the current thread is the UI thread
	 * @return if we are on the ui thread
	 */
	public static boolean isUIThread() {
		// A thread with no looper gets null here, so the null check makes such threads report
		// false.
		return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
	}


}
