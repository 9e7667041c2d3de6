/*
 * Writes a footprint stream: a header from begin, then one digest per block from add, in the order
 * the blocks arrive. Blocks that come without a precomputed hash are hashed here with the given
 * transform. The block data itself is never written.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Transform;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes footprint stream for cache data.
 *
 */
public class DeltaBlockFootprintSink implements CacheSink {
    private final DataOutputStream outputStream;
    private final Transform<Block, Hash> blockHashTransform;

    /**
     * Creates a block cache sink for given output stream.
     *
     * @param outputStream Output stream. It won't be closed.
     */
    public DeltaBlockFootprintSink(OutputStream outputStream, Transform<Block, Hash> blockHashTransform) {
        if (outputStream == null)
            throw new ArgumentNullException("outputStream");

        if (blockHashTransform == null)
            throw new ArgumentNullException("blockHashTransform");

        this.blockHashTransform = blockHashTransform;
        this.outputStream = new DataOutputStream(outputStream);
    }

	@Override
	public void begin(long size) throws IOException {
		// The header is a version byte, the 8-byte expected size and the 4-byte block size, 13
		// bytes in all.
		outputStream.writeByte(FootprintFileFormat.V5_1_2_PLUS.getVersionId());
        outputStream.writeLong(size);
        outputStream.writeInt(DeltaBlockInfo.BLOCK_SIZE_BYTES);

	}

	@Override
	public void add(Block block, Hash hash) throws IOException {
        // Hash.Empty marks a block with no precomputed hash, so it is computed here.
        if (Hash.Empty.equals(hash))
        {
            hash = blockHashTransform.transform(block);
        }

        // Writes only the raw digest bytes with no length prefix, so each entry is as long as the
        // digest.
        outputStream.write(hash.getValue());

	}

	@Override
	public void end() {
	}
}
