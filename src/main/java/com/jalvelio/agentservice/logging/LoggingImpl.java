/*
 * Implements Logging over the application's log directory and log4j. One method finds the newest
 * log file of a given kind, and the other two read and change a log4j logger's level by name.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.logging.Logging;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.itql.CloseIterator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingImpl implements Logging {
	private static final Logger log = Logger.getLogger(LoggingImpl.class);

	public String getLastLogfilePath(String ltype) {

		File logdir = Files.getFile(AppFile.LOG_DIR);
		CloseIterator<FileInfo> it = null;
		try {
			String result = "";
			long mr = 0;
			it = DirIteratorFactory.create(logdir.getAbsolutePath(),
					 "*.*",true);
			// backup, restore and update, in any letter case, select .log, .rlog and .ulog. Any
			// other value leaves type 0, which accepts every file except .mlog.
			int type = 0;

			if ("backup".equalsIgnoreCase(ltype)) {type = 1;}
			else if ("restore".equalsIgnoreCase(ltype)) {type = 2;}
			else if ("update".equalsIgnoreCase(ltype)) {type = 3;}

			while(it.hasNext()) {
				FileInfo f = it.next();
				if (f.getFileName().endsWith(".mlog")) {continue;}
				if (type == 1 && !f.getFileName().endsWith(".log")) {continue;}
				if (type == 2 && !f.getFileName().endsWith(".rlog")) {continue;}
				if (type == 3 && !f.getFileName().endsWith(".ulog")) {continue;}
				long mod = f.getFile().lastModified();
				// The strict comparison means a file modified at time 0 is never chosen; with no
				// match, the empty string is returned.
				if (mod > mr) {
					mr = mod;
					result = f.getPath();
				}
			}
			return result;
		}catch(IOException e) {
			return "";
		} finally {
			if(it != null) {
				it.close();
			}
		}
	}

	
	public String getLogLevel(String loggerName) {
		log.debug(String.format("Querying log level for logger '%s'.", loggerName));
		
		Logger logger = Logger.getLogger(loggerName);
		// The effective level is inherited from the nearest ancestor that sets one.
		Level level = logger.getEffectiveLevel();
		return level.toString();
	}
	
	
	public void setLogLevel(String loggerName, String level) {
		log.debug(String.format("Updating log level for logger '%s' to '%s'.", loggerName, level));
		
		Logger logger = Logger.getLogger(loggerName);
		// log4j's toLevel turns an unrecognised name into DEBUG.
		Level lvl = Level.toLevel(level);
		logger.setLevel(lvl);
	}
}
