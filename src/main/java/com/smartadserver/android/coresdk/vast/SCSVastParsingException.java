package com.smartadserver.android.coresdk.vast;

/**
 * Thrown when a VAST document, or an ad of it, cannot be read: malformed XML, or a wrapper that could not be resolved
 * into an inline ad.
 */
public class SCSVastParsingException extends Exception {

    public SCSVastParsingException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as the XML parser's exception, as the cause.
     */
    public SCSVastParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
