package com.smartadserver.android.library.exception;

/**
 * SASVASTParsingException is a special kind of SASException used to indicate a VAST parsing problem.
 */
public class SASVASTParsingException extends SASException {

    /**
     * Constructs a new exception with a message, and a cause.
     *
     * @param message more verbose message for the exception.
     * @param cause   a throwable that caused the exception to be thrown.
     */
    public SASVASTParsingException(String message, Throwable cause) {
        // No VAST detail is held here. Any parser error has to travel as the cause for its stack
        // trace to be kept.
        super(message, cause);
    }

    /**
     * Constructs a new exception with a message only.
     *
     * @param message more verbose message for the exception.
     */
    public SASVASTParsingException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception without a message, with a cause only.
     *
     * @param cause a throwable that caused the exception to be thrown.
     */
    public SASVASTParsingException(Throwable cause) {
        // The message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }

    /**
     * Constructs a new exception, without a message, without a cause.
     */
    public SASVASTParsingException() {
        super();
    }

}
