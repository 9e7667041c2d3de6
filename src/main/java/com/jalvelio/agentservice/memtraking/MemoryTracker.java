/*
 * Appends one comma-separated line per backup event to a date-named file in the log directory.
 * Each line records the time, the event id, and the JVM's free and total heap. It also tracks this
 * run's lowest free and highest total values, with the event ids where they occurred. When an
 * event with id 14 arrives, the writer is closed and nulled, and wrapUp stores the run's figures
 * in user settings, raises the stored record values when they are exceeded, and saves. If the file
 * cannot be opened, the writer stays null and every event is skipped.
 */
package com.jalvelio.agentservice.memtraking;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Writes memory size to a log file on every backup event, so we can
 * watch what's going on memory-wise during a backup.
 */
public class MemoryTracker implements BackupEventListener {
	private static final Logger log4j = Logger.getLogger(MemoryTracker.class);
	public static final String MEMORY_LOG_SUFFIX = ".mlog";
	
	private final UserSettings settings;
	private final MessageFormat mf;
	private final SimpleDateFormat df;
	private final Runtime rt;
	/**
	 * Null when the file could not be opened or after the event with id 14 has closed it;
	 * handleBackupEvent treats null as its off switch.
	 */
	private PrintWriter writer;
	
	/**
	 * These start values make the first event replace the trackers: any free amount is below
	 * Long.MAX_VALUE, and -1 marks that no event has been seen yet.
	 */
	private long highestTotal = 0;
	private int highestTotalEventId = -1;
	private long lowestFree = Long.MAX_VALUE;
	private int lowestFreeEventId = -1;
	/**
	 * Heap ceiling, read once at construction and saved as-is in wrapUp.
	 */
	private final long max;
	
	public MemoryTracker(UserSettings settings) {
		Preconditions.checkNotNull(settings);
		
		this.settings = settings;
		PrintWriter out;
		try {
			// The file is opened in append mode, so several runs on the same day share one file,
			// and the dashed line separates them.
			out = new PrintWriter(
					new FileOutputStream(
							new File(Files.getFile(Files.LOG_DIR), getLogFileName()),
							true));
			out.println("-----------------------------------------");
		} catch (FileNotFoundException e) {
			out = null;
			log4j.warn("Exception", e);
		}
	
		this.writer = out;
		// Fields are time, event id, free bytes and total bytes; the numbers are passed as strings
		// so MessageFormat does not apply locale grouping, e.g. 1048576 stays 1048576 rather than
		// becoming 1,048,576.
		this.mf = new MessageFormat("{0},{1},{2},{3}");
		this.df = new SimpleDateFormat("HH:mm:ss.SSS");
		this.rt = Runtime.getRuntime();
		this.max = rt.maxMemory();
	}
	
	@Override
	public void handleBackupEvent(BackupEvent be) {
		if(writer == null)
			return;
		
		long free = rt.freeMemory();
		long total = rt.totalMemory();
		int eventId = be.getId();
		String timeStr = df.format(new Date());
		
		String logline = mf.format(new Object[] {
				timeStr,
				Integer.toString(eventId),
				Long.toString(free),
				Long.toString(total)
		});
		
		writer.println(logline);
		
		if(free < lowestFree) {
			lowestFree = free;
			lowestFreeEventId = eventId;
		}
		if(total > highestTotal) {
			highestTotal = total;
			highestTotalEventId = eventId;
		}
		
		// event 14 closes the log and stores the stats
		if(be.getId() == 14) {
			// Closing before wrapUp flushes the log, and nulling the writer makes every later
			// event return early.
			writer.close();
			writer = null;
			wrapUp();
		}
	}

	
	private void wrapUp() {
		// save stats
		UserSetting.BACKUP_MEMORY_LAST_FREE.setValue(settings, lowestFree);
		UserSetting.BACKUP_MEMORY_LAST_EVENTID.setValue(settings, (long) lowestFreeEventId);
		UserSetting.BACKUP_MEMORY_LAST_TOTAL.setValue(settings, highestTotal);
		UserSetting.BACKUP_MEMORY_LAST_TOTAL_EVENTID.setValue(settings, (long) highestTotalEventId);
		UserSetting.BACKUP_MEMORY_LAST_MAX.setValue(settings, max);
		
		// compare
		long lastMinFree = UserSetting.BACKUP_MEMORY_MAX_FREE.getValue(settings, Long.class, Long.MAX_VALUE);
		if(lowestFree < lastMinFree) {
			UserSetting.BACKUP_MEMORY_MAX_FREE.setValue(settings, lowestFree);
			UserSetting.BACKUP_MEMORY_MAX_FREE_EVENTID.setValue(settings, (long) lowestFreeEventId);
		}
		long maxTotal = UserSetting.BACKUP_MEMORY_MAX_TOTAL.getValue(settings, Long.class, 0L);
		if(highestTotal > maxTotal) {
			UserSetting.BACKUP_MEMORY_MAX_TOTAL.setValue(settings, highestTotal);
			UserSetting.BACKUP_MEMORY_MAX_TOTAL_EVENTID.setValue(settings, (long) highestTotalEventId);
		}
		long maxMax = UserSetting.BACKUP_MEMORY_MAX_MAX.getValue(settings, Long.class, 0L);
		if(max > maxMax) {
			UserSetting.BACKUP_MEMORY_MAX_MAX.setValue(settings, max);
		}

		// save
		try {
			// A failed save is only logged, so the event handler still returns normally.
			BackupCoreFactory.getUserSettingsManager().saveUserSettings();
		} catch(IOException e) {
			log4j.warn("Exception", e);
		}
	}
	
	public String getLogFileName() {
		// A local formatter is used because the constructor calls this method before the df field
		// is assigned; the name is yyyyMMdd followed by .mlog.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String dateMask = df.format(new Date());
		return dateMask + MEMORY_LOG_SUFFIX;
	}
	
}
