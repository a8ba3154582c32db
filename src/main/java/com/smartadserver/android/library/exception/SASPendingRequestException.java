package com.smartadserver.android.library.exception;

/**
 * SASPendingRequestException is a subclass of SASException.
 * It indicates that a load operation is pending.
 */
public class SASPendingRequestException extends SASException {

    /**
     * Constructs a new exception with a message, and a cause.
     *
     * @param message more verbose message for the exception.
     * @param cause   a throwable that caused the exception to be thrown.
     */
    public SASPendingRequestException(String message, Throwable cause) {
        // No fields are added. The only information is the type plus the inherited message and
        // cause.
        super(message, cause);
    }

    /**
     * Constructs a new exception with a message only.
     *
     * @param message more verbose message for the exception.
     */
    public SASPendingRequestException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception without a message, with a cause only.
     *
     * @param cause a throwable that caused the exception to be thrown.
     */
    public SASPendingRequestException(Throwable cause) {
        // A null cause gives a null message. Otherwise the message is the cause's toString().
        super(cause);
    }

    /**
     * Constructs a new exception, without a message, without a cause.
     */
    public SASPendingRequestException() {
        super();
    }

}
