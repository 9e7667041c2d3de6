/*
 * Initialises the backup process and reports the outcome as a boolean.
 */
package com.jalvelio.agentservice.backup;

public interface BackupProcessInitialiser {
	boolean initialise();
}
