package com.jalvelio.agentservice.backup;

public interface BackupProcessPreBackupCheck {
	/** see if the backup can proceed.*/
	boolean check() throws InterruptedException;
}
