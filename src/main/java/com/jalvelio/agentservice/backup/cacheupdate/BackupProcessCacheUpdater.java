/*
 * Contract for a step whose update returns a success flag, with progress listeners added and
 * removed around it.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import com.jalvelio.agentservice.backup.BackupProgressListener;

public interface BackupProcessCacheUpdater {
	void addProgressListener(BackupProgressListener listener);

	void removeProgressListener(BackupProgressListener listener);

	boolean update();
}
