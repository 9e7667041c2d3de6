package com.jalvelio.agentservice.backup;

/**
 * Step that collects the files to back up from the user's selection.
 */
public interface BackupProcessSelectionStep {
    void addProgressListener(BackupProgressListener progressListener);

    void removeProgressListener(BackupProgressListener progressListener);

    /**
     * Collects files for backup.
     *
     * @return stats, or null if process should abort
     */
    BackupProcessStats calculate();
}
