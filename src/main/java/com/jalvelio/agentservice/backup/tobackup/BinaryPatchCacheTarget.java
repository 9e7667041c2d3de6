package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFileTypes;
import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;

import java.io.File;

/**
 * Implements the cache data target file for the binary patching algorithm.
 */
public class BinaryPatchCacheTarget extends AbstractCacheTarget
{
    /**
     * Initializes a new instance of the BinaryPatchCacheTarget class.
     *
     * @param messages The messages rendered to the user interface in associated classes.
     * @param toBackupDir The toBackup directory where the cache is saved.
     */
    public BinaryPatchCacheTarget(MessageBundle messages, File toBackupDir) {
        super(messages, toBackupDir, AppFileTypes.CACHE_FILE);
    }

    @Override
    public CacheProduceHandle getProduceHandle(IndexRowEntryI entry) {
        File file = getFileFor(entry);
        // The binary patch cache is expected to be as large as the asset itself, so the asset size
        // is the size handed to the produce handle.
        long expectedFileSize = entry.getAssetSize();
        return new BinaryPatchCacheProduceHandle(file, expectedFileSize);
    }
}
