/*
 * Pairs a block hash with an array of block indexes in package-visible fields.
 */
package com.jalvelio.agentservice.backup.patching.delta;

/**
 * Footprint data format.
 *
 */
final class Footprint {
	byte[] hash;
	int[] indexlist;
	public Footprint(byte[] hash, int[] indexlist) {
		super();
		this.hash = hash;
		this.indexlist = indexlist;
	}

}
