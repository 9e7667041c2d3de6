/*
 * Backup event listener that requests garbage collection for event id 0 and ignores every other
 * id.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;

public class BackupTaskMemoryCleaner implements BackupEventListener {

	@Override
	public void handleBackupEvent(BackupEvent be) {
		switch(be.getId()) {
			case 0:
				System.gc();
				break;
			default:
				//does nothing
		}
	}
}
