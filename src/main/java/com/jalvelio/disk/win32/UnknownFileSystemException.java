/*
 * Checked exception with a fixed message reporting that a volume holds no recognized file system.
 */
package com.jalvelio.disk.win32;

class UnknownFileSystemException extends Exception {
	public UnknownFileSystemException() {
		super("The volume does not contain a recognized file system. " +
						"Please make sure that all required file system drivers are loaded and that " +
						"the volume is not corrupted.");
	}
}
