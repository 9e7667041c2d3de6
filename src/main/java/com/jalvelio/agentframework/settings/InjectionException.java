package com.jalvelio.agentframework.settings;

/** Thrown when setting values cannot be injected into an object. */
public class InjectionException extends Exception {

	public InjectionException(String message) {
		super(message);
	}

	public InjectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
