package com.smartadserver.android.library.exception;

import com.smartadserver.android.library.components.remotelogger.node.SASLogMediaNode;

/**
 * SASAdDisplayException is a special kind of SASException used to indicate if an ad display has failed.
 * It can carry an error code and a media node.
 */
public class SASAdDisplayException extends SASException {

    /**
     * Enum for playing error.
     */
    public enum ErrorCode {
        /**
         * Error occured for unknown reason.
         */
        ERROR,

        /**
         * Timeout on ad display.
         */

        TIMEOUT
    }

    /**
     * The error code (by default it's an unknown error).
     */
    private final ErrorCode errorCode;

    /**
     * The media[error] node that caused the error (null if not video related).
     */
    private SASLogMediaNode mediaNode;

    /**
     * Constructs a new exception with a message, a cause, an error code and a media node.
     * @param message more verbose message for the exception.
     * @param cause a throwable that caused the exception to be thrown.
     * @param errorCode the error code.
     * @param mediaNode the media node that caused the playing error.
     */
    public SASAdDisplayException(String message, Throwable cause, ErrorCode errorCode, SASLogMediaNode mediaNode) {
        super(message, cause);
        this.errorCode = errorCode;
        // mediaNode is not final because setMediaNode can attach or replace it after construction.
        this.mediaNode = mediaNode;
    }

    /**
     * Constructs a new exception with a message, a cause and an error code.
     * @param message more verbose message for the exception.
     * @param cause a throwable that caused the exception to be thrown.
     * @param errorCode the error code.
     */
    public SASAdDisplayException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        // mediaNode stays null here. It can be supplied later through setMediaNode.
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new exception with a message and a cause.
     * @param message more verbose message for the exception.
     * @param cause a throwable that caused the exception to be thrown.
     */
    public SASAdDisplayException(String message, Throwable cause) {
        super(message, cause);
        // Constructors that take no error code default to ERROR. Only the two that take an
        // ErrorCode can store null.
        this.errorCode = ErrorCode.ERROR;
    }

    /**
     * Constructs a new exception with a message only.
     * @param message more verbose message for the exception.
     */
    public SASAdDisplayException(String message) {
        super(message);
        this.errorCode = ErrorCode.ERROR;
    }

    /**
     * Constructs a new exception without a message, with a cause only.
     * @param cause a throwable that caused the exception to be thrown.
     */
    public SASAdDisplayException(Throwable cause) {
        super(cause);
        this.errorCode = ErrorCode.ERROR;
    }

    /**
     * Constructs a new exception, without a message, a cause, with default error code ('ERROR').
     */
    public SASAdDisplayException() {
        // The implicit super() leaves message and cause null, but the error code still defaults to
        // ERROR.
        this.errorCode = ErrorCode.ERROR;
    }

    /**
     * Gets the exception error code.
     * @return the error code.
     */
    public ErrorCode getErrorCode() {
        // This is null only if a caller passed null to a constructor that takes an ErrorCode.
        return errorCode;
    }

    /**
     * Gets the media[error] node that caused the error (null if not video related).
     * @return the media[error] node that caused the error.
     */
    public SASLogMediaNode getMediaNode() {
        return mediaNode;
    }

    /**
     * Setup the media[error] node that caused the error (null if not video related).
     * @param mediaNode the media[error] node.
     */
    public void setMediaNode(SASLogMediaNode mediaNode) {
        // This overwrites any node given to the constructor. Passing null clears it.
        this.mediaNode = mediaNode;
    }
}
