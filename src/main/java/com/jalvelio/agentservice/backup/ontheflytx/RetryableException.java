package com.jalvelio.agentservice.backup.ontheflytx;

/**
 * A failure of a payload step that may succeed when retried after reconnecting to the payload target.
 */
public class RetryableException extends Exception {

	private static final long serialVersionUID = 1L;

	public RetryableException(String message) {
		super(message);
	}

	public RetryableException(String message, Throwable cause) {
		super(message, cause);
	}

	public RetryableException(Throwable cause) {
		super(cause);
	}
}
