package com.jalvelio.agentframework.logging;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A job's log file in the log folder (a backup set's own sub folder for other than the default set), named by the
 * job's start time and the log kind's extension (.log, .rlog, ...). Lines may start with their time.
 */
public class UserLogImpl implements UserLog {

	private static final String FILE_DATE = "yyyyMMddHHmmss";

	private static final String LINE_DATE = "yyyy-MM-dd HH:mm:ss";

	private static final Pattern DATED_LINE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} ");

	private final PrintWriter out;

	private final boolean includeDate;

	private final String errorPrefix;

	private final String warningPrefix;

	public UserLogImpl(MessageBundle mainRes, MessageBundle logRes, UserSettings settings, Date start, String extension) throws IOException {
		this(mainRes, logRes, settings, null, start, extension);
	}

	/** Error and warning lines start with the main bundle's "Error: " and "Warning: ". */
	public UserLogImpl(MessageBundle mainRes, MessageBundle logRes, UserSettings settings, BackupSetId backupSetId, Date start, String extension) throws IOException {
		File dir = getLogDir(settings, backupSetId);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create log folder " + dir);
		includeDate = UserSetting.LOG_INCLUDEDATE.getBoolean(settings);
		errorPrefix = mainRes.getString("Error") + ": ";
		warningPrefix = mainRes.getString("Warning") + ": ";
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(getLogFile(dir, start, extension), true), StandardCharsets.UTF_8), true);
	}

	/** The log folder, for a backup set other than the default one its sub folder named by the set's GUID. */
	public static File getLogDir(UserSettings settings, BackupSetId backupSetId) {
		File dir = Files.getFile(AppFile.LOG_DIR, settings);
		return backupSetId == null || backupSetId.isDefaultBackupSet() ? dir : new File(dir, backupSetId.getGUID().toString());
	}

	public static File getLogFile(File logDir, Date start, String extension) {
		return new File(logDir, new SimpleDateFormat(FILE_DATE).format(start) + extension);
	}

	/** Deletes the log files of the log folder older than the given number of days. */
	public static void deleteOlderThan(int days) throws IOException {
		long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
		File[] files = Files.getFile(AppFile.LOG_DIR).listFiles();
		if (files == null)
			throw new IOException("Cannot list the log folder");
		for (File file : files)
			if (file.isFile() && file.getName().matches("\\d{14}\\..*") && file.lastModified() < limit && !file.delete())
				throw new IOException("Cannot delete " + file);
	}

	static String stripDate(String line) {
		return DATED_LINE.matcher(line).replaceFirst("");
	}

	private synchronized void write(String prefix, String message) {
		if (includeDate)
			out.print(new SimpleDateFormat(LINE_DATE).format(new Date()) + " ");
		out.println(prefix + message);
	}

	@Override
	public void logMessage(String message) {
		write("", message);
	}

	@Override
	public void logWarning(String message) {
		write(warningPrefix, message);
	}

	@Override
	public void logError(String message) {
		write(errorPrefix, message);
	}

	@Override
	public synchronized void logError(String message, Throwable cause) {
		logError(message + (cause != null ? " (" + cause + ")" : ""));
	}

	@Override
	public synchronized void flush() {
		out.flush();
	}

	@Override
	public synchronized void close() {
		out.close();
	}
}
