/*
 * Runnable that saves the backup selection panel's selection only when it has changed. An
 * IOException from the save is logged rather than rethrown, so run always returns normally.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;

import java.io.IOException;

import org.apache.log4j.Logger;

public class BackupSelectionShutdownTask implements Runnable  {

	private static final Logger log = Logger.getLogger(BackupSelectionShutdownTask.class);

	private final BackupSelectionPanel backupSelectionPanel;

	public BackupSelectionShutdownTask(BackupSelectionPanel backupSelectionPanel) {
		this.backupSelectionPanel = backupSelectionPanel;
	}

	public void run() {
		if (!backupSelectionPanel.hasSelectionChanged()) {
			return;
		}

		try {
			backupSelectionPanel.saveSelection();
		} catch (IOException e) {
			log.error("Error saving selection.", e);
		}
	}
}
