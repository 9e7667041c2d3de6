package com.jalvelio.agentservice.freespacemonitor;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.BackupProcessorThread;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Stops a backup when the disk of a working folder (temporary backup folder, cache, database) has less free space
 * than the barrier (BACKUP_FREESPACE_BARRIER, in GB) left, if BACKUP_FREESPACE_ENSURE is on.
 */
public class FreeSpaceMonitor {

	private static final Logger log = Logger.getLogger(FreeSpaceMonitor.class);

	private static final long CHECK_INTERVAL_MS = 5000;

	/** Watches the free space while the backup thread runs and interrupts it when the space runs low. */
	public void registerForInterrupt(final BackupProcessorThread backupThread) {
		UserSettings settings = BackupCoreFactory.getUserSettings();
		if (!UserSetting.BACKUP_FREESPACE_ENSURE.getBoolean(settings))
			return;
		final int barrierGb = UserSetting.BACKUP_FREESPACE_BARRIER.getInt(settings);
		final File[] folders = { Files.getFile(AppFile.BACKUP_DIR, settings), Files.getFile(AppFile.CACHE_DIR, settings),
				Files.getFile(AppFile.DB_DIR, settings) };
		Thread watcher = new Thread("Free space monitor") {
			@Override
			public void run() {
				try {
					while (backupThread.isAlive()) {
						for (File folder : folders) {
							File existing = folder.getAbsoluteFile();
							while (!existing.exists() && existing.getParentFile() != null)
								existing = existing.getParentFile();
							if (existing.getUsableSpace() < barrierGb * 1024L * 1024L * 1024L) {
								String message = "Less than " + barrierGb + " GB free space left on the disk of " + folder;
								log.warn(message + ", stopping the backup");
								backupThread.interrupt(message);
								return;
							}
						}
						Thread.sleep(CHECK_INTERVAL_MS);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}
}
