/*
 * Exposes a window of a caller's byte array as a DataBlock; the array is shared rather than
 * copied, so later writes to it show through.
 */
package com.jalvelio.util.datablocks;

/** A data block over (part of) a byte array, without copying it. */
public final class ArrayBackedDataBlock implements DataBlock {

	private final byte[] data;
	private final int offset;
	private final int length;

	private ArrayBackedDataBlock(byte[] data, int offset, int length) {
		// Rejects windows outside the array, e.g. offset 8 with length 4 over a 10-byte array.
		if (offset < 0 || length < 0 || offset + length > data.length) {
			throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + " of " + data.length);
		}
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public static DataBlock wrap(byte[] data, int offset, int length) {
		return new ArrayBackedDataBlock(data, offset, length);
	}

	@Override
	public int size() {
		return length;
	}

	@Override
	public void copyTo(int from, byte[] dest, int destOffset, int len) {
		// Checks bounds against the window, then shifts from by offset into the backing array.
		if (from < 0 || len < 0 || from + len > length) {
			throw new IndexOutOfBoundsException("from " + from + ", length " + len + " of " + length);
		}
		System.arraycopy(data, offset + from, dest, destOffset, len);
	}
}
