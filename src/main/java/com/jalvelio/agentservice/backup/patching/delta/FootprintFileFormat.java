/*
 * Reads a delta footprint, the per-block hashes of a base file, from a stream whose first byte
 * selects the layout. The static getBlockHashes reads that byte, valueOf maps it to a constant,
 * and that constant's getBlockHashes parses the rest into a BlockHashes view. Version 1 reads its
 * 16-byte hashes lazily from the still-open stream, while version 0 loads everything up front
 * through FootprintHashLookup.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public enum FootprintFileFormat {
	V5_1_2_PLUS(1) {
		@Override
		protected BlockHashes getBlockHashes(DataInputStream in) throws IOException {
			// Header order is fixed: an 8-byte base size, then a 4-byte block length; the hashes
			// follow with no count, so end of stream marks the last one.
			final long baseSize = in.readLong();
			final int blockLen = in.readInt();
			return new BlockHashes() {
				@Override
				public long getBaseSizeBytes() {
					return baseSize;
				}
	
				@Override
				public int getBlockSizeBytes() {
					return blockLen;
				}
	
				@Override
				public DeltaBlockSource<Hash> iterator() {
					return new DeltaBlockSource<Hash>() {
						private byte[] nextHash;
	
						@Override
						public boolean hasNext() {
							ensureNextRead();
							return null != nextHash;
						}
	
						private void ensureNextRead() {
							// A hash already read by hasNext is kept, so repeated hasNext calls
							// don't consume further bytes.
							if (null != nextHash) { return; }
							nextHash = new byte[16];
							try {
								in.readFully(nextHash);
							} catch (EOFException e) {
								nextHash = null;
							} catch (Exception e) {
								throw new IllegalStateException("Error reading footprint file: " + e.getMessage());
							}
						}
	
						@Override
						public Hash next() {
							ensureNextRead();
							byte[] hash = nextHash;
							nextHash = null;
							return Hash.md5(hash);
						}
					};
				}
			};
		}
	},
	V5_1_AND_BEFORE(0) {
		@Override
		protected BlockHashes getBlockHashes(DataInputStream in) throws IOException {
			FootprintHashLookup footPrintHashLookup = new FootprintHashLookup();
			footPrintHashLookup.loadFootprints(in);
	
			return footPrintHashLookup.getBlockHashes();
		}
	};

	private int versionId;
	FootprintFileFormat(int versionId) {
		this.versionId = versionId;
	}
	public int getVersionId() {
		return versionId;
	}
	public static FootprintFileFormat valueOf(int versionId) {
		for (FootprintFileFormat el : values()) {
			if (el.versionId == versionId) { return el; }
		}
		throw new IllegalArgumentException("Invalid delta blocking footprint file version: " + versionId);
	}
	public static BlockHashes getBlockHashes(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		// The version byte is read from the raw stream before din is used; an empty stream gives
		// -1, which valueOf rejects.
		int ver = in.read();
		return FootprintFileFormat.valueOf(ver).getBlockHashes(din);
	}
	protected abstract BlockHashes getBlockHashes(DataInputStream in) throws IOException;
}
