/*
 * Reports a failed backup to the server by sending a request built from the backup analysis,
 * retrying with a fixed delay until a send succeeds, a stop condition is met or the configured
 * attempt limit is reached. Reporting is skipped when the shared state's error is -14 or -1 or the
 * connection is bypassed. During the attempts the logger level is forced to INFO and is restored
 * afterwards. Each attempt feeds the response's user-info properties to retrieveDailyMessage and
 * copies any nonzero error code into the shared state, and that code drives the stop test.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Level;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentservice.spcomms.reporting.FailedBackupRequest;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class BackupFailureHandlerImpl implements BackupFailureHandler {

	private static final Logger log = Logger.getLogger(BackupFailureHandler.class);

	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;

	private final UserSettings userSettings;
	private final BackupProcessState state;

	private final BackupAnalysisI backupAnalysis;

	public BackupFailureHandlerImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, UserSettings userSettings, BackupProcessState state, BackupAnalysisI backupAnalysis) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.userSettings = userSettings;
		this.state = state;
		this.backupAnalysis = backupAnalysis;
	}

	@Override
	public void notifyFailure(boolean pInterrupted) throws InterruptedException{
		// In these cases nothing is sent and the log level is left untouched.
		if(state.getError()==-14 || state.getError()==-1 || state.isBypassConnection()) {
			return;
		}
		log.debug("notifyFailure: start");
		// Saved so the finally block restores it even if doCommand or retrieveDailyMessage throws.
		Level currentLevel = logger.getLogLevel();
		try {
			logger.prlog(logMessages.getString("B_P_Notify_Account_Server_Of_Backup_Error"));
			logger.logInfo(logMessages.getString("B_P_Notify_Account_Server_Of_Backup_Error"));
			logger.setLogLevel(Level.INFO);
			FailedBackupRequest request = new FailedBackupRequest(backupAnalysis);
			SimpleLbpCommand lbpCommand = new SimpleLbpCommand(11, null);
			lbpCommand.setRequest(request);
			// With error -5 the command's own output goes to a NullLogger and is discarded.
			lbpCommand.setLogger(state.getError()==-5?new NullLogger():logger);
			// Counts attempts made; with BACKUP_MAX_RETRY set to 3 the command runs at most three
			// times, and at least once whatever the setting.
			int retry = 1;
			int delay = UserSetting.CONNECTION_RETRIES_DELAY.getInt(userSettings); // in milliseconds
			// Integer division, so a 2500 ms delay is shown as 2 seconds.
			String msg = MessageFormat.format(logMessages.getString("B_P_RESUMING_TEMPLATE"),delay / 1000);
			for(;;) {
				lbpCommand.doCommand();
				BackupProcessUtils.retrieveDailyMessage(state, request.getUserInfoProperties());
				ErrorResponse resp = lbpCommand.getError();
				if(resp.getErrorCode()==0) {
					if(log.isDebugEnabled()) {
						log.debug("notifyFailure: notified");
					}
					break;
				}else {
					// Overwrites the shared error, so the stop test below and later readers see
					// the latest server code.
					state.setError(resp.getErrorCode());
				}
				// pInterrupted is only tested here, after the first send, so one attempt is made
				// even when the caller was already interrupted.
				if(pInterrupted || Thread.currentThread().isInterrupted() || state.getError()<=-6 || (state.getError()==-5 && resp.getResponseCode()!=26 && resp.getResponseCode()!=36 ) || retry>=(UserSetting.BACKUP_MAX_RETRY.getInt(userSettings))) {
					break;
				}
				try {
					logger.prlog(msg);
					logger.logError(msg);
					Thread.sleep(delay);
				}catch(InterruptedException ie) {
					break;
				}
				++retry;
			}
		}finally {
			logger.setLogLevel(currentLevel);
		}
	}

}
