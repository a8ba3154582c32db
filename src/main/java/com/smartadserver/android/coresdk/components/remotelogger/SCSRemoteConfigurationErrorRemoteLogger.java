package com.smartadserver.android.coresdk.components.remotelogger;

/**
 * Internal interface used to send the remote logs of the errors found in a remote configuration
 */
public interface SCSRemoteConfigurationErrorRemoteLogger {

    /**
     * Parts of the additional ad call parameters of a remote configuration
     */
    enum AdCallAdditionalParametersType {
        /**
         * POST and GET each name one part of the additional parameters. The logger takes null, not
         * one of these, to mean the whole object.
         */
        POST,
        GET
    }

    /**
     * Log a remote configuration without a valid network id (the site id is wrong or missing)
     */
    void logWrongSiteIDError();

    /**
     * Log invalid additional ad call parameters
     *
     * @param invalidParametersType the invalid part, null if the whole additional parameters object is invalid
     */
    void logInvalidAdditionalParameters(AdCallAdditionalParametersType invalidParametersType);
}
