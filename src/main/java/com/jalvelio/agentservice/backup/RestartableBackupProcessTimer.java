/*
 * Backup process timer that can also be restarted.
 */
package com.jalvelio.agentservice.backup;

public interface RestartableBackupProcessTimer extends BackupProcessTimer {
    void restart();
}
