package com.jalvelio.util.exceptions;

/** A failure that carries the numeric error code of the system call behind it. */
public class ErrorCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ErrorCodeException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
