/*
 * Checks, in a fixed order, that the backup temp folder, cache folder, log folder and state folder
 * each pass the injected WritableDiskCheck, stopping at the first folder that fails. A failure
 * writes that folder's insufficient-space message to both logs and adds an
 * insufficient-local-space exception to the backup analysis, so each call adds at most one such
 * exception.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class BackupFolderWriteStatusCheckImpl implements BackupFolderWriteStatusCheck {

	private static final Logger log = Logger.getLogger(BackupFolderWriteStatusCheckImpl.class);

	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;

	private final BackupProcessState state;

	private final BackupAnalysisI backupAnalysis;

	private final WritableDiskCheck folderCheck;

	public BackupFolderWriteStatusCheckImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, BackupProcessState state, BackupAnalysisI backupAnalysis, WritableDiskCheck folderCheck) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.state = state;
		this.backupAnalysis = backupAnalysis;
		this.folderCheck = folderCheck;
	}

	@Override
	public boolean check() {
		log.debug("checkDiskAccess: start");
		// Each pair holds a folder and the message key used if it fails; the list order decides
		// which failure is reported when several folders would fail.
		List<Pair<File, String>> folders = new ArrayList<>();
		folders.add(Pair.of(state.getBackupDir(),"B_P_Insufficient_space_on_temp_dir"));
		folders.add(Pair.of(Files.getFile(Files.CACHE_DIR),"B_P_Insufficient_space_on_cache_dir"));
		folders.add(Pair.of(Files.getFile(Files.LOG_DIR),"B_P_Insufficient_space_on_log_dir"));
		folders.add(Pair.of(Files.getStateDir(),"B_P_Insufficient_space_on_working_dir"));

		for (Pair<File, String> folder : folders) {
			boolean pass = checkWriteAccess(folder.getLeft(), folder.getRight());
			if(!pass) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the folder check's verdict; only a false result produces log output and the analysis
	 * entry.
	 */
	private boolean checkWriteAccess(File dir, String messageKey) {
		boolean pass = folderCheck.check(dir);

		if(!pass){
			String message = logMessages.getString(messageKey);
			logger.logError(message);
			logger.prlogErr(message);
			backupAnalysis.addException("error.insufficient.local.space");
			return false;
		}
		return true;
	}
}
