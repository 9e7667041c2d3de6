/*
 * Lists the .log files and then the .rlog files of the log directory, creating the directory if it
 * is missing. Each file becomes a map with keys name, size and date. Size is the length in whole
 * kilobytes, never below 1. Date is parsed with yyyyMMddHHmmss from the part of the name before
 * its first dot, falling back to DEFAULT_DATE. An empty list is returned when the directory can't
 * be created or listed.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.filters.StandardFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GetLogfileList {
	/**
	 * A fixed date in the past, given to any file whose name holds no parseable timestamp.
	 */
	private static Date DEFAULT_DATE;
	
	
	static {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1900); // a more-or-less arbitrary date that's in the past
		cal.set(Calendar.MONTH, 1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		DEFAULT_DATE = cal.getTime();
	}
	
	
	
	public Collection<Map<String,Object>> execute() {
		DateFormat longformat = new SimpleDateFormat("yyyyMMddHHmmss");
		File logDir = Files.getFile(Files.LOG_DIR);
		
		if (! logDir.exists()) {
			if (!logDir.mkdirs()) {
				return new ArrayList<Map<String,Object>>(0);
			}
		}
		
		StandardFileFilter filter = StandardFileFilter.getExtensionFileInstance("Log files", new String[] { "*.log" });

		File[] files = logDir.listFiles((FileFilter) filter);
		if (files == null) {
			return new ArrayList<Map<String,Object>>(0);
		} else {
			Collection<Map<String,Object>> result = new ArrayList<Map<String,Object>>(files.length);
			ParsePosition pos = new ParsePosition(0);
			
			for (int i=0; i<files.length; i++) {
				String name = files[i].getName();
	
				// parse advances the shared ParsePosition, so it is reset to 0 for each name. On
				// failure this parse overload returns null instead of throwing, which notNull then
				// replaces.
				pos.setIndex(0);
				Date date = longformat.parse(name.substring(0, name.indexOf('.')), pos);
				
				@SuppressWarnings("unchecked")
				Map<String,Object> logfile = new HashMap<String,Object>(3);
				logfile.put("name", notNull(name, ""));
				// Integer division truncates: 500 bytes gives 0, which is raised to 1, and 3000
				// bytes gives 2.
				logfile.put("size", Integer.valueOf(Math.max((int)(files[i].length()/1024), 1)));
				logfile.put("date", notNull(date, DEFAULT_DATE));
				result.add(logfile);
			}

			// And now to the restore logs just for good measure
			filter = StandardFileFilter.getExtensionFileInstance("Log files", new String[] { "*.rlog"});
			files = logDir.listFiles((FileFilter) filter );
			// If the .rlog listing fails, the .log entries already collected are still returned.
			if (files == null) {
				// just return the backup logs
				return result;
			}
			else {
				for (int i = 0; i < files.length; i++) {
					String name = files[i].getName();

					pos.setIndex(0);
					Date date = longformat.parse(name.substring(0, name.indexOf('.')), pos);

					@SuppressWarnings("unchecked")
					Map<String, Object> logfile = new HashMap<String, Object>(3);
					logfile.put("name", notNull(name, ""));
					logfile.put("size", Integer.valueOf(Math.max((int) (files[i].length() / 1024), 1)));
					logfile.put("date", notNull(date, DEFAULT_DATE));
					result.add(logfile);
				}
			return result;
			}
}
	}
	private <T> T notNull(T value, T defaultValue) {
		return (value != null ? value : defaultValue);			
	}
}
