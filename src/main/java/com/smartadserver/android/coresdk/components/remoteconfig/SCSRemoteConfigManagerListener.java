package com.smartadserver.android.coresdk.components.remoteconfig;

import java.util.Map;

/**
 * Listener of a {@link SCSRemoteConfigManager}.
 */
public interface SCSRemoteConfigManagerListener {

    /**
     * Called when a remote configuration was fetched, or read from the cache while still valid.
     *
     * @param smartConfig    the part of the configuration common to the SDKs (the "smart" object)
     * @param specificConfig the part specific to the SDK (the other keys, such as "logger")
     */
    void onConfigurationFetched(Map<String, Object> smartConfig, Map<String, Object> specificConfig);

    /**
     * Called when no configuration could be fetched.
     *
     * @param e the cause, a {@link SCSRemoteConfigManager.InvalidRemoteConfigException} if the configuration received
     *          can not be used
     */
    void onConfigurationFetchFailed(Exception e);
}
