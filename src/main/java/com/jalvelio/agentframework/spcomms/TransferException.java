package com.jalvelio.agentframework.spcomms;

/**
 * A storage platform conversation failed; the connection's error code tells why.
 */
public class TransferException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Error code of a communications failure (see {@link ErrorResponse}). */
	public static final int COMMUNICATIONS_ERROR = -2;

	public TransferException() {
	}

	public TransferException(String message) {
		super(message);
	}

	public TransferException(String message, Throwable cause) {
		super(message, cause);
	}

	/** @return the error code to report for this failure */
	public int getErrorcode() {
		return COMMUNICATIONS_ERROR;
	}
}
