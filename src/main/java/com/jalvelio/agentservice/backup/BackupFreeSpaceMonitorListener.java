/*
 * Listens for backup events and, on the event with id 1, registers the backup processor thread
 * with the free space monitor so the monitor can interrupt it; all other events are ignored.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentservice.freespacemonitor.FreeSpaceMonitor;

public class BackupFreeSpaceMonitorListener implements BackupEventListener {

	private final BackupProcessorThread processorThread;
	private final FreeSpaceMonitor freeSpaceMonitor;

	public BackupFreeSpaceMonitorListener(BackupProcessorThread processorThread, FreeSpaceMonitor freeSpaceMonitor) {
		this.processorThread = processorThread;
		this.freeSpaceMonitor = freeSpaceMonitor;
	}

	@Override
	public void handleBackupEvent(BackupEvent ev) {
		if(ev.getId() ==1) {
			freeSpaceMonitor.registerForInterrupt(processorThread);
		}
	}
}
