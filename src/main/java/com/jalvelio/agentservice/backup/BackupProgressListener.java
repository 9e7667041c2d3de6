package com.jalvelio.agentservice.backup;

/**
 * A listener interface for getting notified about a running backup process.
 */
public interface BackupProgressListener {
	/**
	 * Receives progress events for the currently executed backup process. 
	 * 
	 * @param progress an integer representing an overall percentage of how much work in the backup process has been done yet.
	 * @note not all events received by this method may change the percentage of progression or may even not have any percentage value set.
	 */
	void onProgressEvent(int progress);
}
