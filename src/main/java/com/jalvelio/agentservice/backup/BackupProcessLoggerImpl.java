/*
 * Writes the opening lines of a backup log. It stamps the backup start time into the shared
 * statistics, then logs the kind of backup (resumed, manual or scheduled), the application version
 * and build with the backup API text, the operating system and JVM, the active backup set when it
 * is not the default, and which streaming, snapshot and I/O throttling options apply. Lines sent
 * through logBoth go to both logs, while the others go only to the backup log.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.BackupApiSetting;
import com.jalvelio.agentservice.backup.settings.BackupEffectiveSettings;
import com.jalvelio.agentservice.backup.settings.BackupUserSettingsManager;
import com.jalvelio.agentservice.throttling.Throttling;
import com.jalvelio.util.os.OperatingSystem;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class BackupProcessLoggerImpl implements BackupProcessLogger {

	private static final Logger log = Logger.getLogger(BackupProcessLoggerImpl.class);

	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;

	private final BackupType backupType;
	private final BackupProcessTimer processTimer;
	private final BackupSetI backupSet;
	private final BackupProcessState state;
	private final BackupUserSettingsManager manager;
	private final Throttling throttling;

	public BackupProcessLoggerImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle messageBundle, BackupType backupType, BackupProcessTimer processTimer, BackupSetI backupSet, BackupProcessState state, BackupUserSettingsManager manager, Throttling throttling) {
		this.logger = logger;
		this.logMessages = messageBundle;
		this.backupType = backupType;
		this.processTimer = processTimer;
		this.backupSet = backupSet;
		this.state = state;
		this.manager = manager;
		this.throttling = throttling;
	}

	@Override
	public void logBackupStarted() {
		BackupEffectiveSettings effectiveSettings = manager.getEffectiveSettings();
		log.debug("logBackupStarted: scheduled - " + backupType.isScheduled());
		Date now = new Date();
		BackupStats backupStats = state.getBackupStats();
		// Taken from the current time, whereas the logged date below comes from the process
		// timer's start date, so the two can differ.
		backupStats.backupStart = now.getTime();
		String backupTypeMsg;
		// Resume is checked first, so a resumed backup is logged as resumed even if it was
		// scheduled.
		if (backupType.isResumeBackup()) {
			backupTypeMsg = logMessages.getString("B_P_Previous_backup_resumed");
		} else if (!backupType.isScheduled()) {
			backupTypeMsg = logMessages.getString("B_P_Manual_backup_started");
		} else {
			backupTypeMsg = logMessages.getString("B_P_Scheduled_backup_started");
		}
		String backupApiStr = BackupApiSetting.getAsStr(true);
		String logDateText = BackupProcessUtils.getFriendlyLogFormat().format(processTimer.getStartDate());
		// Produces a line such as "<date> -<version>-<build><api text> : <backup type message>".
		logger.logInfo(logDateText + " -" + AppGlobals.APPVERSION + '-' + AppGlobals.BUILD_NUMBER + backupApiStr + " : " + backupTypeMsg);
	
		Object[] args = {OperatingSystem.getLocalOperatingSystemName(), System.getProperty("os.version"), System.getProperty("os.arch")};
		MessageFormat formatter = new MessageFormat(logMessages.getString("B_P_Operating_System"));
		logger.logInfo(formatter.format(args));
		
		logger.logDebug("VM: " + System.getProperty("java.vendor") + ',' + System.getProperty("java.version"));
		if (!backupSet.isDefaultSet()) {
			logger.logInfo(msg("B_P_Active_Backup_Set", backupSet.getName()));
		}
		String settingProfileName = effectiveSettings.getName();
		// Compared case-insensitively against the effective profile name, which must not be null
		// or this call throws NullPointerException.
		if (settingProfileName.equalsIgnoreCase("Streaming backup")) {
			logBoth("STREAMING_BACKUPS_Feature_is_enabled");
		}
		if (settingProfileName.equalsIgnoreCase("Snapshot backup")) {
			logBoth("SNAPSHOT_BACKUPS_Feature_is_enabled");
		}

		// Each throttling check is independent, so several throttling lines can appear together.
		if (throttling.isUsingBackgroundIo()) {
			logBoth("IO_THROTTLING_Using_background_io_thread");
		}
		if (throttling.isCustomThrottling()) {
			logBoth("IO_THROTTLING_Applying_slowdown_of_X_percent", throttling.getDelayPercentage());
		}
		if (throttling.isCustomPriority()) {
			logBoth("IO_THROTTLING_Using_processor_usage", throttling.getCustomPriority());
		}
	}

	/**
	 * Formatting is applied only when parameters are given; without them the bundle text is
	 * returned as-is, so quotes and braces in it are not processed by MessageFormat.
	 */
	private String msg(String key, Object... params) {
		String msg = logMessages.getString(key);
		if (params != null && params.length > 0) {
			MessageFormat formatter = new MessageFormat(msg);
			msg = formatter.format(params);
		}
		return msg;
	}

	private void logBoth(String key, Object... params) {
		String msg = msg(key, params);
		logger.prlog(msg);
		logger.logInfo(msg);
	}
}
