package com.smartadserver.android.library.exception;

/**
 * SASInvalidJSONException is a special kind of SASException used to indicate if a JSON is invalid.
 */
public class SASInvalidJSONException extends SASException {

    /**
     * Constructs a new exception with a message, and a cause.
     *
     * @param message more verbose message for the exception.
     * @param cause   a throwable that caused the exception to be thrown.
     */
    public SASInvalidJSONException(String message, Throwable cause) {
        // All constructors only forward to SASException. The type alone marks the invalid JSON;
        // there is no extra state.
        super(message, cause);
    }

    /**
     * Constructs a new exception with a message only.
     *
     * @param message more verbose message for the exception.
     */
    public SASInvalidJSONException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception without a message, with a cause only.
     *
     * @param cause a throwable that caused the exception to be thrown.
     */
    public SASInvalidJSONException(Throwable cause) {
        // The message comes from the cause's toString() when the cause is non-null.
        super(cause);
    }

    /**
     * Constructs a new exception, without a message, without a cause.
     */
    public SASInvalidJSONException() {
        super();
    }

}
