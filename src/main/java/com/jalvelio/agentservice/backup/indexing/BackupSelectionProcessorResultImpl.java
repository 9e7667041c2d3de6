/*
 * Holds in final fields the failure flag and process stats that
 * BackupSelectionProcessorImpl.process returns. The flag is true when a resume problem came with a
 * nonzero error, or when a fresh selection recorded a problem or left a nonzero error.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentservice.backup.BackupProcessStats;

public class BackupSelectionProcessorResultImpl implements BackupSelectionProcessorResult {
    private final boolean backupFailed;
    private final BackupProcessStats procStats;

    public BackupSelectionProcessorResultImpl(
            final boolean failBackup,
            final BackupProcessStats procStats) {
        this.backupFailed = failBackup;
        this.procStats = procStats;
    }

    @Override
    public BackupProcessStats getProcStats() {
        return procStats;
    }

    @Override
    public boolean isBackupFailed() {
        return backupFailed;
    }
}
