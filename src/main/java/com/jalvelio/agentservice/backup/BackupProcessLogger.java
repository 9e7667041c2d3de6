/*
 * Writes the log entries that mark the start of a backup.
 */
package com.jalvelio.agentservice.backup;

public interface BackupProcessLogger {
	void logBackupStarted();
}
