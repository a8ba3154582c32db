package com.smartadserver.android.library.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.smartadserver.android.coresdk.components.openmeasurement.SCSOpenMeasurementManager;
import com.smartadserver.android.coresdk.components.remoteconfig.SCSRemoteConfigManager;
import com.smartadserver.android.coresdk.util.SCSConfiguration;
import com.smartadserver.android.coresdk.util.SCSLibraryInfo;
import com.smartadserver.android.coresdk.util.location.SCSLocationManagerDataSource;
import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.coresdk.util.logging.SCSLogDataSource;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.util.logging.SASLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Display SDK configuration singleton layered on the core SCSConfiguration; it also serves as the
 * log and location data source for the core components.
 */
public class SASConfiguration extends SCSConfiguration implements SCSLogDataSource, SCSLocationManagerDataSource {

    static {
        // log the Smart Display SDK and core SDK versions as debugging information
        Log.d("SASLibrary", "[SmartAdServer] Smart-Display-SDK DISPLAY_VERSION (DISPLAY_REVISION) / Smart-Core-SDK CORE_VERSION (CORE_REVISION)"
                .replace("DISPLAY_VERSION", SASLibraryInfo.getSharedInstance().getVersion())
                .replace("DISPLAY_REVISION", SASLibraryInfo.getSharedInstance().getRevision())
                .replace("CORE_VERSION", SCSLibraryInfo.getSharedInstance().getVersion())
                .replace("CORE_REVISION", SCSLibraryInfo.getSharedInstance().getRevision()));
    }

    /**
     * Created lazily by getSharedInstance, which is synchronized, so a single instance exists per
     * class loader.
     */
    private static SASConfiguration sharedInstance = null;

    /**
     * Network call timeout in milliseconds, 10000 (10 s) by default; setAdCallTimeout keeps it
     * above zero.
     */
    private int adCallTimeout = 10000;

    /**
     * True by default; setPrimarySdk switches the SDK to secondary use.
     */
    private boolean isPrimarySdk = true;

    /**
     * Package-private so that callers outside this package go through getSharedInstance.
     */
    SASConfiguration() {
        super();

        // specific params for Display SDK
        List<Integer> iabFrameworks = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 7)); // available IAB frameworks
        // The framework list is sent in the POST body of every ad call, on top of the parameters
        // set up by the core constructor.
        adCallAdditionalParametersPOST.put("iabFrameworks", iabFrameworks);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static SASConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SASConfiguration();
        }

        return sharedInstance;

    }

    @Override
    protected HashMap<String, String> getQueryStringParameters() {
        // The core parameters are kept and only the Display SDK version is added under the
        // "version" key.
        HashMap<String, String> queryStringParameters = super.getQueryStringParameters();
        // add the specific version parameter for the Display SDK
        queryStringParameters.put(SASConstants.RemoteConfig.DISPLAY_SDK_VERSION_PARAMETER, SASLibraryInfo.getSharedInstance().getVersion());
        return queryStringParameters;
    }

    /**
     * Configures the SDK, starting with the remote configuration download process.
     * Equivalent to {@link SASConfiguration#configure(Context, int)}.
     * @param context the context on which the SDK is used.
     * @param siteID the site ID on which the SDK is used.
     * @param baseURL This argument is ignored.
     * @throws ConfigurationException if the configuration fails.
     */
    public void configure(Context context, int siteID, String baseURL) throws ConfigurationException {
        // baseURL is dropped on purpose; configuration depends only on the context and the site
        // ID.
        configure(context, siteID);
    }

    /**
     * Configures the SDK, starting with the remote configuration download process.
     * Note that you must call this method in order to enable remote settings for a siteid.
     * @param context the context on which the SDK is used.
     * @param siteID the site ID on which the SDK is used.
     * @throws ConfigurationException if the configuration fails.
     */
    public synchronized void configure(Context context, int siteID) throws ConfigurationException {
        // A second call leaves the site ID and the managers as they are and only refreshes the
        // remote configuration. A different siteID passed here is therefore ignored.
        if (isConfigured()) {
            // SCSConfiguration is already configured, only refresh the remote configuration.
            fetchRemoteConfiguration();
        } else {
            // Core configuration runs first, so isConfigured() is true from here on, even if the
            // ExoPlayer check below throws.
            super.configure(context, siteID, remoteConfigManagerForSiteID(context, siteID));

            // verify that a dependency to ExoPlayer isn't missing
            try {
                // Instantiating an ExoPlayer class forces it to load, so a missing dependency
                // fails here at configure time and not later during ad playback. The instance
                // itself is not used.
                DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
            } catch (NoClassDefFoundError exception) {
                // An unchecked exception stops the app; ConfigurationException is not used for
                // this case.
                throw new RuntimeException("Missing dependency to the ExoPlayer library required by the Smart Display SDK. For more information please check the documentation: https://documentation.vendor.example/displaySDK/android/gettingstarted.html.");
            }

            // initialize the SCSOpenMeasurementManager
            SCSOpenMeasurementManager scsOpenMeasurementManager = SCSOpenMeasurementManager.getInstance();
            // Runs only on the first configuration, so Open Measurement is initialized at most
            // once through this path.
            scsOpenMeasurementManager.initialize(context, SASLibraryInfo.getSharedInstance().getVersion(), SASConstants.OpenMeasurement.PARTNER_NAME);
        }
    }

    /**
     * Factory method for a SCSRemoteConfigManager configured for the input siteID
     * @param siteID the site ID used to build the remote configuration URL
     * @return a SCSRemoteConfigManager, one instance for one siteID
     */
    private SCSRemoteConfigManager remoteConfigManagerForSiteID(Context context, int siteID) {
        // Both placeholders are substituted. For example, version id 3061 and site 1234 give
        // ".../api/config/3061/1234".
        String confUrl = SASConstants.RemoteConfig.URL
                .replace("VERSIONID_PLACEHOLDER", String.valueOf(SASConstants.SDK_VERSION_ID))
                .replace("SITEID_PLACEHOLDER", String.valueOf(siteID));

        // A new manager is built on every call, but configure only calls this on its first pass.
        return new SCSRemoteConfigManager(context, this, confUrl, null, SASConstants.SDK_VERSION_ID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check accepts subclasses, and all field comparison is left to the core
        // equals.
        if (!(o instanceof SASConfiguration)) return false;

        return super.equals(o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes only the core hash, which stays consistent with equals because no field of this
        // class takes part in it.
        return Objects.hash(
                super.hashCode());
    }

    //region SCSLogDataSource interface
    @Override
    public boolean isLogEnabled(SCSLog.Level level) {
        // Errors are always logged, even when logging is disabled; other levels follow the logging
        // flag.
        return isLoggingEnabled() || level == SCSLog.Level.ERROR;
    }
    //endregion

    //region setters/getters expected by SCSLogDataSource and SCSLocationManagerDataSource interfaces
    /**
     * Indicates if the logging is enabled.
     * @return true if the logging is enabled, false otherwise.
     */
    public boolean isLoggingEnabled() {
        return super.isLoggingEnabled();
    }

    /**
     * Enables or disables the logging.
     * @param loggingEnabled true to enable logging, false to disable it.
     */
    public void setLoggingEnabled(boolean loggingEnabled) {
        super.setLoggingEnabled(loggingEnabled);
    }

    /**
     * Indicates if the automatic location detection (detection not forced by the publisher) is allowed.
     * @return true if the automatic location detection is allowed, false otherwise.
     */
    public boolean isAutomaticLocationDetectionAllowed() {
        return super.isAutomaticLocationDetectionAllowed();
    }

    /**
     * Allows or disallows the automatic location detection (detection not forced by the publisher).
     * @param automaticLocationDetectionAllowed true to allow automatic location detection, false to disallow it.
     */
    public void setAutomaticLocationDetectionAllowed(boolean automaticLocationDetectionAllowed) {
        super.setAutomaticLocationDetectionAllowed(automaticLocationDetectionAllowed);
    }

    /**
     * Retrieves the location detected or forced by the publisher. May be null.
     * @return the location detected or forced by the publisher. May be null.
     */
    public Location getForcedLocation() {
        return super.getForcedLocation();
    }

    /**
     * Forces a specific location on the SDK. null value is accepted to recover the automatic location capacity.
     * @param forcedLocation the forced location.
     */
    public void setForcedLocation(Location forcedLocation) {
        super.setForcedLocation(forcedLocation);
    }

    /**
     * A custom identifier allowing users to link instances of a given app (instances on different devices with the same install ID).
     * @return the custom identifier, may be null.
     */
    public String getCustomIdentifier() {
        return super.getCustomIdentifier();
    }

    /**
     * Set a custom identifier allowing users to link instances of your app (instances on different devices with the same install ID).
     * @param customIdentifier the custom identifier, may be null to remove it.
     */
    public void setCustomIdentifier(String customIdentifier) {
        super.setCustomIdentifier(customIdentifier);
    }
    //endregion

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateConfiguration(Map<String, Object> remoteConfig, Map<String, Object> specificRemoteConfig) {
        // A null specific config skips the logger setup but is still passed to the core update
        // below.
        if (specificRemoteConfig != null) {
            // specific handling of a Map<String, Object> for the remote logger configuration
            if (specificRemoteConfig.containsKey("logger") && specificRemoteConfig.get("logger") instanceof Map) {
                // The logger entry is handed over only when it is a Map, so the unchecked cast
                // cannot fail.
                SASRemoteLogger.getSharedInstance().configureFromRemoteConfig((Map<String, Object>) specificRemoteConfig.get("logger"));
            }
        }

        // Core handling always runs, and after the remote logger has been configured from the
        // specific config.
        super.updateConfiguration(remoteConfig, specificRemoteConfig, new SASRemoteLoggerManager(), SASConstants.SDK_VERSION_ID);
    }

    /**
     * Sets the network calls timeout (in ms)
     * @param adCallTimeout the timeout in ms, must be greater than 0
     */
    public void setAdCallTimeout(int adCallTimeout) {
        // Zero and negative values are rejected with an error log, and the previous timeout stays
        // in place.
        if (adCallTimeout > 0) {
            this.adCallTimeout = adCallTimeout;
        } else {
            SASLog.getSharedInstance().logError("The adCallTimeout value must be > 0.");
        }
    }

    /**
     * Returns the network calls timeout (in ms)
     * @return the network calls timeout (in ms)
     */
    public int getAdCallTimeout() {
        return adCallTimeout;
    }

    /**
     * Return true if the SDK is used as a primary SDK (default : true)
     *
     * @return true if the SDK is used as a primary SDK
     */
    public boolean isPrimarySdk() {
        return isPrimarySdk;
    }

    /**
     * Allow the SDK to be used as a primary / secondary SDK.
     * true : primary (default) <br/>
     * false : secondary SDK
     *
     * @param primarySdk define if the SDK can be used as a primary SDK or a secondary SDK
     */
    public void setPrimarySdk(boolean primarySdk) {
        isPrimarySdk = primarySdk;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setManualBaseUrl(String manualBaseUrl) {
        super.setManualBaseUrl(manualBaseUrl);
    }
}
