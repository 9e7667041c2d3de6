package com.jalvelio.util.exceptions;

/** Thrown when a required argument is null. */
public class ArgumentNullException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public ArgumentNullException(String argumentName) {
		super("Argument must not be null: " + argumentName);
	}
}
