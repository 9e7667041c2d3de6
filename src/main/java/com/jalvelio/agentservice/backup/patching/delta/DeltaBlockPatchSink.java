package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkingOutputStream;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;

/**
 * Writes the patch sequence through a chunking output stream. Inserted blocks are written as data,
 * runs of copied blocks as references to parent data chunks.
 *
 */
public class DeltaBlockPatchSink implements PatchSink {
    /**
     * A run is written once it reaches this many blocks. With 32768-byte blocks that is 1 GiB
     * (2^30 bytes), which still fits lastCopySize.
     */
    private final static int MAX_COPY_BLOCKS = 32 * 1024;
    private final ChunkingOutputStream outputStream;
    private int lastCopyIndex;
    private int lastCopyCount;
    private int lastCopySize;

    /**
     * Creates a new delta block patch sink for given output stream.
     *
     * @param outputStream The output stream the patch records data should be sent to.
     */
    public DeltaBlockPatchSink(ChunkingOutputStream outputStream) {
        if (outputStream == null)
            throw new ArgumentNullException("outputStream");

        this.outputStream = outputStream;
    }

	@Override
	public void begin() throws IOException {

	}

	@Override
	public void insert(Block block) throws IOException {
		// An insert ends any pending copy run so the output stays in block order.
		endCopyRun();

        int size = block.getSize();
        outputStream.write(block.getData(), 0, size);

	}

	@Override
	public void copy(int index, Block block) throws IOException {
        // A copy extends the run only when its index directly follows the run. Indexes 5, 6, 7
        // give one run at 5 of 3 blocks, while a later 9 starts a new run.
        if (lastCopyCount != 0 && index != lastCopyIndex + lastCopyCount)
            endCopyRun();

        if (lastCopyCount == 0)
        	lastCopyIndex = index;

        lastCopyCount++;
        lastCopySize += block.getSize();

        if (lastCopyCount == MAX_COPY_BLOCKS)
            endCopyRun();

	}
    private void endCopyRun() throws IOException {
        if (lastCopyCount == 0)
            return;

        // The offset is the index times the block size, computed in long: index 70000 gives
        // 2293760000, which would overflow int. The length is in bytes, so a short final block
        // shortens it.
        outputStream.writeParentDataChunk(lastCopyIndex * ((long)DeltaBlockInfo.BLOCK_SIZE_BYTES), lastCopySize);
        lastCopyCount = 0;
        lastCopySize = 0;
    }
	@Override
	public void end() throws IOException {
        // A run still pending at the end must be written here, or those copies never reach the
        // stream.
        endCopyRun();

	}

}
