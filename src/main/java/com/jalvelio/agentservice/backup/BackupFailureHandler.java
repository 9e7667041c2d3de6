package com.jalvelio.agentservice.backup;

/** Tells the storage platform that a backup failed. */
public interface BackupFailureHandler {

	/**
	 * @param interrupted whether the backup was interrupted (then the notice is not retried)
	 */
	void notifyFailure(boolean interrupted) throws InterruptedException;
}
