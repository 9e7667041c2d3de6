/*
 * Writes an info line to its own log4j logger for six backup event ids that mark the end of the
 * backup or the start of a phase; any other id is ignored.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;

import org.apache.log4j.Logger;

public class PhaseLogger implements BackupEventListener {
	private final Logger logger = Logger.getLogger(PhaseLogger.class);


	public void handleBackupEvent(BackupEvent backupEvent) {
		switch(backupEvent.getId()) {
		case 0:
			logger.info("End of backup");
			break;
		case 1:
			logger.info("Backup task setup done, starting the backup phase");
			break;
		case 5:
			logger.info("Starting transfer phase");
			break;
		case 8:
			logger.info("Starting cache update phase");
			break;
		case 15:
			logger.info("Starting compression and patching phase");
			break;
		case 21:
			logger.info("Starting indexing phase");
			break;
		}
	}
}
