package com.jalvelio.util.exceptions;

/** Thrown when a resource cannot be found or loaded. */
public class ResourceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message, String location, String resourceName) {
		super(message + ": " + location + "/" + resourceName);
	}
}
