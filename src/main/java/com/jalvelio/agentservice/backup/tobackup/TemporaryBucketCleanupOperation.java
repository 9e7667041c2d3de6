package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFileTypes;
import com.jalvelio.util.file.DirIteratorUtils;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.IoOperationWithSignal;
import com.jalvelio.util.stream.Progress;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A directory iteration logic to clean up the toBackup directory.
 */
class TemporaryBucketCleanupOperation implements IoOperationWithSignal<FileInfo> {
    private static final Logger log = Logger.getLogger(DeleteFileOperation.class);

    /**
     * Only directories with two-character names at the top level are treated as buckets, and
     * top-level files are ignored.
     */
    private final String delMsg;
    private final Progress progress;
    private final AppFileTypes cacheFileType;

    /**
     * Initializes a new instance of the TemporaryBucketCleanupOperation class.
     *
     * @param messages The messages rendered to the user interface in associated classes.
     * @param progress The progress object to indicate the progress.
     * @param cacheFileType The type of cache file.
     */
    public TemporaryBucketCleanupOperation(MessageBundle messages, Progress progress, AppFileTypes cacheFileType) {
        delMsg = messages.getString("C_U_Deleting") + " ";
        this.progress = progress;
        this.cacheFileType = cacheFileType;
    }

    /**
     * Indicates that the directory needs cleanup.
     *
     * @param fi Info about the current file system entry.
     * @return {@code true} if the directory needs cleanup, otherwise {@code false}.
     */
    private boolean isBucket(FileInfo fi) {
        // Any two-character name counts, whether or not it is hex.
        return fi.getFileName().length() == 2;
    }

    /**
     * Removes the cache files of a bucket and then the bucket directory.
     *
     * @param fi Info about the current file system entry.
     * @throws IOException If failed to delete the invalid cache files.
     */
    private void removeBucket(FileInfo fi) throws IOException {
        File file = fi.getFile();

        // Progress is optional; when it is null, no message is shown.
        if (progress != null) {
            progress.setMessage(delMsg + file.getAbsolutePath());
        }

        DeleteFileOperation operation = new DeleteFileOperation();

        // Only files ending in this cache type's extension are deleted. Payload files and other
        // cache types in the same bucket remain, and they keep the bucket from being removed.
        DirIteratorUtils.forEach(
                fi.getPath(), "*" + cacheFileType.getExtensionWithDot(),
                DirIteratorUtils.InterruptHandlingStrategy.FLAG_INTERRUPT_AND_CONTINUE, operation);

        // Bucket directory delete can fail if it's not empty; this is only logged.
        if (!file.delete() && log.isDebugEnabled()) {
            log.debug("Failed to delete bucket directory: '" + file.getPath() + "'.");
        }
    }

    /**
     * Visits the current file system entry.
     *
     * @param fi Info about the current file system entry.
     * @return {@code true} if the remaining file system entries in
     * the current directory can be visited, otherwise {@code false}.
     * @throws IOException If failed to remove invalid cache file(s).
     */
    @Override
    public Boolean perform(FileInfo fi) throws IOException {
        if (!fi.isDirectory()) {
            return true;
        }

        if (isBucket(fi)) {
            removeBucket(fi);
        }

        // This always returns true, so every entry of toBackupDir is visited.
        return true;
    }

    private static class DeleteFileOperation implements IoOperationWithSignal<FileInfo> {
        private static final Logger log = Logger.getLogger(DeleteFileOperation.class);

        /**
         * Removes a single cache file from the toBackup directory.
         *
         * @param fi Info of the removed file system entry.
         */
        private void removeCacheFile(FileInfo fi) {
            File file = fi.getFile();

            // Cache file delete failure is only logged.
            if (!file.delete() && log.isDebugEnabled()) {
                log.debug("Failed to delete cache entry: '" + fi.getPath() + "'.");
            }
        }

        /**
         * Visits the current file system entry.
         *
         * @param fi Info about the current file system entry.
         * @return {@code true} if the remaining file system entries in
         * the current directory can be visited, otherwise {@code false}.
         * @throws IOException If failed remove the cache file.
         */
        @Override
        public Boolean perform(FileInfo fi) throws IOException {
            // Subdirectories inside a bucket are skipped; they are neither descended into nor
            // removed.
            if (fi.isDirectory()) {
                return true;
            }

            removeCacheFile(fi);
            return true;
        }
    }
}
