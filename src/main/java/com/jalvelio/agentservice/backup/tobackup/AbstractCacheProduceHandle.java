package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;
import com.jalvelio.util.os.windows.disk.WinExtendingFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Base class for producing data of cache to the output file.
 */
abstract class AbstractCacheProduceHandle implements CacheProduceHandle {
    /**
     * Each handle owns at most one output stream. Cancel and commit both clear the field before
     * closing, so a stream is never closed twice through this handle.
     */
    private static final Logger log = Logger.getLogger(AbstractCacheProduceHandle.class);

    private final File file;
    private final long expectedFileSize;
    private OutputStream outputStream = null;

    /**
     * Initializes a new instance of the AbstractCacheProduceHandle class.
     *
     * @param file The cache file path.
     * @param expectedFileSize The expected size of the cache file.
     */
    public AbstractCacheProduceHandle(File file, long expectedFileSize) {
        this.file = file;
        this.expectedFileSize = expectedFileSize;
    }

    /**
     * Opens the output stream to write the cache file content
     *
     * @return The output stream to write the cache file content.
     * @throws IOException If failed to open the output stream.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        if (outputStream != null) {
            // A second call throws while the first stream is still held. Once commit or cancel has
            // cleared the field, a new stream can be opened.
            throw new IllegalStateException("output stream must null");
        }

        // The size passed is the handle's expected cache size. For the delta cache this is the
        // footprint file size, not the asset size.
        outputStream = WinExtendingFileOutputStream.tryCreate(file.getAbsolutePath(), expectedFileSize);

        return outputStream;
    }

    /**
     * Cancels the cache generation process.
     */
    @Override
    public void cancel() {
        if (!file.exists()) {
            return;
        }

        if (outputStream != null) {
            OutputStream streamToClose = outputStream;
            outputStream = null;

            // The stream is closed first so the file is no longer held open when it is deleted. A
            // close failure is only logged, and the delete is still attempted.
            try {
                streamToClose.close();
            } catch (IOException ex) {
                log.error("Failed to close temporary cache file '" + file.getAbsolutePath() + "'.", ex);
            }
        }

        // Try to delete temporary file.
        if (!file.delete()) {
            log.warn("Failed to delete invalid temporary cache file '" + file.getAbsolutePath() + "'.");
        }
    }

    /**
     * Indicates that the cache was successfully generated.
     *
     * @param expectedAssetSize The expected asset file size.
     * @param actualAssetSize The actual asset file size.
     * @throws IOException If failed update the cache file.
     */
    @Override
    public void commit(long expectedAssetSize, long actualAssetSize) throws IOException {
        // Without an opened stream nothing was written, so commit does nothing, not even a size
        // update.
        if (outputStream == null) {
            return;
        }

        {
            // The stream is closed before any size update, so the update works on the finished
            // file. For example, expected 1000 and actual 1200 rewrites the size as 1200.
            OutputStream streamToClose = outputStream;
            outputStream = null;
            streamToClose.close();
        }

        // If the sizes match, the cache file needs no update.
        if (expectedAssetSize == actualAssetSize) {
            return;
        }

        // Update the cache file content
        updateAssetSize(file, actualAssetSize);
    }

    /**
     * Updates the asset size in the generated cache file.
     *
     * @param file The cache file path.
     * @param assetSize The actual asset size.
     * @throws IOException If failed to update the asset size in the generated cache file.
     */
    protected abstract void updateAssetSize(File file, long assetSize) throws IOException;
}
