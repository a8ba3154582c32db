package com.smartadserver.android.library.exception;

/**
 * SASNoAdToDeliverException is a special kind of SASException used to indicate the absence of an available ad.
 */
public class SASNoAdToDeliverException extends SASException {

	/**
	 * Constructs a new exception with a message, and a cause.
	 *
	 * @param message more verbose message for the exception.
	 * @param cause   a throwable that caused the exception to be thrown.
	 */
	public SASNoAdToDeliverException(String message, Throwable cause) {
		// This class adds no state. Callers tell "no ad" apart from other failures only by
		// catching this type.
		super(message, cause);
	}

	/**
	 * Constructs a new exception with a message only.
	 *
	 * @param message more verbose message for the exception.
	 */
	public SASNoAdToDeliverException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception without a message, with a cause only.
	 *
	 * @param cause a throwable that caused the exception to be thrown.
	 */
	public SASNoAdToDeliverException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new exception, without a message, without a cause.
	 */
	public SASNoAdToDeliverException() {
		// Message and cause both stay null, so getMessage() returns null.
		super();
	}

}
