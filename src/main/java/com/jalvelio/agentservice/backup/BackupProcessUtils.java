package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.util.file.TemplatePath;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/** Helpers the backup steps share. */
public final class BackupProcessUtils {

	/** The key under which the storage platform's answer carries the daily message. */
	private static final String DAILY_MESSAGE = "DailyMessage";

	private BackupProcessUtils() {
	}

	public static void fireProgressEvent(BackupEventDispatcher dispatcher, BackupEvent event) {
		dispatcher.fireProgressEvent(event);
	}

	/** The date format of times written to the backup log, e.g. "Tuesday, 3 March 2015 14:05:09". */
	public static DateFormat getFriendlyLogFormat() {
		return new SimpleDateFormat("EEEE, d MMMM yyyy HH:mm:ss");
	}

	/**
	 * Creates the folder of a new disk snapshot in the account's folder (its GUID) of the snapshot path: named by the UTC time, as the snapshot
	 * restore lists them ({@code yyyyMMddHHmmss}).
	 */
	public static File makeSnapshotDir(Properties accountSettings, String path) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		File dir = new File(new File(new TemplatePath(path), accountSettings.getProperty("AccountGUID", "")), format.format(new Date()));
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new IllegalStateException("Could not create the snapshot folder " + dir);
		return dir;
	}

	/** Keeps the daily message of the storage platform's answer, if it sent one. */
	public static void retrieveDailyMessage(BackupProcessState state, Properties userInfoProperties) {
		if (userInfoProperties == null)
			return;
		String message = userInfoProperties.getProperty(DAILY_MESSAGE);
		if (message != null && message.trim().length() > 0)
			state.setDailyMessage(message);
	}

	/** Saves the user settings; a failure is logged and does not stop the backup. */
	public static void saveUserSettings(UserSettingsManager userSettingsManager, Logger logger,
			BackupProcessState state) {
		try {
			userSettingsManager.saveUserSettings();
		} catch (IOException e) {
			logger.logError("Could not save the user settings", e);
		}
	}
}
