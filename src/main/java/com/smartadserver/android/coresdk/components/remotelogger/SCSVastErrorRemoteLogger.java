package com.smartadserver.android.coresdk.components.remotelogger;

import java.util.Map;

/**
 * Internal interface used to send a remote error VAST log
 */
public interface SCSVastErrorRemoteLogger {

    /**
     * Log an error
     *
     * @param eventName the remote log event name
     * @param vastUrl the URL of the VAST concerned, if any
     * @param errorCode an error code to associate to the error node
     * @param secondaryErrorCode a second error code to associate to the error node
     * @param vastResponse the VAST response to associate to the error node
     * @param params a Map containing extra parameters of the error node to send on the remote logger
     */
    void logError(String eventName, String vastUrl, int errorCode, int secondaryErrorCode, String vastResponse, Map<String, Object> params);

}
