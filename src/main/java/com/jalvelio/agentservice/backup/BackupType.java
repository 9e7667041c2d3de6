/*
 * Says whether a backup is scheduled, transfer-scheduled or resumed.
 */
package com.jalvelio.agentservice.backup;

public interface BackupType {

	boolean isScheduled();

	boolean isTransferScheduled();

	boolean isResumeBackup();

}
