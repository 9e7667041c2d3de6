package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;

import java.io.IOException;

/**
 * One diff call consumes both sources and takes each sink through a single begin/end cycle. A
 * cache sink is valid for one scan only.
 */
public interface DeltaBlock {
    /**
     * Calculates the difference between sources of blocks and writes through output streams the various required
     * elements of a patch. Returns the file size when executed successfully.
     * @param oldHashSource Old block hash source (source file).
     * @param expectedNewSize The expected size of the new data.
     * @param newBlockSource New block source (newly backed up seed file).
     * @param patchSink Patch sequence output stream.
     * @param cacheSink Cache contents (footprints and blocks) output stream.
     * @return Returns the file size.
     */
    long diff(DeltaBlockSource<Hash> oldHashSource, long expectedNewSize, DeltaBlockSource<Block> newBlockSource, PatchSink patchSink, CacheSink cacheSink) throws IOException;
}
