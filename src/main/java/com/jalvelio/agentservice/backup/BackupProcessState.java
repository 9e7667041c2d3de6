package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.cnp.ResourcePostBackupDiffHandler;
import com.jalvelio.agentframework.index.indexing.SelectionIndexingResult;
import com.jalvelio.agentframework.spcomms.DeduplicationSavings;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;

import java.io.File;

/**
 * A set of values that all backup steps share and may use for their information transfer.
 */
public interface BackupProcessState
        extends BackupProcessErrorState, BackupProcessMandatoryFilesState, BackupStatisticsState {

    /**
     * Returns the compressed size of the backup.
     * @return The compressed size of the backup.
     */
    long getCompressedBackupSize();

    /**
     * Sets the compressed size of the backup.
     * @param compressedBackupSize the compressed size.
     */
    void setCompressedBackupSize(long compressedBackupSize);

    /**
     * Gets the index model after the indexing process (pre- or post-backup).
     * @return The latest index model.
     */
    IndexModel getIndexModel();

    /**
     * Sets the index model after the indexing process (pre- or post-backup).
     * @param indexModel The latest index model.
     */
    void setIndexModel(IndexModel indexModel);

    /**
     * Returns the time slept.
     * @return The time slept while waiting for the backup to process.
     */
    long getWaitTime();

    /**
     * Sets the time slept.
     * @param waitTime The time slept while waiting for the backup to process.
     */
    void setWaitTime(long waitTime);

    /**
     * Returns a flag indicating a dialup error.
     * @return True if a dialup error was raised and false if not.
     */
    boolean isDialupError();

    /**
     * Sets the dialup error flag.
     * @param dialupError True if a dialup error was raised and false if not.
     */
    void setDialupError(boolean dialupError);

    /**
     * Returns the version restart flag.
     * @return True if version restart is enabled and false if not.
     */
    boolean isVersionRestartEnabled();

    /**
     * Sets the version restart flag.
     * @param versionRestartEnabled True if version restart is enabled and false if not.
     */
    void setVersionRestartEnabled(boolean versionRestartEnabled);

    /**
     * Returns a flag indicating if the Bypass Connection option is enabled.
     * @return True if Bypass Connection is enabled and false if not.
     */
    boolean isBypassConnection();

    /**
     * Sets the Bypass Connection flag.
     * @param bypassConnection True if Bypass Connection is enabled and false if not.
     */
    void setBypassConnection(boolean bypassConnection);

    /**
     * Returns a flag indicating if an attempt to bypass the connection was made and succeeded.
     * @return True if an attempt to bypass the connection was made and false if not.
     */
    boolean isBypassSuccess();

    /**
     * Sets the Bypass Connection used and success flag.
     * @param bypassSuccess True if an attempt to bypass the connection was made and false if not.
     */
    void setBypassSuccess(boolean bypassSuccess);

    /**
     * Returns the backup statistics.
     * @return The backup statistics.
     */
    @Override
    BackupStats getBackupStats();

    /**
     * Sets the backup statistics.
     * @param backupStats The backup statistics.
     */
    void setBackupStats(BackupStats backupStats);

    /**
     * Gets the segmented backup statistics.
     * @return Aggregated backup statistics across all segmented backups.
     */
    @Override
    BackupStats getSegmentedStatsSummary();

    /**
     * Sets the segmented backup statistics.
     * @param segmentedStatsSummary Aggregated backup statistics across all segmented backups.
     */
    void setSegmentedStatsSummary(BackupStats segmentedStatsSummary);

    /**
     * Gets the backup directory.
     * @return The backup directory.
     */
    File getBackupDir();

    /**
     * Sets the backup directory.
     * @param backupDir The backup directory.
     */
    void setBackupDir(File backupDir);

    /**
     * Gets the daily backup message.
     * @return The daily backup message
     */
    String getDailyMessage();

    /**
     * Sets the daily backup message.
     * @param dailyMessage The daily backup message
     */
    void setDailyMessage(String dailyMessage);

    /**
     * Gets the pre-backup check flag.
     * @return True if the pre-backup check has been done and false if not.
     */
    boolean isPreBackupCheckDone();

    /**
     * Sets the pre-backup check flag.
     * @param preBackupCheckDone True if the pre-backup check has been done and false if not.
     */
    void setPreBackupCheckDone(boolean preBackupCheckDone);

    /**
     * Gets deduplication savings.
     * @return Deduplication savings, or null if none available.
     */
    DeduplicationSavings getDeduplicationSavings();

    /**
     * Sets deduplication savings.
     * @param deduplicationSavings Deduplication savings, or null if none available.
     */
    void setDeduplicationSavings(DeduplicationSavings deduplicationSavings);

    /**
     * Returns a CNP resource post-backup index updater.
     * @return a CNP resource post-backup index updater.
     */
    ResourcePostBackupDiffHandler getPostBackupIndexUpdater();

    /**
     * Sets a CNP resource post-backup index updater.
     * @param postBackupIndexUpdater a CNP resource post-backup index updater.
     */
    void setPostBackupIndexUpdater(ResourcePostBackupDiffHandler postBackupIndexUpdater);

    /**
     * Sets the backup payload.
     * @param payload the backup payload.
     */
    void setPayload(ConsumeablePayload payload);

    /**
     * Returns the backup payload.
     * @return the backup payload, or null if none available.
     */
    ConsumeablePayload getPayload();

    /**
     * Gets the cache target used to store temporary delta patching data.
     * @return The cache target used to store temporary delta patching data.
     */
    CacheTarget getDeltaPatchTemporaryCacheTarget();

    /**
     * Sets the cache target used to store temporary delta patching data.
     * @param cacheTarget  The cache target used to store temporary delta patching data.
     */
    void setDeltaPatchTemporaryCacheTarget(CacheTarget cacheTarget);

    /**
     * Gets the cache target used to store temporary binary patching data.
     * @return the cache target used to store temporary binary patching data.
     */
    CacheTarget getBinaryPatchTemporaryCacheTarget();

    /**
     * Sets the cache target used to store temporary binary patching data.
     * @param cacheTarget The cache target used to store temporary binary patching data.
     */
    void setBinaryPatchTemporaryCacheTarget(CacheTarget cacheTarget);

    /**
     * Returns source selection for backup info.
     * @return source selection for backup info.
     */
    SelectionIndexingResult getSelectionIndexingResult();

    /**
     * Sets source selection for backup info.
     * @param selectionIndexingResult source selection for backup info.
     */
    void setSelectionIndexingResult(SelectionIndexingResult selectionIndexingResult);
}
