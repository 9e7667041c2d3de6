package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFileTypes;
import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.file.DirIteratorUtils;
import com.jalvelio.util.stream.Progress;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Base class for the cache data target file. Implements interaction
 * with the directory structure/files of the toBackup directory.
 */
public abstract class AbstractCacheTarget implements CacheTarget
{
    private static final Logger log = Logger.getLogger(BinaryPatchCacheTarget.class);

    /**
     * Cache files sit in two-character bucket directories under toBackupDir. They are told apart
     * from other files there by the extension of cacheFileType.
     */
    private final MessageBundle messages;
    private final File toBackupDir;
    private final AppFileTypes cacheFileType;

    /**
     * Initializes a new instance of the AbstractCacheTarget class.
     *
     * @param messages The messages rendered to the user interface in associated classes.
     * @param toBackupDir The toBackup directory where the cache is saved.
     * @param cacheFileType The type of cache file.
     */
    public AbstractCacheTarget(MessageBundle messages, File toBackupDir, AppFileTypes cacheFileType)
    {
        this.messages = messages;
        this.toBackupDir = toBackupDir;
        this.cacheFileType = cacheFileType;
    }

    /**
     * Generates creation handle for the cache file.
     *
     * @return The handle to create the cache.
     */
    @Override
    public abstract CacheProduceHandle getProduceHandle(IndexRowEntryI entry);

    /**
     * Gets the path of the cache file associated with the index entry.
     *
     * @param entry The index entry to find the cache file path.
     * @return The path of the cache file.
     */
    @Override
    public File getFileFor(IndexRowEntryI entry)
    {
        // This holds 32 hex digits, two per byte of the name hash.
        char[] hexNameHash = new char[32];
        HexConvert.BinToHex(entry.getNameHash(), hexNameHash);

        String fpName = new String(hexNameHash) + cacheFileType.getExtensionWithDot();
        // The bucket is the first two hex digits. For example, a hash starting A3 is stored as
        // toBackupDir/A3/A3…, followed by the extension.
        File bucketDir = new File(toBackupDir, new String(hexNameHash, 0, 2));

        // A failed mkdirs is only logged. The path is still returned, and a later write into it
        // fails at that point.
        if (!bucketDir.exists()) {
            boolean success = bucketDir.mkdirs();
            if (!success) {
                log.warn(String.format("Failed to create bucket directory: '%s'.", bucketDir.getPath()));
            }
        }

        return new File(bucketDir, fpName);
    }

    /**
     * Cleans up the cache directory.
     *
     * @param progress The progress object to indicate the progress.
     * @throws IOException If failed to cleanup the cache directory.
     */
    @Override
    public void cleanup(Progress progress) throws IOException {
        // This walks only the top level of toBackupDir. An interrupt is flagged and the walk
        // continues, and each bucket is emptied of this type's cache files.
        DirIteratorUtils.forEach(
                toBackupDir.getAbsolutePath(),
                null, DirIteratorUtils.InterruptHandlingStrategy.FLAG_INTERRUPT_AND_CONTINUE,
                new TemporaryBucketCleanupOperation(messages, progress, cacheFileType));
    }
}
