package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;

import java.io.IOException;

/**
 * A sink for data that makes up a cache; contains a stream of calculated fingerprints
 * and data for new blocks to be transitioned to cache files. A sink implementation
 * is only valid for one file scan operation.
 *
 */
public interface CacheSink {

    /**
     * Signals a beginning of cache creation.
     *
     * @param expectedSize The expected size of the cache.
     */
    void begin(long expectedSize) throws IOException;

    /**
     * Adds fingerprint and block based on its fingerprint.
     * If a block based on the provided fingerprint is already known to the sink,
     * the block doesn't have to be written to the cache again.
     *
     * @param block The block data.
     * @param hash The fingerprint of the block. Can be pre-calculated or not, in which case it's Hash.Empty.
     */
    void add(Block block, Hash hash) throws IOException;

    /**
     * Signals then end of cache creation.
     */
    void end() throws IOException;
}
