package com.smartadserver.android.coresdk.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.webkit.URLUtil;

import com.smartadserver.android.coresdk.components.remoteconfig.SCSRemoteConfigManager;
import com.smartadserver.android.coresdk.components.remoteconfig.SCSRemoteConfigManagerListener;
import com.smartadserver.android.coresdk.components.remotelogger.SCSRemoteConfigurationErrorRemoteLogger;
import com.smartadserver.android.coresdk.util.identity.SCSIdentity;
import com.smartadserver.android.coresdk.util.logging.SCSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class allows to configure the SDK (siteId, networkId...)
 */
public class SCSConfiguration implements SCSRemoteConfigManagerListener {

    // region Specific exception definition

    /**
     * A custom exception subclass for signaling some issues during configuration of the SDK
     */
    public class ConfigurationException extends RuntimeException {
        /**
         * Constructor with a custom error message.
         *
         * @param errorMessage the error message.
         */
        ConfigurationException(String errorMessage) {
            super(errorMessage);
        }
    }

    // endregion

    // region Constants

    public static final String TAG = SCSConfiguration.class.getSimpleName();

    // endregion

    // region Members

    /**
     * Indicates if the logging is enabled for Smart SDK
     */
    private boolean loggingEnabled = false;

    /**
     * Indicates if transient IDs are allowed.
     */
    private boolean transientIdEnabled = true;

    /**
     * Indicates if location is be detected by SDK at ad fetching. If false, location information will be included at ad loading only if it has been forced via setting a location via the setForcedLocation
     * method or if another method is used to integrate user location corresponding to the ad request (one of the Smart bidder adapters using the AdMob SDK or the AppLovin SDK for example)
     */
    private boolean automaticLocationDetectionAllowed = false;

    /**
     * Location forced by the developer for targeting (null by default, can be set by application)
     */
    private Location forcedLocation = null;

    /**
     * Custom identifer set by the developer (null by default)
     */
    private String customIdentifier = null;

    /**
     * Base URL for requesting ads, provided by remote config
     */
    private String baseUrl = "https://mobile.smartadserver.com";

    /**
     * Manually set base URL (if set, it supersedes remote config values)
     */
    private String manualBaseUrl = null;

    /**
     * Identifier assigned to the application by Smart AdServer server when sign-up.
     */
    private int siteId = 0;


    /**
     * Current Network ID, provided by remote config (0 by default)
     */
    private int networkId = 0;

    /**
     * Associative array that stores additional POST parameters provided by remote config.
     */
    protected HashMap<String, Object> adCallAdditionalParametersPOST = new HashMap<String, Object>();

    /**
     * Associative array that stores additional GET parameters provided by remote config.
     */
    protected HashMap<String, String> adCallAdditionalParametersGET = new HashMap<String, String>();

    /**
     * Provides information about the deprecation of the SDK
     */
    boolean isDeprecated = false;

    private SCSRemoteConfigManager remoteConfigManager;


    // endregion

    /**
     * Protected constructor
     */
    protected SCSConfiguration() {
    }

    /**
     * Package-private constructor setting the local properties
     * @param loggingEnabled                        if the logging is enabled
     * @param automaticLocationDetectionAllowed     if automatic location detection by SDK is allowed
     * @param forcedLocation                        Location forced by the developer for targeting (null by default, may be set by application)
     * @param customIdentifier                      custom identifer set by the developer (null by default)
     */
    SCSConfiguration(boolean loggingEnabled, boolean automaticLocationDetectionAllowed, Location forcedLocation, String customIdentifier) {
        this.loggingEnabled = loggingEnabled;
        this.automaticLocationDetectionAllowed = automaticLocationDetectionAllowed;
        this.forcedLocation = forcedLocation;
        this.customIdentifier = customIdentifier;
    }


    // region Getters / setters for local properties

    /**
     * Indicates if the logging is enabled
     *
     * @return true if active else false
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) { this.loggingEnabled = loggingEnabled; }


    /**
     * Indicates if transient IDs are allowed. Set to true by default.
     */
    public boolean isTransientIdEnabled() {
        return transientIdEnabled;
    }

    public void setTransientIdEnabled(boolean transientIdEnabled) {
        this.transientIdEnabled = transientIdEnabled;
    }

    /**
     * Indicates if location is be detected by SDK at ad fetching. If false, location information will be included at ad loading only if it has been forced via setting a location via the setForcedLocation
     * method or if another method is used to integrate user location corresponding to the ad request (one of the Smart bidder adapters using the AdMob SDK or the AppLovin SDK for example)
     * false by default (automatic detection disabled)
     */
    public boolean isAutomaticLocationDetectionAllowed() {
        return automaticLocationDetectionAllowed;
    }

    public void setAutomaticLocationDetectionAllowed(boolean automaticLocationDetectionAllowed) {
        this.automaticLocationDetectionAllowed = automaticLocationDetectionAllowed;
    }

    /**
     * Get the location that has been currently set by the developer for targeting
     *
     * @return  the location
     */
    public Location getForcedLocation() {
        return forcedLocation;
    }

    public void setForcedLocation(Location forcedLocation) {
        this.forcedLocation = forcedLocation;
    }

    /**
     * Get the custom identifer set by the developer for the session
     *
     * @return  the custom identifer
     */
    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    /**
     * Base URL for requesting ads, may be provided by remote config or manually set using the same setter with validation. Remote config value is overriden by manual value, if any.
     * @return the base URL in use
     */
    public String getBaseUrl() {
        return isUsingManualBaseUrl() ? manualBaseUrl : baseUrl;
    }

    @Deprecated
    public void setBaseUrl(String baseUrl) {
        setManualBaseUrl(baseUrl);
    }

    /**
     * Sets the base URL for ad calls.
     * @param manualBaseUrl The base URL to be used for ad calls. If empty string or null, value provided by remote config is used instead.
     */
    public void setManualBaseUrl(String manualBaseUrl) {
        // A null clears the manual URL so remote config wins again; a non-null string that fails
        // URLUtil validation is silently ignored and the previous value stays.
        if (manualBaseUrl == null || URLUtil.isValidUrl(manualBaseUrl)) {
            this.manualBaseUrl = manualBaseUrl;
        }
    }

    public boolean isUsingManualBaseUrl() {
        // An empty string counts as not set, so getBaseUrl falls back to the remote config value
        // even if one was stored.
        return this.manualBaseUrl != null && manualBaseUrl.length() > 0;
    }

    /**
     * Identifier assigned to the application by Smart AdServer server when sign-up.
     */
    public int getSiteId() {
        return siteId;
    }

    void setSiteId(int siteId) {
        this.siteId = siteId;
    }


    /**
     * Current Network ID, provided by remote config (0 by default)
     */
    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    /**
     * Associative array that stores additional POST parameters provided by remote config.
     */
    public Map<String, Object> getAdCallAdditionalParametersPOST() {
        return adCallAdditionalParametersPOST;
    }

    /**
     * Associative array that stores additional GET parameters provided by remote config.
     */
    public Map<String, String> getAdCallAdditionalParametersGET() {
        return adCallAdditionalParametersGET;
    }

    /**
     *  Returns a string with comma-separated framework ids if there are any
     *  @return a string of comma-separated framework ids from remote config, or null if there are none
     */
    public String getIabFrameworksIfAny() {
        try {
            if(adCallAdditionalParametersPOST.containsKey("iabFrameworks")) {
                // The list is expected under "iabFrameworks" in the POST parameters; a wrong type
                // throws a ClassCastException that the catch turns into a null result.
                ArrayList<Integer> iabFrameworks = (ArrayList<Integer>) adCallAdditionalParametersPOST.get("iabFrameworks");
                // List.toString gives "[1, 2, 3]"; stripping the brackets and spaces yields
                // "1,2,3". An empty list yields "" rather than null.
                String strValue = iabFrameworks.toString();
                strValue = strValue.replace("[", "");
                strValue = strValue.replace("]", "");
                strValue = strValue.replace(" ", "");
                return strValue;
            }
        } catch (Exception e) {}

        return null;
    }

    // endregion

    /**
     * Public method to call to authorize the SDK and to specify which siteId is in use.
     * This step is mandatory.
     *
     * @param context   current context
     * @param siteId    The siteId
     * @deprecated please use the main configure(Context context, int siteId, SCSRemoteConfigManager remoteConfigManager) method
     */
    @Deprecated
    protected void configureWithSiteId(Context context, int siteId) throws ConfigurationException {
        // The placeholder segments stay literal here; SCSRemoteConfigManager receives them
        // unchanged together with the query parameters.
        final String securedRemoteConfigMicroservice = "https://sdk.sascdn.com/api/config/sdkVersionIdPlaceholder/siteIdPlaceholder";
        // getQueryStringParameters reads siteId from this object, which configure has not yet set,
        // so the "siteid" parameter is overwritten with the id being configured.
        HashMap<String, String> queryStringParameters = getQueryStringParameters();
        queryStringParameters.put("siteid", String.valueOf(siteId));
        configure(context, siteId, new SCSRemoteConfigManager(this, securedRemoteConfigMicroservice, queryStringParameters));
    }

    /**
     * Configure method for the delegate tag
     *
     * @param context               current context
     * @param siteId                the searched site id
     * @param remoteConfigManager   the configuration manager for providing configuration
     */
    protected synchronized void configure(Context context, int siteId, SCSRemoteConfigManager remoteConfigManager) throws ConfigurationException {

        // check siteId
        if (siteId<=0) throw new ConfigurationException("Invalid siteID: must be > 0.");

        // initialize SDK if needed
        SCSUtil.initSDK(context);

        // siteId is set only after validation and SDK init, so an invalid id leaves the previous
        // configuration untouched.
        this.siteId = siteId;

        // Assigning the manager is what makes isConfigured return true, and must precede the
        // fetch, which does nothing while the manager is null.
        this.remoteConfigManager = remoteConfigManager;

        // fetch remote config
        fetchRemoteConfiguration();
    }

    /**
     * Getter of the SCSIdentity class
     */
    public SCSIdentity getIdentity() {
        // Throws rather than building an identity without a context; configure must have run
        // initSDK first.
        if (SCSUtil.getLastKnownApplicationContext() == null) {
            throw new IllegalStateException("Application context is null and was not initialized");
        }
        return new SCSIdentity(SCSUtil.getLastKnownApplicationContext(), getCustomIdentifier());
    }

    /**
     * Fetches Smart's remote configuration without forcing a new remote fetch
     */
    public void fetchRemoteConfiguration() {
        fetchRemoteConfiguration(false);
    }

    /**
     * Fetches Smart's remote configuration. Cached config may be used instead of actual remote fetch, depending on the value of the @param force
     * @param force force making a new fetch with the remote config server (and save new values)
     *              If set to false, remote fetch will only be run if the last one was too long ago. If set to true, remote fetch will be run no matter the last fetch's date.
     */
    public void fetchRemoteConfiguration(boolean force) {
        // Before configure there is no manager, so fetching is a silent no-op.
        if (remoteConfigManager != null) {
            remoteConfigManager.fetchRemoteConfiguration(force);
        }
    }

    /**
     * Return a hashmap of the query string parameters that will be used when fetching the remote configuration
     *
     * @return  a hashmap of query string parameters
     */
    protected HashMap<String, String> getQueryStringParameters() {
        HashMap<String, String> queryStringParameters = new HashMap<String, String>();

        // siteid parameter
        queryStringParameters.put("siteid", String.valueOf(siteId));

        return queryStringParameters;
    }

    /**
     * @return true if was configured successfully
     */
    public boolean isConfigured() {
        return remoteConfigManager != null;
    }

    /**
     * Parses the config object received from the remote web server and updates configuration (if any updatable element is contained in passed configurationMap object).
     *
     * @param configurationMap the received remote configuration
     */
    protected void updateConfiguration(Map<String, Object> configurationMap, Map<String, Object> specificConfig) {
        // Integer.MAX_VALUE as current version means no remote "latestSDKVersionId" can exceed it,
        // so this path never marks the SDK deprecated, and no errors are logged.
        updateConfiguration(configurationMap, specificConfig, null, Integer.MAX_VALUE);
    }

    /**
     * Parses the config object received from the remote web server and updates configuration (if any updatable element is contained in passed configurationMap object).
     *
     * @param configurationMap the received remote configuration
     * @param logger a logger on which to report errors that occur during the update (undefined config parameters, type errors, etc.). If nil, the logger is not used.
     * @param currentVersion the current SDK version id, compared to the latest one from remote config
     */
    protected void updateConfiguration(Map<String, Object> configurationMap, Map<String, Object> specificConfig, SCSRemoteConfigurationErrorRemoteLogger logger, int currentVersion) {
        // Reset first so a config without a newer version clears a deprecation flag left by an
        // earlier update.
        isDeprecated = false;

        final String LATEST_SDKVERSION_ID = "latestSDKVersionId";
        Object latestSDKVersionIdObject = configurationMap.get(LATEST_SDKVERSION_ID);
        if (latestSDKVersionIdObject instanceof Integer) {
            Integer latestSDKVersionId = (Integer) latestSDKVersionIdObject;
            // Deprecated only when the remote id is strictly greater; an equal id counts as
            // current.
            if (latestSDKVersionId.intValue() >  currentVersion) {
                isDeprecated = true;
                Log.w("SCSLibrary", "[SmartAdServer] Warning: a newer version of the SDK exists!");

                // Display warning message form remote configuration in the logs
                final String LATEST_SDKVERSION_MESSAGE = "latestSDKMessage";
                Object latestSDKVersionMessageObject = configurationMap.get(LATEST_SDKVERSION_MESSAGE);
                if (latestSDKVersionMessageObject instanceof String) {
                    String latestSDKVersionMessage = (String) latestSDKVersionMessageObject;
                    if (!latestSDKVersionMessage.isEmpty()) {
                        Log.w("SCSLibrary", "[SmartAdServer] " + latestSDKVersionMessage);
                    }
                }
            }
        }

        // Network ID
        final String PARAM_NETWORK_ID = "networkId";

        Object networkIdObject = configurationMap.get(PARAM_NETWORK_ID);
        // A missing, non-integer, or non-positive networkId keeps the previous value and is
        // reported through the logger.
        if (networkIdObject instanceof Integer && ((Integer) networkIdObject).intValue() > 0) {
            networkId = ((Integer) networkIdObject).intValue();
        }
        else if (logger != null) {
            logger.logWrongSiteIDError();
        }


        // update base URL for requesting ads, if provided
        final String PARAM_AD_CALL_BASE_URL = "adCallBaseURL";

        Object adCallBaseUrlObject = configurationMap.get(PARAM_AD_CALL_BASE_URL);
        if (adCallBaseUrlObject instanceof String) {
            String adCallBaseURLStr = (String) adCallBaseUrlObject;
            // Invalid or empty URLs keep the previous baseUrl; a manual URL still overrides
            // whatever is stored here.
            if (adCallBaseURLStr.length() > 0 && URLUtil.isValidUrl(adCallBaseURLStr)) {
                baseUrl = adCallBaseURLStr;
            }
        }

        // additional ad call parameters, if provided
        final String PARAM_AD_CALL_ADDITIONAL_PARAMETERS = "adCallAdditionalParameters";


        Object adCallAdditionalParametersObject = configurationMap.get(PARAM_AD_CALL_ADDITIONAL_PARAMETERS);
        if (adCallAdditionalParametersObject instanceof Map<?, ?>) {
            Map<?, ?>adCallAdditionalParametersDictionary = (Map<?, ?>) adCallAdditionalParametersObject;

            try {
                Object adCallAdditionalParametersDictionaryPostObject = adCallAdditionalParametersDictionary.get("post");
                if (adCallAdditionalParametersDictionaryPostObject instanceof Map<?, ?>) {
                    Map<String, Object> adCallAdditionalParametersPOSTDictionary = (Map<String, Object>) adCallAdditionalParametersDictionaryPostObject;
                    // POST parameters are replaced wholesale by a copy, so keys from an earlier
                    // config disappear.
                    adCallAdditionalParametersPOST = new HashMap<String, Object>(adCallAdditionalParametersPOSTDictionary);
                } else {
                    // An absent "post" entry is not an error; only a present value of the wrong
                    // type is reported.
                    if (logger != null && adCallAdditionalParametersDictionaryPostObject != null) {
                        logger.logInvalidAdditionalParameters(SCSRemoteConfigurationErrorRemoteLogger.AdCallAdditionalParametersType.POST);
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.logInvalidAdditionalParameters(SCSRemoteConfigurationErrorRemoteLogger.AdCallAdditionalParametersType.POST);
                }
            }

            try {
                Object adCallAdditionalParametersDictionaryGetObject = adCallAdditionalParametersDictionary.get("get");
                if (adCallAdditionalParametersDictionaryGetObject instanceof Map<?, ?>) {
                    Map<String, Object> adCallAdditionalParametersGetDictionary = (Map<String, Object>) adCallAdditionalParametersDictionaryGetObject;
                    boolean valueError = false;
                    // Unlike POST, GET entries are merged into the existing map, so keys from
                    // earlier configs persist; non-string values are skipped but other keys still
                    // apply.
                    for (String key: (Set<String>) adCallAdditionalParametersGetDictionary.keySet()) {
                        if (adCallAdditionalParametersGetDictionary.get(key) instanceof String) {
                            adCallAdditionalParametersGET.put(key, (String)adCallAdditionalParametersGetDictionary.get(key));
                        } else {
                            valueError = true;
                        }
                    }


                    if (valueError) {
                        if (logger != null) {
                            logger.logInvalidAdditionalParameters(SCSRemoteConfigurationErrorRemoteLogger.AdCallAdditionalParametersType.GET);
                        }
                    }
                } else {
                    if (logger != null && adCallAdditionalParametersDictionaryGetObject != null) {
                        logger.logInvalidAdditionalParameters(SCSRemoteConfigurationErrorRemoteLogger.AdCallAdditionalParametersType.GET);
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.logInvalidAdditionalParameters(SCSRemoteConfigurationErrorRemoteLogger.AdCallAdditionalParametersType.GET);
                }
            }
        }
        else {
            // A null argument to the logger marks the whole additional-parameters object as
            // invalid rather than one of its parts.
            if (adCallAdditionalParametersObject != null && logger != null) {
                logger.logInvalidAdditionalParameters(null);
            }
        }

        SCSLog.getSharedInstance().logDebug(TAG, "configuration successful updated with networkId=" + networkId + " / baseUrl=" + baseUrl);
    }


    // region Object equality

    @Override public boolean equals(Object o) {

        // shortcut to reference equality
        if (this == o) return true;

        // moreover, must be a subclass also, else not same.
        if (!(o instanceof SCSConfiguration)) return false;

        // Cast to the actual class, now that we know it is of this type
        SCSConfiguration that = (SCSConfiguration) o;

        // test anything relevant
        return (loggingEnabled == that.loggingEnabled &&
                automaticLocationDetectionAllowed == that.automaticLocationDetectionAllowed &&
                (forcedLocation == null ? that.forcedLocation == null : this.forcedLocation.equals(that.forcedLocation)) &&
                (customIdentifier == null ? that.customIdentifier == null : this.customIdentifier.equals(that.customIdentifier)) &&
                (baseUrl == null ? that.baseUrl == null : this.baseUrl.equals(that.baseUrl)) &&
                siteId == that.siteId && networkId == that.networkId);
    }

    /**
     * The hashCode method is designed for use in hash tables, and its contract should be kept, even if it is not used here
     * (hashCodes for equal objects must be full equal)  => use a similar test as in equals
     *
     * @return the int that is the hashCode for this instance
     */
    @Override public int hashCode() {
        // Uses the same fields as equals so equal objects hash equally; the additional parameter
        // maps and transientIdEnabled are in neither.
        return Arrays.hashCode(
                new Object[]{
                        loggingEnabled,
                        automaticLocationDetectionAllowed,
                        forcedLocation,
                        customIdentifier,
                        baseUrl,
                        siteId,
                        networkId
                });
    }

    // endregion

    // region SCSRemoteConfigManagerListener

    @Override
    public void onConfigurationFetched(Map<String, Object> smartConfig, Map<String, Object> specificConfig) {
        updateConfiguration(smartConfig, specificConfig);
    }

    @Override
    public void onConfigurationFetchFailed(Exception e) {
        SCSLog.getSharedInstance().logError("Unable to fetch remote configuration: " + e.toString());

        // An invalid config is not retried; any other failure schedules one retry after 5000 ms,
        // and each later failure schedules another.
        if (!(e instanceof SCSRemoteConfigManager.InvalidRemoteConfigException)) {
            // Retry later
            Long retryAfter = SCSConstants.RemoteConfig.AUTO_RETRY_DELAY;
            SCSLog.getSharedInstance().logDebug(TAG, "configuration fetch failed because of a network error, retrying in " + retryAfter + "ms");
            // A new Timer is created per failure and its thread is not cancelled after the task
            // runs.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchRemoteConfiguration();
                }
            }, retryAfter);
        }
    }

    // endregion
}
