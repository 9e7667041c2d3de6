package com.jalvelio.util.gui.guimanager;

/** A form holds a value that cannot be saved; the message says why. */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
