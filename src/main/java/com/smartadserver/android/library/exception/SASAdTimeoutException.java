package com.smartadserver.android.library.exception;

/**
 * SASAdTimeoutException is a special kind of SASException used to indicate a timeout.
 */
public class SASAdTimeoutException extends SASException {

    /**
     * Constructs a new exception with a message, and a cause.
     *
     * @param message more verbose message for the exception.
     * @param cause   a throwable that caused the exception to be thrown.
     */
    public SASAdTimeoutException(String message, Throwable cause) {
        // This class carries no error code. It is told apart from SASAdDisplayException with
        // TIMEOUT only by its type.
        super(message, cause);
    }

    /**
     * Constructs a new exception with a message only.
     *
     * @param message more verbose message for the exception.
     */
    public SASAdTimeoutException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception without a message, with a cause only.
     *
     * @param cause a throwable that caused the exception to be thrown.
     */
    public SASAdTimeoutException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new exception, without a message, without a cause.
     */
    public SASAdTimeoutException() {
        // Both message and cause stay null, so getMessage() returns null.
        super();
    }

}
