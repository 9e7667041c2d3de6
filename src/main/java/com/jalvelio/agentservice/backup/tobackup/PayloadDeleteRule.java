package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentservice.cache.InCacheRule;

/**
 * Determines if a payload file can be deleted from the toBackup directory
 * based on its timestamp, size and patching requirements.
 */
public class PayloadDeleteRule {
    private final InCacheRule inCacheRule;
    private final boolean isBackupToDisk;

    /**
     * Initializes a new instance of the PayloadDeleteRule class.
     *
     * @param cacheWindowDays Specifies the days to keep the source files in the cache.
     * @param patchMinSizeBytes The minimum size of a file to keep its copy in toBackup directory.
     * @param isBackupToDisk The customer backs up to disk.
     */
    public PayloadDeleteRule(int cacheWindowDays, long patchMinSizeBytes, boolean isBackupToDisk) {
        inCacheRule = new InCacheRule(cacheWindowDays, patchMinSizeBytes);
        this.isBackupToDisk = isBackupToDisk;
    }

    /**
     * Indicates that the payload file can be deleted from the toBackup directory.
     *
     *
     * @param isDelta Makes sense to create the cache copy of the current file.
     * @param fileLastModifiedTime The timestamp to evaluate the age of the file.
     * @param fileSizeBytes The file size.
     * @param isMandatoryPatchFile Indicates if the file must be patched.
     * @return {@code true} if the file can be deleted from toBackup, otherwise {@code false}.
     */
    public boolean canDeleteDuringPreSend(boolean isDelta, long fileLastModifiedTime, long fileSizeBytes, boolean isMandatoryPatchFile) {
        // When backing up to disk, every payload file is kept during pre-send.
        if (isBackupToDisk) {
            return false;
        }

        // Otherwise a delta file can always be deleted. Any other file is deleted only when the
        // cache rule does not require a copy.
        return isDelta || !inCacheRule.mustHaveCopyInCache(fileLastModifiedTime, fileSizeBytes, isMandatoryPatchFile);
    }
}
