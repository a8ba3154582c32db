package com.smartadserver.android.coresdk.vast;

/**
 * Thrown when an ad could not be obtained, wrappers included, within the given time.
 */
public class SCSVastTimeoutException extends Exception {

    /**
     * Without a message, getMessage() returns null.
     */
    public SCSVastTimeoutException() {
        super();
    }

    public SCSVastTimeoutException(String message) {
        super(message);
    }
}
