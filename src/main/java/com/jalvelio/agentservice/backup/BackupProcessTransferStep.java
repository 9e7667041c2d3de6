package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentservice.backup.cacheupdate.BackupProcessCacheUpdater;
import com.jalvelio.agentservice.backup.cacheupdate.BackupProcessCacheUpdaterBuilder;
import com.jalvelio.agentservice.backup.transfer.BackupProcessDataCopier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Delivers a segment's payload: sends it to the storage platform (which updates the cache when it got there), or for
 * a disk snapshot, whose payload is already on disk, updates the cache directly. A failure is left in the state's
 * error. A delivered backup is no longer one to resume.
 */
public class BackupProcessTransferStep {

	private static final Logger log = Logger.getLogger(BackupProcessTransferStep.class);

	/** The error of an interrupted transfer. */
	private static final int ERROR_INTERRUPTED = -12;

	/** The error of a failed cache update. */
	private static final int ERROR_CACHE_UPDATE = -29;

	private final BackupProcessDataCopier dataCopier;
	private final BackupProcessCacheUpdaterBuilder cacheUpdaterBuilder;
	private final BackupTarget backupTarget;
	private final BackupProcessState state;
	private final UserSettingsManager userSettingsManager;
	private final List<BackupProgressListener> progressListeners = new ArrayList<BackupProgressListener>();

	public BackupProcessTransferStep(BackupProcessDataCopier dataCopier,
			BackupProcessCacheUpdaterBuilder cacheUpdaterBuilder, BackupTarget backupTarget, BackupProcessState state,
			UserSettingsManager userSettingsManager) {
		this.dataCopier = dataCopier;
		this.cacheUpdaterBuilder = cacheUpdaterBuilder;
		this.backupTarget = backupTarget;
		this.state = state;
		this.userSettingsManager = userSettingsManager;
	}

	public void addProgressListener(BackupProgressListener listener) {
		progressListeners.add(listener);
	}

	public void removeProgressListener(BackupProgressListener listener) {
		progressListeners.remove(listener);
	}

	/**
	 * @return false when the transfer was interrupted, true otherwise (a failure is in the state's error)
	 */
	public boolean calculate() {
		int error = backupTarget.isSnapshot() ? updateCache() : transfer();
		log.debug("transfer step: error " + error);
		if (error == 0)
			clearResumableBackup();
		if (error != 0 && state.getError() == 0)
			state.setError(error);
		return error != ERROR_INTERRUPTED;
	}

	/** The next backup is a new one (the resume of this one would find its files sent and gone). */
	private void clearResumableBackup() {
		UserSettings settings = userSettingsManager.getUserSettings();
		UserSetting.BACKUP_LAST_CREATED.setValue(settings, -1L);
		UserSetting.BACKUP_RETRY_FAILED.setValue(settings, null);
		try {
			userSettingsManager.saveUserSettings();
		} catch (IOException e) {
			log.error("Could not save the user settings", e);
		}
	}

	private int transfer() {
		for (BackupProgressListener listener : progressListeners)
			dataCopier.addProgressListener(listener);
		try {
			ErrorResponse response = dataCopier.transfer();
			return response.getErrorCode();
		} finally {
			for (BackupProgressListener listener : progressListeners)
				dataCopier.removeProgressListener(listener);
		}
	}

	private int updateCache() {
		BackupProcessCacheUpdater updater = cacheUpdaterBuilder.setStatistics(state.getBackupStats())
				.setIndexModel(state.getIndexModel()).build();
		for (BackupProgressListener listener : progressListeners)
			updater.addProgressListener(listener);
		try {
			return updater.update() ? 0 : ERROR_CACHE_UPDATE;
		} finally {
			for (BackupProgressListener listener : progressListeners)
				updater.removeProgressListener(listener);
		}
	}
}
