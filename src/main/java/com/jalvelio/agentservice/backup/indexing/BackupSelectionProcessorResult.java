/*
 * Outcome of a selection run: the process stats plus a backup-failed flag.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentservice.backup.BackupProcessStats;

public interface BackupSelectionProcessorResult {
    BackupProcessStats getProcStats();

    boolean isBackupFailed();
}
