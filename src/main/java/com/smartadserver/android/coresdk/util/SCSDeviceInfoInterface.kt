package com.smartadserver.android.coresdk.util

/**
 * Interface to provide informations about the device
 */
internal interface SCSDeviceInfoInterface {
    /**
     * Important note: this method must NOT derive from Build#VERSION as the SDK may be built with a different version without any notice
     *
     * @return the device version or ios version
     */
    val version: String

    /**
     * @return the application locale language and country
     */
    val localeLanguage: String

    /**
     * @return the device model name (e.g. "Nexus 7", "iPhone 5s")
     */
    val modelName: String
}
