/*
 * Wraps a checked exception in an unchecked one so it can pass through code that cannot declare
 * it; the caller then uses the raise methods to rethrow the cause with its own type.
 */
package com.jalvelio.util.invoke.constructs;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Carries the checked exception an operation failed with; the raise methods rethrow it by kind. */
public class OperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OperationException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	/**
	 * Returns normally when the cause is of another kind, so the raise methods can be called one
	 * after another. An InterruptedIOException is also an IOException, so this rethrows it too.
	 */
	public void raiseIoException() throws IOException {
		if (getCause() instanceof IOException) {
			throw (IOException) getCause();
		}
	}

	public void raiseInterruptedIoException() throws InterruptedIOException {
		if (getCause() instanceof InterruptedIOException) {
			throw (InterruptedIOException) getCause();
		}
	}

	public void raiseInterruptedException() throws InterruptedException {
		if (getCause() instanceof InterruptedException) {
			throw (InterruptedException) getCause();
		}
	}
}
