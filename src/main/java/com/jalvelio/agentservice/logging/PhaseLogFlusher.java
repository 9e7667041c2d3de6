/*
 * Flushes the user log on every backup event, whatever its id, since the switch has only a default
 * branch.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.logging.UserLog;

public class PhaseLogFlusher implements BackupEventListener {
	private final UserLog logger;


	public PhaseLogFlusher(UserLog logger) {
		this.logger = logger;
	}


	public void handleBackupEvent(BackupEvent backupEvent) {
		switch(backupEvent.getId()) {
		default:
			logger.flush();
		}
	}
}
