package com.jalvelio.util.convert;

/** Writes numbers into byte arrays, most significant byte first. */
public final class BigEndian {

	private BigEndian() {
	}

	/** Writes 4 bytes at offset; returns the offset after them. */
	public static int putInt(byte[] buffer, int offset, int value) {
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) value;
			value >>>= 8;
		}
		return offset + 4;
	}

	/** Writes 8 bytes at offset. */
	public static void putLong(byte[] buffer, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			buffer[offset + i] = (byte) value;
			value >>>= 8;
		}
	}
}
