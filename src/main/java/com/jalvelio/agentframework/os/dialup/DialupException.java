package com.jalvelio.agentframework.os.dialup;

/** A dial-up connection could not be made; the error code is the RAS error. */
public class DialupException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorcode;

	public DialupException(String message, int errorcode) {
		super(message);
		this.errorcode = errorcode;
	}

	public int getErrorcode() {
		return errorcode;
	}
}
