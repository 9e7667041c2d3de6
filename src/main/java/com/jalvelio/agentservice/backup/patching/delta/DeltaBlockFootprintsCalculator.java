package com.jalvelio.agentservice.backup.patching.delta;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles generating a "dummy" file containing only fingerprints (hashes) from a full patch. The next incremental
 * backup can use these footprints to see which blocks are different from the current one.
 * The FootprintCalculator is also responsible for calculating the expected footprints file size.
 *
 */
public interface DeltaBlockFootprintsCalculator {
	/**
     * Calculates the size the footprints file will have.
     *
     * @param expectedSize The expected new size of the file.
     * @return The size of the footprints file.
     */
    long getFootprintsFileSize(long expectedSize);

    /**
     * Reads all blocks of the given data, writes them as a full patch and writes their footprints.
     * In case the thread is interrupted, it aborts the calculation.
     *
     * @param estimatedAssetSize   The size of the file.
     * @param in                   The stream the file data is read from.
     * @param newFile              The output stream to write the full patch to.
     * @param out                  The output stream to write the newly-generated footprints data to.
     * @return                     Returns the file size when the footprints calculation completes.
     * @throws InterruptedException
     */
    long calculate(long estimatedAssetSize,InputStream in, OutputStream newFile, OutputStream out) throws IOException,InterruptedException;

    /**
     * Updates given data output declaring the size of the asset footprint provider calculates for.
     * @param out The data output to be updated with footprint size.
     * @param assetSize The size of the asset footprint result should indicate.
     * @throws IOException In case writing failed.
     */
    void updateAssetSize(DataOutput out, long assetSize) throws IOException;
}
