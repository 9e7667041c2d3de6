package com.jalvelio.util.datablocks;

/** A block of bytes. */
public interface DataBlock {

	/** The number of bytes in the block. */
	int size();

	/** Copies length bytes of the block, from position from, into dest at destOffset. */
	void copyTo(int from, byte[] dest, int destOffset, int length);
}
