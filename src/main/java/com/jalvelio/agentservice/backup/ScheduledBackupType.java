/*
 * Backup type for scheduled runs. It never resumes, and it reports a transfer-scheduled flag fixed
 * at construction.
 */
package com.jalvelio.agentservice.backup;

public class ScheduledBackupType implements BackupType {

    private boolean transferScheduled;

    public ScheduledBackupType(boolean transferScheduled) {
        this.transferScheduled = transferScheduled;
    }

    public boolean isResumeBackup() {
        return false;
    }

    public boolean isScheduled() {
        return true;
    }

    public boolean isTransferScheduled() {
        return transferScheduled;
    }
}
