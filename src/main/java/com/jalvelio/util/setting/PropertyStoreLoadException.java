package com.jalvelio.util.setting;

/** Thrown when a property file exists but cannot be read or decoded. */
public class PropertyStoreLoadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PropertyStoreLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
