/*
 * One worker result: the encoded patch bytes plus a bad-match flag that ParallelBinaryPatch uses
 * to count consecutive poor blocks.
 */
package com.jalvelio.agentservice.backup.patching.bin;

public class ParallelBinaryPatchOutputDataBlock {
	private boolean badMatch;

	private byte[] data;

	public ParallelBinaryPatchOutputDataBlock(byte[] data, boolean badMatch) {
		super();

		this.data = data;
		this.badMatch = badMatch;
	}

	public boolean isBadMatch() {
		return badMatch;
	}

	public byte[] getData() {
		return data;
	}
}
