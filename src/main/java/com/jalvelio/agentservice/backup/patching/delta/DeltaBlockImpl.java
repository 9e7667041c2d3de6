package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;

/**
 * Block-wise patch calculation. On each patch creation, it produces a new patch sequence and the cache contents
 * (footprints and blocks).
 *
 */
public class DeltaBlockImpl implements DeltaBlock {
    private final Progress progress;
    private final Transform<Block, Hash> blockHashTransform;

    /**
     * Creates a delta block diff in the progress context.
     *
     * @param progress The progress to report the processed size to.
     * @param blockHashTransform The transform to use to calculate a hash for a block.
     */
    public DeltaBlockImpl(Progress progress, Transform<Block, Hash> blockHashTransform) {
        if (progress == null)
            throw new ArgumentNullException("progress");
        if (blockHashTransform == null)
            throw new ArgumentNullException("blockHashTransform");

        this.progress = progress;
        this.blockHashTransform = blockHashTransform;
    }

    @Override
    public long diff(final DeltaBlockSource<Hash> oldHashSource,
                     long expectedNewSize,
                     final DeltaBlockSource<Block> newBlockSource,
                     final PatchSink patchSink,
                     final CacheSink cacheSink) throws IOException {

        // New instructions for the patch sequence
        patchSink.begin();

        // New cache footprint file container for fingerprints
        cacheSink.begin(expectedNewSize);

        long position = 0;
        int index = 0;
        // Old hashes and new blocks are paired only by position. A byte inserted early shifts
        // every later block, so none of those blocks match.
        while (oldHashSource.hasNext() && newBlockSource.hasNext()) {
            final Hash oldHash = oldHashSource.next();
            final Block newBlock = newBlockSource.next();
            final Hash newHash = blockHashTransform.transform(newBlock);

            // A match records the old block index. Both branches still pass the block to the cache
            // sink, so the cache holds a footprint for every block.
            if (oldHash.equals(newHash))
                patchSink.copy(index, newBlock);
            else
                patchSink.insert(newBlock);

            // newHash is passed along so the footprint sink does not hash the block a second time.
            cacheSink.add(newBlock, newHash);

            // position counts bytes actually read. The returned size is the real data length,
            // whatever expectedNewSize said.
            position += newBlock.getSize();
            this.progress.update(position);

            index++;
        }

        // Copying completed, if there is anything more to patch it will be just inserts

        while (newBlockSource.hasNext()) {
            // Remaining new blocks have no old hash to compare against. Old hashes left over when
            // the new data is shorter are never read.
            final Block block = newBlockSource.next();
            patchSink.insert(block);

            // Calculate hash for remaining blocks
            cacheSink.add(block, Hash.Empty);

            position += block.getSize();
            this.progress.update(position);
        }

        // Complete patch and cache file container
        patchSink.end();
        // The patch sink ends first. DeltaBlockPatchSink writes its pending copy run in end().
        cacheSink.end();

        return position;
    }
}
