package com.smartadserver.android.library.exception;

/**
 * SASInvalidFormatTypeException is a special kind of SASException used to indicate that the ad received does not have the
 * format expected by the ad call.
 */
public class SASInvalidFormatTypeException extends SASException {

    /**
     * Constructs a new exception with a message only.
     *
     * @param message more verbose message for the exception.
     */
    public SASInvalidFormatTypeException(String message) {
        // Message only, no cause: the native ad parser raises it when the ad's format is not
        // NATIVE.
        super(message);
    }
}
