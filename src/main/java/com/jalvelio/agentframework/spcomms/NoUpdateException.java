package com.jalvelio.agentframework.spcomms;

/**
 * The storage platform has no newer version of the client.
 */
public class NoUpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoUpdateException(String message) {
		super(message);
	}
}
