package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;

/**
 * Blocks from an object and their available fingerprints.
 */
public interface BlockHashes {
    /**
     * Size of a block in bytes.
     *
     * @return Returns size of a block used in underlying file.
     */
    int getBlockSizeBytes();

    /**
     * Size of the underlying file in bytes this block hashes are calculated for.
     *
     * @return The size of the file.
     */
    long getBaseSizeBytes();

    /**
     * Gets a block source hashes can be iterated upon.
     *
     * @return The block source.
     */
    DeltaBlockSource<Hash> iterator();
}
