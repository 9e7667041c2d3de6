/*
 * Checked exception that records which volume API call failed and its Win32 error code, and can
 * translate itself into the matching java.nio file exception.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;

class UnhandledVolumeApiException extends Exception {
	private final String method;
	private final int error;
	
	public UnhandledVolumeApiException(String method, int error) {
		super(method + " failed with error code " + error);
		this.method = method;
		this.error = error;
	}

	public String getMethod() {
		return method;
	}

	public int getError() {
		return error;
	}

	/**
	 * Error 2 or 3 becomes NoSuchFileException and error 5 becomes AccessDeniedException, each
	 * carrying this exception as cause through initCause because those constructors take none. Any
	 * other code, for example 32, becomes a plain IOException whose message is the path.
	 */
	public IOException translateToIOException(String relativeVolumePath) {
		// Win32 error codes: 2 = file not found, 3 = path not found, 5 = access denied
		switch (error) {
			case 2:
			case 3: {
				NoSuchFileException exception = new NoSuchFileException(relativeVolumePath, null, getMessage());
				exception.initCause(this);
				return exception;
			}
			case 5: {
				AccessDeniedException exception = new AccessDeniedException(relativeVolumePath, null, getMessage());
				exception.initCause(this);
				return exception;
			}
			default:
				return new IOException(relativeVolumePath, this);
		}
	}
}
