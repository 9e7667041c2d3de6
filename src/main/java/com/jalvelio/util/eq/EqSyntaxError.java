package com.jalvelio.util.eq;

/** An environment query that cannot be parsed or names an unknown object or test. */
public class EqSyntaxError extends Exception {

	private static final long serialVersionUID = 1L;

	public EqSyntaxError(String message) {
		super(message);
	}
}
