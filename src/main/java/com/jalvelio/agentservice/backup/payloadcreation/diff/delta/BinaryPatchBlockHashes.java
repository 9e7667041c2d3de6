/*
 * Supplies the old asset's block hashes for binary patching. It cuts the old stream into
 * 32768-byte blocks and hashes each block through the given transform as iteration proceeds,
 * instead of loading a stored footprints file. The base size comes from a counter on that old
 * stream, so it only reflects the bytes consumed so far.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentservice.backup.patching.delta.Block;
import com.jalvelio.agentservice.backup.patching.delta.BlockHashes;
import com.jalvelio.agentservice.backup.patching.delta.BlockInputStreamDeltaBlockSource;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockSource;
import com.jalvelio.agentservice.backup.patching.delta.TransformDeltaBlockSource;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.stream.CounterInputStream;

import java.io.InputStream;

/**
 * Block hashes of the old footprints when used with binary patching.
 *
 */
class BinaryPatchBlockHashes implements BlockHashes {
    private final InputStream inputStream;
    /**
     * Counts bytes as the hashed stream is read, so it is the source of getBaseSizeBytes.
     */
    private final CounterInputStream oldCounterInputStream;
    private final Transform<Block, Hash> blockHashTransform;

    public BinaryPatchBlockHashes(InputStream inputStream, CounterInputStream oldCounterInputStream, Transform<Block, Hash> blockHashTransform) {
        this.inputStream = inputStream;
        this.oldCounterInputStream = oldCounterInputStream;
        this.blockHashTransform = blockHashTransform;
    }

    @Override
    public int getBlockSizeBytes() {
        // Must stay equal to the 32768 passed to the block source in iterator(), or consumers
        // would read the hashes at the wrong stride.
        return 32768;
    }

    @Override
    public long getBaseSizeBytes() {
        // Bytes read so far, not a fixed asset size; the value is only the full size after the old
        // stream has been read to its end.
        return this.oldCounterInputStream.getBytesRead();
    }

    @Override
    public DeltaBlockSource<Hash> iterator() {
        // Every call wraps the same shared stream, which is never reopened or rewound here, so the
        // hashes can be iterated only once.
        DeltaBlockSource<Block> blockSource = new BlockInputStreamDeltaBlockSource(this.inputStream, 32768);
        return new TransformDeltaBlockSource<>(blockSource, this.blockHashTransform);
    }
}
