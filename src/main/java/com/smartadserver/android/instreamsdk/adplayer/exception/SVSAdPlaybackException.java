package com.smartadserver.android.instreamsdk.adplayer.exception;

/**
 * Exception raised when an ad cannot be played.
 */
public class SVSAdPlaybackException extends Exception {

    /**
     * @param message the description of the failure
     */
    public SVSAdPlaybackException(String message) {
        // There is no cause constructor, so the message alone describes the failure.
        super(message);
    }
}
