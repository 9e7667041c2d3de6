/*
 * Runs the local-cache update that follows a backup and reports progress to registered listeners
 * by numeric event ids. Before the update it makes sure the mandatory-file list is available. It
 * either restores the list from a Java-serialized temp file or saves the current list there, so a
 * later run can recover it. It then configures the shared cache updater builder from the process
 * state and runs the updater. It finishes by moving the fresh index file into the old-index slot.
 * Every failure is caught and turned into a false result.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupProgressListener;
import com.jalvelio.agentservice.settings.MandatoryFilesPersist;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BackupProcessCacheUpdaterImpl implements BackupProcessCacheUpdater {
	private static final Logger log = Logger.getLogger(BackupProcessCacheUpdaterImpl.class);

	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;
	private final UserSettings userSettings;
	private final CacheUpdaterBuilder cacheUpdaterBuilder;
	private final BackupProcessState state;
	private final boolean snapshot;
	private final BackupStats statistics;
	private final IndexModel indexModel;
	/**
	 * Listeners are notified in the order they were added. A listener added twice is called twice.
	 */
	private List<BackupProgressListener> progressListeners = new ArrayList<BackupProgressListener>();

	public BackupProcessCacheUpdaterImpl(
			final com.jalvelio.agentframework.logging.Logger logger,
			final MessageBundle logMessages,
			final UserSettings userSettings,
			final CacheUpdaterBuilder updaterBuilder,
			BackupProcessState state,
			boolean snapshot,
			BackupStats statistics, IndexModel indexModel) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.userSettings = userSettings;
		this.cacheUpdaterBuilder = updaterBuilder;
		this.state = state;
		this.snapshot = snapshot;
		this.statistics = statistics;
		this.indexModel = indexModel;
	}

	@Override
	public void addProgressListener(BackupProgressListener listener) {
		this.progressListeners.add(listener);
	}

	@Override
	public void removeProgressListener(BackupProgressListener listener) {
		this.progressListeners.remove(listener);
	}

	/**
	 * Passes the same id to each listener in turn. An exception from a listener propagates to the
	 * caller.
	 */
	private void raiseProgressEvent(int eventId) {
		for (BackupProgressListener listener : progressListeners) {
			listener.onProgressEvent(eventId);
		}
	}

	@Override
	public boolean update() {
		if (log.isDebugEnabled())
			log.debug("updateCache: start");
		raiseProgressEvent(8);

		boolean result;
		try {
			raiseProgressEvent(9);
			logger.prlog(logMessages.getString("B_P_Updating_local_cache"));

			// Without mandatory files in the state they are loaded from the temp file, otherwise persisted there
			if(state.getMandatoryFiles() == null) {
				List<String> mandatoryFiles = loadMandatoryFiles();
				state.setMandatoryFiles(mandatoryFiles);
			} else {
				List<String> mandatoryFiles = state.getMandatoryFiles();
				saveMandatoryFiles(mandatoryFiles);
			}

			// The builder is shared, so every setter here overwrites what an earlier run left
			// behind. Temp files are kept for snapshot targets.
			CacheUpdater cacheUpdater = cacheUpdaterBuilder
					.setMandatoryFiles(state.getMandatoryFiles())
					.setStatistics(statistics)
					.setDeleteTempFiles(!snapshot)
					.setPayload(state.getPayload())
					.setDeltaPatchTemporaryCacheTarget(state.getDeltaPatchTemporaryCacheTarget())
					.setBinaryPatchTemporaryCacheTarget(state.getBinaryPatchTemporaryCacheTarget())
					.build();

			cacheUpdater.updateCache();

			raiseProgressEvent(10);
			// The index model's state is advanced only after the cache update has returned without
			// throwing.
			indexModel.setState4();

			// The old index is removed first because File.renameTo can fail on some platforms when
			// the target already exists. A failed rename is only logged as a warning and does not
			// change the result.
			Files.getFile(Files.OLD_INDEX).delete();
			if (!new File(Files.getFileName(Files.BACKUP_IDX_FILE) + ".z")
					.renameTo(Files.getFile(Files.OLD_INDEX))) {
				logger.logWarning(
						logMessages.getString("B_P_Failed_to_rename_index_file"));
			}
			logger.logFine(logMessages.getString("B_P_Backup_done"));
			result = true;
			// Clearing and nulling the list means the next run reloads it from the temp file
			// instead of reusing this list.
			state.getMandatoryFiles().clear();
			state.setMandatoryFiles(null);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Exception", e);
			logger.logError(
					logMessages.getString(
							"B_P_Unable_to_update_local_copy_aborted"),
					e);
			result =  false;
		}
		// Raised on both success and failure, after the other events.
		raiseProgressEvent(7);

		return result;
	}



	@SuppressWarnings("unchecked")
	private List<String> loadMandatoryFiles() {
		try {
			File MAN_TEMP_FILE = new File(Files.getInstallDir(), "mandrs.tmp");
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(MAN_TEMP_FILE);
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
				return (List<String>) Cast.uncheckedConvert(objectInputStream.readObject());
			} finally {
				if(fileInputStream != null) fileInputStream.close();
			}
		} catch (Exception e) {
			log.warn("Exception", e);
			return MandatoryFilesPersist.loadAndSortMandatoryFileList(userSettings);
		}
	}

	/**
	 * Overwrites the temp file with the serialized list. An interrupted write restores the
	 * thread's interrupt flag, and other I/O errors are only logged, so the update continues
	 * either way.
	 */
	private void saveMandatoryFiles(List<String> mandatoryFiles) {
		File MAN_TEMP_FILE = new File(Files.getInstallDir(), "mandrs.tmp");
		try {
			try (OutputStream fileOutputStream = new FileOutputStream(MAN_TEMP_FILE)) {
				ObjectOutput objectOutputStream = new ObjectOutputStream(
						fileOutputStream);

				objectOutputStream.writeObject(mandatoryFiles);
				objectOutputStream.close();
			}
		} catch (InterruptedIOException ex) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			log.warn("IOException", e);
		}
	}

}
