/*
 * Connects ad views to the Open Measurement SDK: initialize activates the SDK and creates the
 * partner on the main looper, and startSession then creates one AdViewSessionImpl per ad view
 * container and keeps it in adViewSessionMap until stopSession removes it. Each session turns the
 * VAST ad verifications into verification script resources, picks an HTML or native session
 * context depending on whether the view is a WebView, and starts an ad session on that view. Every
 * tracking call is posted to the main looper, so events run in call order after session creation,
 * and Open Measurement API exceptions are logged rather than rethrown. The Open Measurement
 * JavaScript library is downloaded once into a static cache shared by all instances and used by
 * native sessions.
 */
package com.smartadserver.android.coresdk.components.openmeasurement;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.smartadserver1.Omid;
import com.iab.omid.library.smartadserver1.adsession.AdEvents;
import com.iab.omid.library.smartadserver1.adsession.AdSession;
import com.iab.omid.library.smartadserver1.adsession.AdSessionConfiguration;
import com.iab.omid.library.smartadserver1.adsession.AdSessionContext;
import com.iab.omid.library.smartadserver1.adsession.CreativeType;
import com.iab.omid.library.smartadserver1.adsession.ImpressionType;
import com.iab.omid.library.smartadserver1.adsession.Owner;
import com.iab.omid.library.smartadserver1.adsession.Partner;
import com.iab.omid.library.smartadserver1.adsession.VerificationScriptResource;
import com.iab.omid.library.smartadserver1.adsession.media.InteractionType;
import com.iab.omid.library.smartadserver1.adsession.media.MediaEvents;
import com.iab.omid.library.smartadserver1.adsession.media.PlayerState;
import com.iab.omid.library.smartadserver1.adsession.media.Position;
import com.iab.omid.library.smartadserver1.adsession.media.VastProperties;
import com.smartadserver.android.coresdk.components.remotelogger.SCSOpenMeasurementRemoteLogger;
import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogOpenMeasurementNode;
import com.smartadserver.android.coresdk.network.SCSPixelManager;
import com.smartadserver.android.coresdk.network.SCSPixelManagerInterface;
import com.smartadserver.android.coresdk.util.SCSConstants;
import com.smartadserver.android.coresdk.util.SCSFileUtil;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerification;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerificationEvent;
import com.smartadserver.android.coresdk.vast.SCSVastAdVerificationResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of {@link SCSOpenMeasurementManager} using the OpenMeasurement SDK.
 */
public class SCSOpenMeasurementManagerImpl extends SCSOpenMeasurementManager {
	/**
	 * Log tag used by every debug message in this class, including those from the inner session
	 * class.
	 */
	private static final String TAG = SCSOpenMeasurementManagerImpl.class.getSimpleName();

	/**
	 * Name of the OpenMeasurement partner
	 */
	private static final String OM_PARTNER_NAME = "Smartadserver";

	/**
	 * Url where the open measurement library can be downloaded at runtime.
	 */
	public static final String OM_LIBRARY_SCRIPT_URL = "https://apps.sascdn.com/sdk/omsdk/1.3.30/omsdk-v1.min.js";

	/**
	 * verification not executed values
	 */
	private static final String TRACKING_NOT_EXECUTED_VERIFICATION_RESOURCE_REJECTED = "1";
	/**
	 * Sent in place of the reason placeholder by callVerificationNotSupportedTrackingEvent when a
	 * verification has no usable JavaScript resource but does have some other resource type.
	 */
	private static final String TRACKING_NOT_EXECUTED_VERIFICATION_NOT_SUPPORTED = "2";
	private static final String TRACKING_NOT_EXECUTED_ERROR_DURING_RESOURCE_LOAD = "3";

	/**
	 * placeholder for verification not executed reason
	 */
	private static final String TRACKING_NOT_EXECUTED_MACRO = "%5BREASON%5D";

	/**
	 * The script of the OpenMeasurement SDK. Best synchronise all access to this String
	 * to avoid unnecessary downloading.
	 */
	private static String OMLibraryScriptContent;

	/**
	 * Manager properties
	 */
	private Partner partner = null;
	/**
	 * Both fields are written only inside the runnable that initialize posts to the main looper,
	 * so they stay false and null until that runnable has run, and startSession returns null until
	 * then.
	 */
	private boolean activated = false;
	private SCSPixelManagerInterface pixelManager;

	/**
	 * Map to keep track of associated views to AdViewSession
	 */
	HashMap<View, AdViewSessionImpl> adViewSessionMap = new HashMap<>();

	// region SCSOpenMeasurementManager

	@Override
	public void initialize(Context context, String versionName, String partnerName) {
		// The pixel manager is assigned at once on the calling thread, unlike activation, so
		// not-supported pixels can be sent as soon as initialize returns.
		pixelManager = SCSPixelManager.getSharedInstance(context);

		// Activation and partner creation are posted to the main looper instead of running on the
		// caller's thread, so the call returns before the SDK is active.
		SCSUtil.getMainLooperHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					Omid.activate(context);
					// Reads the real activation state back from the SDK instead of assuming
					// success, so startSession does nothing if activation did not take effect.
					activated = Omid.isActive();
					// If partner creation throws IllegalArgumentException, activated may already
					// be true while partner stays null, and the session constructor then receives
					// that null partner.
					partner = Partner.createPartner(partnerName, versionName);
				} catch (IllegalArgumentException e) {
					SCSLog.getSharedInstance().logDebug(TAG, "Can not activate Open Measurement SDK : " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Delegates to the three-argument initialize with the fixed default partner name.
	 */
	@Deprecated
	@Override
	public void initialize(Context context, String versionName) {
		this.initialize(context, versionName, OM_PARTNER_NAME);
	}

	/**
	 * Adds a script tag for the Open Measurement library just before the closing head tag, unless
	 * the markup already contains the library URL. Markup that has no closing head tag is returned
	 * unchanged because replace finds nothing to substitute, and any markup that already
	 * references the URL is returned as is.
	 */
	@Override
	public String injectJavascriptTag(String ad) {
		if(!ad.contains(OM_LIBRARY_SCRIPT_URL)){
			String omScriptTag = "<script src=\""+OM_LIBRARY_SCRIPT_URL+"\"></script>";
			// Replaces every occurrence of the closing head tag, so markup with two of them gets
			// the script tag twice.
			return ad.replace("</head>", omScriptTag + "</head>");
		}
		return ad;
	}

	/**
	 * Returns the live session for the exact container view, or null when none was started or it
	 * has been stopped.
	 */
	@Override
	public AdViewSession getSession(View adViewContainer) {
		return adViewSessionMap.get(adViewContainer);
	}

	/**
	 * Returns the session for the container, creating it first if none exists. Returns null when
	 * the SDK is not activated or when session construction throws. If a session already exists,
	 * it is returned as is and the new verifications and flags are ignored. The caller is blocked
	 * until creation finishes, so events sent after this call are queued behind the new session.
	 */
	@Override
	public AdViewSession startSession(final View adViewContainer, final List<SCSVastAdVerification> adVerifications, final boolean isVideoAd, final boolean isImpressionPixelInAdMarkup, final SCSOpenMeasurementRemoteLogger remoteLogger) {
		// Creation depends on activation, and activation only happens in the runnable posted by
		// initialize.
		if(activated) {
			// Pre-download OM library script on a thread if not already done. For further use.
			getOMLibraryScriptContent();

			// check if session already exists (only one view allowed per session) and creates one if not
			if(getSession(adViewContainer) == null){
				// Builds the session, registers it in the map and logs to the remote logger. It
				// must run on the main looper because it creates and starts the Open Measurement
				// ad session.
				final Runnable sessionCreationRunnable = new Runnable() {
					@Override
					public void run(){

						// select the verification to use. In case of multiple choices, select one randomly
						SCSVastAdVerification adVerificationToUse = null;
						// The random pick only supplies the vendor and URL for remote logging; the
						// session itself receives the whole adVerifications list.
						if(adVerifications != null && adVerifications.size() > 0){
							double randomValue = Math.random();
							// Math.random is in the range 0 inclusive to 1 exclusive, so the index
							// stays below the size, e.g. with 3 verifications and 0.7 the result
							// is 2.1, truncated to index 2.
							int randomIndex = (int)(randomValue * adVerifications.size());
							adVerificationToUse = adVerifications.get(randomIndex);
						}

						try {
							// If this throws, the map is left untouched and startSession returns
							// null from its final getSession lookup.
							AdViewSessionImpl adViewSession = new AdViewSessionImpl(partner, adViewContainer, adVerifications, isVideoAd, isImpressionPixelInAdMarkup);
							// The session is added to the map only after its constructor has fully
							// succeeded, so getSession never returns a half-built session.
							adViewSessionMap.put(adViewContainer, adViewSession);
							SCSLog.getSharedInstance().logDebug(TAG, "Start session for Open Measurement SDK");

							if(remoteLogger != null && adVerificationToUse != null){
								// log creation of session
								remoteLogger.logOMInfo(adVerificationToUse.getVendor(), adVerificationToUse.getResources().get(0).getUrl(), SCSLogOpenMeasurementNode.ImplementationType.NATIVE);
							}
						} catch (IllegalArgumentException exception) {
							SCSLog.getSharedInstance().logDebug(TAG, "Can not start session for Open Measurement SDK : " + exception.getMessage());

							if(remoteLogger != null) {
								SCSLogOpenMeasurementNode.ImplementationType implementationType;
								// The logged implementation type depends on the container class,
								// WebView or not, rather than on the video flag.
								if(adViewContainer instanceof WebView) {
									implementationType = SCSLogOpenMeasurementNode.ImplementationType.WEBVIEW;
								} else {
									implementationType = SCSLogOpenMeasurementNode.ImplementationType.NATIVE;
								}
								if (adVerificationToUse != null) {
									remoteLogger.logOMAPIError(exception, adVerificationToUse.getVendor(), adVerificationToUse.getResources().get(0).getUrl(), implementationType);
								} else {
									remoteLogger.logOMAPIError(exception, null, null, implementationType);
								}
							}
						}
						// We use wait/notify in a lock to block the current thread if we have been invoked from another thread
						synchronized (this){
							// Wakes the thread blocked in startSession. When the runnable was run
							// directly on the main thread, no thread is waiting and the notify has
							// no effect.
							this.notify();
						}
					}
				};

				// Running inline on the main thread keeps the main thread from blocking in wait
				// for a runnable that only it could run.
				if(isMainThread()) {
					// If we are in the main thread, execute sessionCreationRunnable right away without using a thread
					// But we must avoid to use wait / notify since it will block the main thread
					sessionCreationRunnable.run();
				}
				else {
					// If we are not in the main thread, post the sessionCreationRunnable in the main looper and wait for execution
					// because the following video event tracking must be sequential
					synchronized (sessionCreationRunnable){
						// The post happens while holding the runnable's monitor, and the
						// runnable's own synchronized block cannot enter until wait releases that
						// monitor, so the notify cannot come before the wait.
						SCSUtil.getMainLooperHandler().post(sessionCreationRunnable);
						try {
							// An interruption only prints the stack trace and the method goes on
							// to the map lookup, which may then return null if creation has not
							// run yet.
							sessionCreationRunnable.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Looked up again rather than kept from the runnable, so an existing session, a newly
			// created one, or null on failure all take the same return path.
			return getSession(adViewContainer);
		}
		return null;
	}
	// endregion

	// region OpenMeasurement library content management

	/**
	 * Download the OM library and keep a cache available for further use
	 * @return the OM sdk script
	 */
	private synchronized static String getOMLibraryScriptContent(){
		// OM library not already dowloaded ?
		if(OMLibraryScriptContent == null){

			// Stores the download result in the static cache under the class lock, which is the
			// same monitor that the static synchronized method holds.
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						URL url = new URL(OM_LIBRARY_SCRIPT_URL);
						// On a background thread this lock waits until the calling
						// getOMLibraryScriptContent has returned and released the class monitor.
						// On the direct path the lock is re-entered by the same thread.
						synchronized (SCSOpenMeasurementManagerImpl.class) {
							OMLibraryScriptContent = SCSFileUtil.getFileContentsFromURL(url);
						}
					} catch (MalformedURLException e) {

					}
				}
			};

			// On the main thread the download runs on a new thread and the method returns the
			// current cache, which is still null at that point. On other threads it downloads
			// synchronously before returning.
			if(isMainThread()) {
				new Thread(runnable).start();
			} else {
				runnable.run();
			}
		}
		// Returns null while no download has finished. A native session created in that state
		// receives a null script content.
		return OMLibraryScriptContent;
	}

	//endregion

	private static boolean isMainThread(){
		// Threads without a looper get null from myLooper and count as off the main thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	//region AdViewSessionImpl

	/**
	 * Implementation of {@link AdViewSession} using the OpenMeasurement SDK API
	 */
	private class AdViewSessionImpl implements AdViewSession {
		// current session variables
		private AdSession currentAdSession;
		/**
		 * Ad events are created for every session. Media events are created only for native video
		 * sessions, so every video callback does nothing in WebView sessions.
		 */
		private AdEvents currentAdEvents;
		private MediaEvents currentMediaEvents;

		AdSessionConfiguration adSessionConfiguration;
		AdSessionContext adSessionContext;
		View adView;
		List<VerificationScriptResource> adVerificationScriptResources = new ArrayList<>();

		/**
		 * Initializes the adSession and adEvents variables according to the type of view module currently used.
		 * @param partner OMSDK Partner object
		 * @param adView AdView of the module, could be a WebView or a generic view
		 * @param adVerifications List of verifications available
		 * @param isVideoAd true if it concerns a Video Ad
		 * @param isImpressionPixelInAdMarkup true if impression URL has been loaded in the ad markup.
		 * @throws IllegalArgumentException
		 */
		public AdViewSessionImpl(Partner partner, View adView, List<SCSVastAdVerification> adVerifications, boolean isVideoAd, boolean isImpressionPixelInAdMarkup) throws IllegalArgumentException {
			// Kept as the map key so stopSession can remove this session from adViewSessionMap.
			this.adView = adView;

			// Each verification is checked on its own: a JavaScript resource with a malformed URL
			// is skipped without setting either flag. For example, resources [malformed
			// JavaScript, other type] fire the not-supported pixel, while resources [malformed
			// JavaScript] alone fire nothing.
			if(adVerifications != null && adVerifications.size() > 0){
				// build a VerificationScriptResource list from adVerifications
				for(SCSVastAdVerification adVerification: adVerifications){
					boolean isJavascriptVerificationResourceFound = false;
					boolean isOtherVerificationResourceFound = false;

					String adVerificationParameters = adVerification.getVerificationParameters();
					String adVerificationVendorKey = adVerification.getVendor();

					List<SCSVastAdVerificationResource> resources = adVerification.getResources();
					for(SCSVastAdVerificationResource resource: resources){

						if(resource.getType() == SCSVastAdVerificationResource.Type.JAVASCRIPT){
							VerificationScriptResource scriptResource = null;
							try {
								// Parameters are attached only when both the vendor key and the
								// parameter string are non-null and non-empty. If either is
								// missing, the script is registered with its URL alone.
								if(adVerificationVendorKey != null && adVerificationVendorKey.length() != 0 && adVerificationParameters != null && adVerificationParameters.length() != 0){
									scriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(adVerificationVendorKey, new URL(resource.getUrl()), adVerificationParameters);
								} else {
									// resource without parameters if vendor key or verification parameters is missing
									scriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL(resource.getUrl()));
								}
								// Reached only when new URL succeeded, so the found flag means at
								// least one resource from this verification was actually added.
								adVerificationScriptResources.add(scriptResource);
								isJavascriptVerificationResourceFound = true;
							} catch (MalformedURLException e) {
								// exception is thrown if resource URL is not correct
							}

						} else {
							// all other verification resources than javascript are not supported by the current implementation
							isOtherVerificationResourceFound = true;
						}
					}

					// Call verification not supported only once per VAST
					if (!isJavascriptVerificationResourceFound && isOtherVerificationResourceFound) {
						// Fires at most once per verification, and this can happen before a later
						// step in the constructor throws, so the pixel may be sent even when
						// session creation fails.
						callVerificationNotSupportedTrackingEvent(adVerification);
					}
				}
			}

			// When the markup itself loads the impression pixel, the impression is counted on load
			// and owned by JavaScript. Otherwise it is counted at begin-to-render and owned by
			// native code.
			ImpressionType impressionType = isImpressionPixelInAdMarkup ? ImpressionType.LOADED : ImpressionType.BEGIN_TO_RENDER;
			Owner impressionOwner = isImpressionPixelInAdMarkup ? Owner.JAVASCRIPT : Owner.NATIVE;
			Owner videoEventsOwner;

			// Ad markup has been flagged as video content
			if(isVideoAd) {
				// With videoEventsOwner set to NONE, non-video sessions declare no media event
				// source.
				videoEventsOwner = Owner.NATIVE;
			} else {
				videoEventsOwner = Owner.NONE;
			}

			CreativeType creativeType;

			// this is a WebView
			if(adView instanceof WebView){
				// A WebView is always HTML display, even when isVideoAd is true, and its context
				// gets no verification scripts from adVerificationScriptResources.
				creativeType = CreativeType.HTML_DISPLAY;
				adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, (WebView) adView, null, "");
			} else {
				// this is a native module, static or video
				if(isVideoAd){
					creativeType = CreativeType.VIDEO;
				} else {
					creativeType = CreativeType.NATIVE_DISPLAY;
				}
				// Native contexts get the cached library script, which may still be null, together
				// with all collected verification resources.
				adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, getOMLibraryScriptContent(), adVerificationScriptResources, null, "");
			}

			// Exceptions from configuration or context creation are IllegalArgumentException and
			// propagate to the catch block in startSession.
			adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, impressionType, impressionOwner, videoEventsOwner, false);

			currentAdSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
			// Ad events must be created before the session starts.
			currentAdEvents = AdEvents.createAdEvents(currentAdSession);

			if(creativeType == CreativeType.VIDEO){
				// Only a non-WebView view with isVideoAd set reaches this branch, because a
				// WebView is always HTML display.
				currentMediaEvents = MediaEvents.createMediaEvents(currentAdSession);
			}

			// Register adView and start session
			currentAdSession.registerAdView(adView);
			// The view is registered before start so that the session measures the correct view
			// from its first moment.
			currentAdSession.start();

		}

		/**
		 * Removes the map entry at once on the caller's thread, so getSession returns null and a
		 * new startSession for the same view can create a fresh session while the old one is still
		 * finishing. The finish itself is posted to the main looper.
		 */
		@Override
		public synchronized void stopSession() {
			// remove the instance from the map
			adViewSessionMap.remove(adView);

			if(currentAdSession != null){
				// The null check is repeated inside the runnable because two stop calls can each
				// post a finish, and only the first should call finish and clear the field.
				SCSUtil.getMainLooperHandler().post(new Runnable() {
					@Override
					public void run() {
						if(currentAdSession != null) {
							currentAdSession.finish();
							currentAdSession = null;
						}
					}
				});
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// region Video tracking events

		@Override
		public void onVideoAdLoaded(final float skipOffset, final boolean isAutoPlaying) {
			// The skip offset is in seconds and decides the VAST properties, e.g. 5.0 gives a
			// skippable ad that can be skipped after 5 s, while -1 gives a non-skippable ad. Both
			// cases use the standalone position.
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						if(currentAdEvents != null) {
							VastProperties vastProperties;
							if(skipOffset>=0){
								// skip offset >= 0 means that the ad is skippable
								vastProperties = VastProperties.createVastPropertiesForSkippableMedia(skipOffset, isAutoPlaying, Position.STANDALONE);
							}else{
								// skip offset < 0 means that the ad is not skippable
								vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(isAutoPlaying, Position.STANDALONE);
							}
							currentAdEvents.loaded(vastProperties);
							SCSLog.getSharedInstance().logDebug(TAG, "trigger onVideoAdLoaded for Open Measurement SDK");
						}
					} catch (IllegalArgumentException | IllegalStateException e) {
						SCSLog.getSharedInstance().logDebug(TAG, "Can not notify Open Measurement SDK of video ad loaded event: " + e.getMessage());
					}
				}
			});
		}

		/**
		 * Non-video loaded event. It does nothing if the ad events could not be created.
		 */
		@Override
		public void onAdLoaded() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						if(currentAdEvents != null) {
							currentAdEvents.loaded();
							SCSLog.getSharedInstance().logDebug(TAG, "trigger onAdLoaded for Open Measurement SDK");
						}
					} catch (IllegalArgumentException | IllegalStateException e) {
						SCSLog.getSharedInstance().logDebug(TAG, "Can not notify Open Measurement SDK of ad loaded event: " + e.getMessage());
					}
				}
			});
		}

		/**
		 * Reports the impression on the main looper, after any earlier posted events such as
		 * loaded. API exceptions are only logged.
		 */
		@Override
		public void onImpression() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						if(currentAdEvents != null) {
							currentAdEvents.impressionOccurred();
							SCSLog.getSharedInstance().logDebug(TAG, "trigger impression for Open Measurement SDK");
						}
					} catch (IllegalArgumentException | IllegalStateException e) {
						SCSLog.getSharedInstance().logDebug(TAG, "Can not notify Open Measurement SDK of impression: " + e.getMessage());
					}
				}
			});
		}

		/**
		 * Converts the interface's purpose enum to the Open Measurement enum by constant name, so
		 * both enums must share the same constant names or valueOf throws.
		 */
		@Override
		public void addFriendlyObstruction(final View obstructingView, final FriendlyObstructionPurpose reason) {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					synchronized (AdViewSessionImpl.this){
						// The conversion runs outside the try block, so an unmatched name is not
						// caught by the logging handler.
						com.iab.omid.library.smartadserver1.adsession.FriendlyObstructionPurpose friendlyObstructionPurpose = com.iab.omid.library.smartadserver1.adsession.FriendlyObstructionPurpose.valueOf(reason.toString());
						try {
							if(currentAdSession != null) {
								currentAdSession.addFriendlyObstruction(obstructingView, friendlyObstructionPurpose, null);
							}
						} catch (IllegalArgumentException | IllegalStateException e) {
							SCSLog.getSharedInstance().logDebug(TAG, "Can not add Open Measurement SDK friendly obstruction: " + e.getMessage());
						}
					}
				}
			});
		}

		/**
		 * Runs under the same session monitor as stopSession and addFriendlyObstruction, and does
		 * nothing once the ad session has been cleared.
		 */
		@Override
		public void removeFriendlyObstruction(final View obstructingView) {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					synchronized (AdViewSessionImpl.this){
						try {
							if(currentAdSession != null) {
								currentAdSession.removeFriendlyObstruction(obstructingView);
							}
						} catch (IllegalArgumentException | IllegalStateException e) {
							SCSLog.getSharedInstance().logDebug(TAG, "Can not remove Open Measurement SDK friendly obstruction: " + e.getMessage());
						}
					}
				}
			});
		}


		/**
		 * The start event is sent only for a positive duration, e.g. a duration of 0 sends
		 * nothing. The volume is passed through unchanged.
		 */
		@Override
		public void onVideoStart(final float mediaDuration, final float volume) {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						// Like every media callback below, this is a no-op unless media events
						// exist, and IllegalStateException is printed rather than logged.
						if(currentMediaEvents != null)
							if (mediaDuration > 0) {
								currentMediaEvents.start(mediaDuration, volume);
							}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Quartile and midpoint events only forward the call. The caller is responsible for
		 * calling them in playback order.
		 */
		@Override
		public void onVideoFirstQuartile() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try{
						if(currentMediaEvents != null)
							currentMediaEvents.firstQuartile();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onVideoMidPoint() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try{
						if(currentMediaEvents != null)
							currentMediaEvents.midpoint();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onVideoThirdQuartile() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try{
						if(currentMediaEvents != null)
							currentMediaEvents.thirdQuartile();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onVideoComplete() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try{
						if(currentMediaEvents != null)
							currentMediaEvents.complete();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onVideoPaused() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						if(currentMediaEvents != null)
							currentMediaEvents.pause();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onVideoResumed() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						if(currentMediaEvents != null)
							currentMediaEvents.resume();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onVideoSkipped() {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try{
						if(currentMediaEvents != null)
							currentMediaEvents.skipped();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onVolumeChange(final float volume) {
			SCSUtil.getMainLooperHandler().post(new Runnable() {
				@Override
				public void run() {
					try{
						if(currentMediaEvents != null)
							currentMediaEvents.volumeChange(volume);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Checks for media events before posting and again inside the runnable, mapping true to
		 * fullscreen and false to the normal player state.
		 */
		@Override
		public void onVideoFullScreen(final boolean isFullScreen) {
			if(currentMediaEvents != null){
				SCSUtil.getMainLooperHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							if(currentMediaEvents != null){
								PlayerState omState;
								if(isFullScreen){
									omState = PlayerState.FULLSCREEN;
								} else {
									omState = PlayerState.NORMAL;
								}
								currentMediaEvents.playerStateChange(omState);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		/**
		 * Every user interaction is reported as a click, whatever the user actually did.
		 */
		@Override
		public void onVideoUserInteraction(){
			if(currentMediaEvents != null){
				SCSUtil.getMainLooperHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							if(currentMediaEvents != null){
								currentMediaEvents.adUserInteraction(InteractionType.CLICK);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		// endregion
	}
	// endregion

	// region Verification tracking events
	private void callVerificationNotSupportedTrackingEvent(SCSVastAdVerification adVerification) {
		// Only tracking events named VERIFICATION_NOT_EXECUTED fire. Nothing is sent while
		// pixelManager is null, which is the case before initialize has been called.
		for(SCSVastAdVerificationEvent e : adVerification.getTrackingEvents()) {
			if(pixelManager != null && e.getEventName().equals(SCSConstants.AdVerificationEvent.VERIFICATION_NOT_EXECUTED.toString())) {
				// The not-supported code replaces the reason placeholder. A URL without the
				// placeholder is sent unchanged.
				String updatedURL = e.getEventUrl().replace(TRACKING_NOT_EXECUTED_MACRO, TRACKING_NOT_EXECUTED_VERIFICATION_NOT_SUPPORTED);
				pixelManager.callPixel(updatedURL, true);
			}
		}
	}
	// endregion
}
