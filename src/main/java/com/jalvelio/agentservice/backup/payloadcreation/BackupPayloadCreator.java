package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentservice.backup.BackupProcessStats;

import java.io.File;
import java.io.IOException;

/**
 * Creates the backup payload.<br>
 *
 */
public interface BackupPayloadCreator {

    /**
     * Specify the backup set the payload is created for.
     */
    void setBackupSet(BackupSetId id);

    /**
     * Marks whether the payload is written to a disk snapshot target.
     */
    void setBackupToDisk(boolean isBackupToDisk);

    /**
     * Whether the payload is split into segments; the processor takes it from the
     * BACKUP_SEGMENTED_BACKUP user setting before createPayload.
     */
    void setSegmented(boolean segmented);

    /**
     * Per-segment limit, read from the BACKUP_SEGMENT_LIMIT user setting; the caller passes it on
     * unchecked.
     */
    void setSegmentSize(int segmentSize);

    /**
     * Create the backup payload.<br>
     *
     * @return stats for backup process
     */
    BackupProcessStats createPayload() throws InterruptedException, BackupException, IOException;

    /**
     * Set backup directory to store the backup files
     */
    void setBackupDir(File backupDir);
}
