/*
 * Reports whether the backup's working folders pass a write check.
 */
package com.jalvelio.agentservice.backup;

public interface BackupFolderWriteStatusCheck {
	boolean check();
}
