package com.jalvelio.agentframework.spcomms;

/**
 * The connection settings or application defaults are missing or wrong.
 */
public class InvalidConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
