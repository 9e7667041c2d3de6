package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockFootprintsCalculator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * Generates the cache of the delta patching algorithm.
 */
public class DeltaPatchCacheProduceHandle extends AbstractCacheProduceHandle
{
    private static final Logger log = Logger.getLogger(DeltaPatchCacheProduceHandle.class);

    private final DeltaBlockFootprintsCalculator footprintsCalculator;

    /**
     * Initializes a new instance of the DeltaPatchCacheProduceHandle class.
     *
     * @param file The cache file path.
     * @param expectedFileSize The expected size of the cache file.
     * @param footprintsCalculator The calculator used to update the
     * cache content.
     */
    public DeltaPatchCacheProduceHandle(File file, long expectedFileSize, DeltaBlockFootprintsCalculator footprintsCalculator) {
        super(file, expectedFileSize);
        this.footprintsCalculator = footprintsCalculator;
    }

    /**
     * Updates the asset size in the generated cache file.
     *
     * @param file The cache file path.
     * @param assetSize The actual asset size.
     * @throws IOException If failed to update the asset size in the generated cache file.
     */
    @Override
    protected void updateAssetSize(File file, long assetSize) throws IOException
    {
        RandomAccessFile outputStream;

        try {
            // Mode "rw" creates the file if it is missing. An open failure is logged and rethrown
            // unchanged.
            outputStream = new RandomAccessFile(file.getAbsoluteFile(), "rw");
        } catch (FileNotFoundException ex) {
            log.warn("Failed to open footprints file for updating asset size.", ex);
            throw ex;
        }

        // Close is attempted on every path, and an interrupt always wins. An interrupted update is
        // rethrown even if close fails, and an interrupted close replaces an ordinary update
        // error.
        try
        {
            footprintsCalculator.updateAssetSize(outputStream, assetSize);
        }
        catch (InterruptedIOException ex)
        {
            try { outputStream.close(); } catch (InterruptedIOException iex) {
                log.warn("Second interrupt exception ignored.", iex);
                throw ex;
            } catch (IOException ex2) {
                log.warn("Failed to close footprints file after updating asset size.", ex2);
            }
            throw ex;
        }
        catch (IOException ex)
        {
            log.warn("Failed to update asset size in footprints file.");
            try { outputStream.close(); } catch (InterruptedIOException iex) {
                log.warn("Ambient exception ignored in favour of interrupt exception.", ex);
                throw iex;
            } catch (IOException ex2) {
                log.warn("Failed to close footprints file after updating asset size.", ex2);
            }
            throw ex;
        }

        try {
            // After a successful update, a close failure is rethrown, so the commit reports it
            // instead of appearing complete.
            outputStream.close();
        } catch (InterruptedIOException ex) {
            log.warn("Closing footprints file after updating asset size interrupted.", ex);
            throw ex;
        } catch (IOException ex) {
            log.warn("Failed to close footprints file after updating asset size.", ex);
            throw ex;
        }
    }
}
