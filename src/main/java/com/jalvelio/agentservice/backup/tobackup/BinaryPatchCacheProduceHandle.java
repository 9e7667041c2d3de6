package com.jalvelio.agentservice.backup.tobackup;

import java.io.File;
import java.io.IOException;

/**
 * Generates the cache of the binary patching algorithm.
 */
public class BinaryPatchCacheProduceHandle extends AbstractCacheProduceHandle
{
    /**
     * Initializes a new instance of the BinaryPatchCacheProduceHandle class.
     *
     * @param file The cache file path.
     * @param expectedFileSize The expected size of the cache file.
     */
    public BinaryPatchCacheProduceHandle(File file, long expectedFileSize)
    {
        // With updateAssetSize empty, a commit whose actual asset size differs from the expected
        // one leaves the written cache file as it is.
        super(file, expectedFileSize);
    }

    /**
     * Do nothing.
     *
     * @param file The cache file path.
     * @param assetSize The actual asset size.
     * @throws IOException If failed to update the asset size in the generated cache file.
     */
    @Override
    protected void updateAssetSize(File file, long assetSize) throws IOException {
    }
}
