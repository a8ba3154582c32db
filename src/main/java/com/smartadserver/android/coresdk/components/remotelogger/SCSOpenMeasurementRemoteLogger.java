package com.smartadserver.android.coresdk.components.remotelogger;

import com.smartadserver.android.coresdk.components.remotelogger.node.SCSLogOpenMeasurementNode;

/**
 * Internal interface used to send the remote logs of the Open Measurement sessions
 */
public interface SCSOpenMeasurementRemoteLogger {

    /**
     * Log information about an Open Measurement session that started
     *
     * @param vendorName         the vendor of the verification used
     * @param jsLibraryUrl       the URL of the verification script
     * @param implementationType the kind of view measured
     */
    void logOMInfo(String vendorName, String jsLibraryUrl, SCSLogOpenMeasurementNode.ImplementationType implementationType);

    /**
     * Log an error of the Open Measurement API
     *
     * @param exception          the error
     * @param vendorName         the vendor of the verification used, may be null
     * @param jsLibraryUrl       the URL of the verification script, may be null
     * @param implementationType the kind of view measured
     */
    void logOMAPIError(Exception exception, String vendorName, String jsLibraryUrl, SCSLogOpenMeasurementNode.ImplementationType implementationType);
}
