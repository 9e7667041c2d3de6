package com.jalvelio.agentservice.backup;

/**
 * Wait step that delays a scheduled backup until its transfer start time.
 */
public interface BackupProcessScheduledWaitStep {
    void addProgressListener(BackupProgressListener progressListener);

    void removeProgressListener(BackupProgressListener progressListener);

    /**
     * Waits until the transfer start time.
     *
     * @return true if process can continue, false if the wait was interrupted
     */
    boolean calculate();
}
