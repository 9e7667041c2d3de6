package com.jalvelio.agentframework.storedbackups;

/**
 * XML-RPC interface to the backups stored on the storage platform.
 */
public interface StoredBackupsXmlRpc {
	String startGetBackupDatesTask();

	String startGetBackupDatesTask(byte[] backupSetGuid);

	String startGetIndexTask(long date);
}
