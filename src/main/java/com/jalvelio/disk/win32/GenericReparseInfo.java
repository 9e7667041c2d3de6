/*
 * Carries the raw bytes of a reparse buffer, rejects null, and returns the same array rather than
 * a copy.
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;

class GenericReparseInfo implements ReparseInfo {
	private final byte[] dataBuffer;
	
	GenericReparseInfo(byte[] dataBuffer) {
		Preconditions.checkNotNull(dataBuffer, "dataBuffer");
		this.dataBuffer = dataBuffer;
	}

	public byte[] getDataBuffer() {
		return dataBuffer;
	}
}
