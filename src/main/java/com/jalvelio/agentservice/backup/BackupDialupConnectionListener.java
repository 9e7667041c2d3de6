package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.os.dialup.DialupConnectionListener;

/** Writes how dialling the backup's connection goes to the backup log. */
public class BackupDialupConnectionListener implements DialupConnectionListener {

	private final Logger logger;

	public BackupDialupConnectionListener(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void connectionStatus(String message) {
		logger.logFine(message);
	}
}
