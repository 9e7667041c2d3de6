/*
 * Module that reacts only to backup events with id 2, deleting old user logs when LOG_DELETEOLD is
 * on and keeping the number of days given by LOG_DELETEOLD_DAYS. It registers itself with the
 * backup event dispatcher in init and removes itself in stop. A failure is reported through the
 * event processor's logger, and if that reporting fails too, through log4j.
 */
package com.jalvelio.agentservice.modules.logdeleter;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.plugin.A5Module;
import com.jalvelio.agentframework.plugin.ModuleBase;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

@A5Module(uid = 4101,
shortName = "Log Auto Deleter",
description = "Deletes old log files")
public class LogAutoDeleter extends ModuleBase implements BackupEventListener {
	
	/**
	 * Resolved once per instance, from the locale that is current at construction.
	 */
	private final MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();

	@Override
	public void init() throws PluginException {
		apiManager.getCoreFactory().getBackupEventDispatcher()
				.add(this);
	}

	@Override
	public void stop() {
		apiManager.getCoreFactory().getBackupEventDispatcher()
				.remove(this);
	}

	public boolean supportMultipleBackupSets() {
		return true;
	}

	@Override
	public void handleBackupEvent(BackupEvent eventObj) {
		if (eventObj.getId() == 2) {

			try {
				UserSettings s = apiManager.getCoreFactory().getUserSettings();
				if (UserSetting.LOG_DELETEOLD.getBoolean(s)) {
					int daysToKeepLogs = UserSetting.LOG_DELETEOLD_DAYS.getInt(s);
					UserLogImpl.deleteOlderThan(daysToKeepLogs);
				}
				
			} catch (Exception e) {
				try {
					// This assumes the event source is a BackupProcessor; a ClassCastException, or
					// any other failure while reporting, falls through to the log4j fallback
					// below.
					BackupProcessor processor = (BackupProcessor) eventObj.getSource();
					Logger logger = processor.getLogger();
					logger.logError(messageBundle.getString("LOGDELETION_Error"), e);
				} catch (Exception e2) {
					org.apache.log4j.Logger.getLogger(LogAutoDeleter.class)
						.error("Error during log file deletion: " + e2, e2);
				}				
			}
		}// end if

	}
}
