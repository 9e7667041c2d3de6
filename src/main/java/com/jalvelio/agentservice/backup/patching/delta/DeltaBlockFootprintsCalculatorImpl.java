package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Transform;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeltaBlockFootprintsCalculatorImpl implements DeltaBlockFootprintsCalculator {

	private final int digestSize;
    private final DeltaBlock deltaBlock;
    private final Transform<Block, Hash> blockHashTransform;

    /**
     * Creates a footprint calculator that uses given hash size and delta block to calculate the footprint.
     * @param digestSize The size of a single digest in footprints.
     * @param deltaBlock The delta block to use.
     * @param blockHashTransform The transform to use to calculate a hash for a block.
     */
    public DeltaBlockFootprintsCalculatorImpl(int digestSize, DeltaBlock deltaBlock, Transform<Block, Hash> blockHashTransform) {
        if (deltaBlock == null)
            throw new ArgumentNullException("deltaBlock");

        if (blockHashTransform == null)
            throw new ArgumentNullException("blockHashTransform");

        this.digestSize = digestSize;
        this.deltaBlock = deltaBlock;
        this.blockHashTransform = blockHashTransform;
    }
	@Override
	public long getFootprintsFileSize(long size) {
		// blocks count
        long blocks = size / DeltaBlockInfo.BLOCK_SIZE_BYTES + (size % DeltaBlockInfo.BLOCK_SIZE_BYTES ==0 ? 0 : 1);

        // header + checksums
        return 16 + blocks * this.digestSize;
	}

	@Override
	public long calculate(long estimatedAssetSize,InputStream patch, OutputStream newFile, OutputStream out) throws IOException, InterruptedException {

		// With no old hashes, diff treats every block as new. The patch inserts all data and every
		// footprint is computed.
		EmptyDeltaBlockSource<Hash> oldHashSource = new EmptyDeltaBlockSource<>();
        DeltaBlockSource<Block> newBlockSource = new BlockInputStreamDeltaBlockSource(patch, DeltaBlockInfo.BLOCK_SIZE_BYTES);

        PatchSink patchSink = new FullFilePatchSink(newFile);
        CacheSink cacheSink = new DeltaBlockFootprintSink(out, blockHashTransform);

        return deltaBlock.diff(oldHashSource, estimatedAssetSize, newBlockSource, patchSink, cacheSink);
	}

	@Override
	public void updateAssetSize(DataOutput out, long assetSize) throws IOException {
		// This writes at the output's current position. Pointed at the file start, it replaces the
		// version byte and the size written by DeltaBlockFootprintSink.begin.
		out.writeByte(FootprintFileFormat.V5_1_2_PLUS.getVersionId());
        out.writeLong(assetSize);
	}

}
