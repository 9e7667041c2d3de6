package com.jalvelio.util.exceptions;

/** Thrown by a listener or page to stop the action in progress (e.g. leaving a dialog). */
public class VetoException extends Exception {

	private static final long serialVersionUID = 1L;

	public VetoException() {
		super("Vetoed");
	}
}
