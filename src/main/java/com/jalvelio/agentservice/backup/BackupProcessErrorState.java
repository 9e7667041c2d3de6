/*
 * Gets and sets the backup process's shared integer error code.
 */
package com.jalvelio.agentservice.backup;

public interface BackupProcessErrorState {
	int getError();
	void setError(int error);
}
