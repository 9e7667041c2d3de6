/*
 * Runs a backup for one backup set with no interactive output. It builds a user log stamped with
 * the current time and wraps it in a logger whose print methods do nothing. It then applies the
 * user's configured log level and passes the set id and logger to a ServiceBackupTask, which does
 * the work. If the log cannot be created, the process exits with status 3 before any backup
 * starts.
 */
package com.jalvelio.agentconsole.backup.silent;

import com.jalvelio.agentconsole.backup.ServiceBackupTask;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class SilentBackup {

	private static final Logger log = Logger.getLogger(SilentBackup.class);
	
	public static void startBackup(BackupSetId backupSetId) {
		
		Date now = new Date();
		UserLog userLog = null;
		
		try {
		 	MessageBundle mainMessage = AppLocale.getCurrent().getMainRes();
		 	MessageBundle logMessage = AppLocale.getCurrent().getLogRes();
		 	UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings(); 
		 	userLog = new UserLogImpl(mainMessage, logMessage, userSettings, now, ".log");
		} catch (IOException io) {
			log.error("Could not initialize logging", io);
			// Because exit does not return, userLog is never null when it reaches the logger
			// below.
			System.exit(3);
		}
		
		SilentLoggerImpl logger = new SilentLoggerImpl(userLog);
		logger.setUserDefinedLogLevel();
			
		ServiceBackupTask task = new ServiceBackupTask(backupSetId, logger);
		task.doTask();
	}
}
