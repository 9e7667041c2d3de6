package com.jalvelio.agentservice.backup;

/**
 * A type which provides a concrete subclass of {@link BackupType}.
 */
public interface BackupTypeProvider {

	/**
	 * Provides the backup type to use.
	 *
	 * @return the backup type
	 */
	BackupType getBackupType();

}
