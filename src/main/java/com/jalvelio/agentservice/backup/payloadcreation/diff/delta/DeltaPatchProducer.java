/*
 * Writes a delta patch for the new asset to the patch output stream. The new stream is cut into
 * 32768-byte blocks, and DeltaBlock.diff compares them with the old footprint hashes, writing the
 * patch through a DeltaBlockPatchSink and passing the new blocks to the cache sink. When
 * drainFootprints is set, it then reads any footprints left over. For binary patching, this pulls
 * the rest of the old asset through its counter and digest.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkingOutputStream;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentservice.backup.patching.delta.Block;
import com.jalvelio.agentservice.backup.patching.delta.BlockInputStreamDeltaBlockSource;
import com.jalvelio.agentservice.backup.patching.delta.CacheSink;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlock;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockPatchSink;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockSource;
import com.jalvelio.agentservice.backup.payloadcreation.diff.PatchProducer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Produces the delta patch and passes the new blocks to the cache sink.
 *
 */
public class DeltaPatchProducer implements PatchProducer<ChunkingOutputStream> {

    private final DeltaBlock deltaBlock;
    private final DeltaBlockSource<Hash> footprints;
    private final InputStream newInputStream;
    private final CacheSink cacheSink;
    /**
     * Size of the new asset in bytes, passed to diff.
     */
    private final long assetItemSizeInBytes;
    /**
     * When true, produce reads the footprint source to its end after diffing.
     */
    private final boolean drainFootprints;

    public DeltaPatchProducer(DeltaBlock deltaBlock,
                              DeltaBlockSource<Hash> footprints,
                              InputStream newInputStream,
                              CacheSink cacheSink,
                              long assetItemSizeInBytes,
                              boolean drainFootprints) {
        this.deltaBlock = deltaBlock;
        this.footprints = footprints;
        this.newInputStream = newInputStream;
        this.cacheSink = cacheSink;
        this.assetItemSizeInBytes = assetItemSizeInBytes;
        this.drainFootprints = drainFootprints;
    }

    @Override
    public void produce(ChunkingOutputStream patchOutputStream) throws InterruptedException, IOException {
        // Uses the same 32768-byte block size that BinaryPatchBlockHashes uses for the old asset,
        // so new and old blocks line up.
        DeltaBlockSource<Block> blocks = new BlockInputStreamDeltaBlockSource(this.newInputStream, 32768);
        DeltaBlockPatchSink patchSink = new DeltaBlockPatchSink(patchOutputStream);
        this.deltaBlock.diff(this.footprints, this.assetItemSizeInBytes, blocks, patchSink, this.cacheSink);

        if (this.drainFootprints) {
            // Read the remaining footprints so the whole old asset has been consumed.
            while (this.footprints.hasNext()) {
                // The returned hashes are discarded; only the act of reading matters.
                this.footprints.next();
            }
        }
    }
}
