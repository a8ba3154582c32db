package com.smartadserver.android.instreamsdk.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.components.openmeasurement.SCSOpenMeasurementManager;
import com.smartadserver.android.coresdk.components.remoteconfig.SCSRemoteConfigManager;
import com.smartadserver.android.coresdk.util.SCSConfiguration;
import com.smartadserver.android.coresdk.util.SCSLibraryInfo;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.identity.SCSIdentity;
import com.smartadserver.android.coresdk.util.location.SCSLocationManagerDataSource;
import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.coresdk.util.logging.SCSLogDataSource;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRule;
import com.smartadserver.android.instreamsdk.adrules.SVSAdRuleData;
import com.smartadserver.android.instreamsdk.components.remotelogger.SVSRemoteLogger;
import com.smartadserver.android.instreamsdk.components.remotelogger.SVSRemoteLoggerManager;
import com.smartadserver.android.instreamsdk.model.adplayerconfig.SVSAdPlayerConfiguration;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * SVSConfiguration contains all info about the configuration. See {@link SVSConfiguration#configure(Context, int)} for details about configuration options.
 */
public class SVSConfiguration extends SCSConfiguration implements SCSLogDataSource, SCSLocationManagerDataSource {

    static {
        // Runs once when the class is first loaded and logs both SDK versions and revisions by
        // substituting the placeholders in the template.
        Log.d(
                SVSConstants.VIDEO_SDK_NAME,
                "[VideoAds] Smart-Video-SDK VIDEO_VERSION (VIDEO_REVISION) / Smart-Core-SDK CORE_VERSION (CORE_REVISION)"
                        .replace("VIDEO_VERSION", SVSLibraryInfo.getSharedInstance().getVersion())
                        .replace("VIDEO_REVISION", SVSLibraryInfo.getSharedInstance().getRevision())
                        .replace("CORE_VERSION", SCSLibraryInfo.getSharedInstance().getVersion())
                        .replace("CORE_REVISION", SCSLibraryInfo.getSharedInstance().getRevision())
        );
    }

    /**
     * Lazily created and guarded by the class lock so concurrent callers get the same instance.
     */
    public static synchronized SVSConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SVSConfiguration();
        }

        return sharedInstance;
    }

    /**
     * Configure the SDK.
     *
     * @param applicationContext The application context
     * @param siteID             The site id.
     */
    public synchronized void configure(Context applicationContext, int siteID) throws SCSConfiguration.ConfigurationException {
        // Configuring again only refreshes the remote configuration; the context and site id
        // passed on later calls are not applied.
        if (isConfigured()) {
            fetchRemoteConfiguration();
        } else {
            // Open Measurement is initialized only on the first successful configuration, after
            // the base configuration is set.
            super.configure(applicationContext, siteID, remoteConfigManagerForSiteID(applicationContext, siteID));

            SCSOpenMeasurementManager.getInstance().initialize(applicationContext, SVSLibraryInfo.getSharedInstance().getVersion(), SVSConstants.OpenMeasurement.PARTNER_NAME);
        }
    }

    private SCSRemoteConfigManager remoteConfigManagerForSiteID(Context applicationContext, int siteID) {

        // Fills both URL placeholders, e.g. site id 1234 gives a path ending in "/3059/1234".
        String remoteConfigURLString = SVSConstants.RemoteConfig.URL.replace("VERSIONID_PLACEHOLDER", "" + SVSConstants.SDK_VERSION_ID).replace("SITEID_PLACEHOLDER", "" + siteID);

        return new SCSRemoteConfigManager(applicationContext, this, remoteConfigURLString, null, SVSConstants.SDK_VERSION_ID);
    }

    /* package-private constructor */
    SVSConfiguration() {
        super();
    }
    /* --- default ad rules management --- */

    private SVSAdRule[] defaultAdRules =
            new SVSAdRule[] {
                    new SVSAdRule(0, -1,
                            new SVSAdRuleData[]{
                                    SVSAdRuleData.createPrerollAdRuleData(1, Integer.MAX_VALUE),
                                    SVSAdRuleData.createPostrollAdRuleData(1, Integer.MAX_VALUE)
                            }
                    ),
                    new SVSAdRule(-1, -1,
                            new SVSAdRuleData[]{
                                    SVSAdRuleData.createPrerollAdRuleData(1, Integer.MAX_VALUE)
                            }
                    )
            };

    /**
     * The {@link SVSAdRule}s used globally by default.
     * Default value: a rule with one preroll and one postroll, followed by a rule with one preroll.
     */
    public SVSAdRule[] getDefaultAdRules() {
        // Returns the held array itself, so changes to its elements alter the global defaults.
        return defaultAdRules;
    }

    /**
     * Sets the value for the {@link SVSAdRule}s to use globally by default.
     */
    public void setDefaultAdRules(SVSAdRule[] defaultAdRules) {
        // Replaces the defaults as given, with no copy or null check.
        this.defaultAdRules = defaultAdRules;
    }

    /* --- default adplayer configuration management --- */

    private SVSAdPlayerConfiguration defaultAdPlayerConfiguration = new SVSAdPlayerConfiguration();

    /**
     * The {@link SVSAdPlayerConfiguration} used globally by default.
     * Default value: a new {@link SVSAdPlayerConfiguration}.
     */
    public SVSAdPlayerConfiguration getDefaultAdPlayerConfiguration() {
        return defaultAdPlayerConfiguration;
    }

    /**
     * Sets the value for the {@link SVSAdPlayerConfiguration} to use globally by default.
     */
    public void setDefaultAdPlayerConfiguration(SVSAdPlayerConfiguration defaultAdPlayerConfiguration) {
        this.defaultAdPlayerConfiguration = defaultAdPlayerConfiguration;
    }


    @Override
    public SCSIdentity getIdentity() {
        // Identity is built from the last known application context rather than a stored one, and
        // fails loudly if none has been recorded yet.
        Context applicationContext = SCSUtil.getLastKnownApplicationContext();

        if (applicationContext == null) {
            throw new IllegalStateException("Application context is null and was not initialized");
        }

        return new SCSIdentity(applicationContext, false, getCustomIdentifier());
    }

    /**
     * Object equality
     *
     * @param o the object to check equality with
     * @return true if the objects are considered equal
     */
    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        if (!(o instanceof SVSConfiguration)) return false;
        if (!super.equals(o)) return false;
        SVSConfiguration that = (SVSConfiguration) o;
        // Ad rules are compared element by element, matching Arrays.hashCode in hashCode() so
        // equal objects hash equally.
        return Arrays.equals(defaultAdRules, that.defaultAdRules) && (defaultAdPlayerConfiguration != null ? defaultAdPlayerConfiguration.equals(that.defaultAdPlayerConfiguration) : that.defaultAdPlayerConfiguration == null);
    }

    /**
     * Object Hash code
     *
     * @return the object hash code
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), Arrays.hashCode(defaultAdRules), defaultAdPlayerConfiguration);
    }

    /* --- private variables --- */

    private static SVSConfiguration sharedInstance;


    /* --- SCSLogDataSource implementation --- */

    /**
     * @param level the log level
     * @return true if logging is enabled or the level is ERROR
     */
    @Override
    public boolean isLogEnabled(@NonNull SCSLog.Level level) {
        // Error-level messages are always logged, even with logging disabled.
        return isLoggingEnabled() || level == SCSLog.Level.ERROR;
    }

    @Override
    public void setLoggingEnabled(boolean loggingEnabled) {
        super.setLoggingEnabled(loggingEnabled);
    }

    /**
     * This internal method is used by the remote configuration logic to update the configuration keys based on the remote keys values.
     *
     * @param configurationKeyValues       local configuration key-values.
     * @param remoteConfigurationKeyValues remote configuration key-values.
     */
    @Override
    protected void updateConfiguration(Map<String, Object> configurationKeyValues, Map<String, Object> remoteConfigurationKeyValues) {
        if (remoteConfigurationKeyValues != null) {
            // A "logger" entry configures the remote logger only when it is a map; any other type
            // is ignored.
            if (remoteConfigurationKeyValues.containsKey("logger")) {
                Object o = remoteConfigurationKeyValues.get("logger");
                if (o instanceof Map) {
                    SVSRemoteLogger.getSharedInstance().configureFromRemoteConfig((Map<String, Object>) o);
                }
            }
        }

        // The base update always runs, whether or not remote values or a logger entry were
        // present.
        super.updateConfiguration(configurationKeyValues, remoteConfigurationKeyValues, new SVSRemoteLoggerManager(null), SVSConstants.SDK_VERSION_ID);
    }
}
