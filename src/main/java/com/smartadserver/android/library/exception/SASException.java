package com.smartadserver.android.library.exception;

/**
 * Smart Android SDK exception.
 */
public class SASException extends Exception {

    /**
     * Constructs a new exception with a message, and a cause.
     *
     * @param message more verbose message for the exception.
     * @param cause   a throwable that caused the exception to be thrown.
     */
    public SASException(String message, Throwable cause) {
        // Extends Exception, so this class and all its subclasses are checked: callers must catch
        // or declare them.
        super(message, cause);
    }

    /**
     * Constructs a new exception with a message only.
     *
     * @param message more verbose message for the exception.
     */
    public SASException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception without a message, with a cause only.
     *
     * @param cause a throwable that caused the exception to be thrown.
     */
    public SASException(Throwable cause) {
        // Throwable sets the message to cause.toString(), or to null when the cause is null.
        super(cause);
    }

    /**
     * Constructs a new exception, without a message, without a cause.
     */
    public SASException() {
        super();
    }

}
