/*
 * Handles a segment that did not transfer. If there is no problem, nothing changed and no error,
 * it logs an info line, sets the last-backup index file's modification time to now, and clears the
 * progress message. Otherwise, unless the thread is interrupted, it logs an error on both channels
 * and makes sure the error state is nonzero.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.stream.Progress;

import java.io.File;

import org.apache.log4j.Logger;

public class BackupSegmentStatusCheckImpl implements BackupSegmentStatusCheck {

	private static final Logger log = Logger.getLogger(BackupSegmentStatusCheckImpl.class);
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;
	private final Progress totalProgress;
	
	public BackupSegmentStatusCheckImpl(
		com.jalvelio.agentframework.logging.Logger logger,
		MessageBundle logMessages,
		Progress totalProgress
	) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.totalProgress = totalProgress;
	}
	
	@Override
	public void check(BackupProcessErrorState errorState, BackupProcessStats segmentStats) {
		log.debug("checkAndLogProcessingStatus: start");
		if(
			segmentStats.problem == null &&
			!segmentStats.isChanged() &&
			errorState.getError() == 0
		) { //nothing new to backup (maybe just removed or something internal related...)
			logger.logInfo(logMessages.getString("B_P_No_files_changed_or_added"));
			
			//change lastbackupIdx so dir.new is earlier than this file
			File f = Files.getFile(Files.LAST_BACKUP_IDX);
			f.setLastModified(System.currentTimeMillis());
			
			//clean up messages from task progress bar
			totalProgress.setMessage("");
		} else {
			// When the thread is interrupted, nothing is logged and the error state is left
			// unchanged.
			if (!Thread.currentThread().isInterrupted()) {
				//error while creating backup-file
				String msg = logMessages.getString("B_P_Error_creating_backup_file");
				logger.prlogErr(msg);
				logger.logError(msg);
				
				// An existing nonzero error code is kept. Only 0 is replaced by 1.
				if(errorState.getError() == 0) {
					errorState.setError(1);
				}
			}
		}
	}
}
