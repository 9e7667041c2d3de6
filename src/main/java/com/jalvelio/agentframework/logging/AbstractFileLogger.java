/*
 * Routes job log messages: log counts errors and warnings, drops messages below the logger's
 * threshold, then writes the rest to the program log and the user log, or to the prlog methods
 * when no user log is set. The convenience methods all funnel into the three-argument log, which
 * is synchronized so counting and writing happen together. The threshold can be set directly or
 * from the user's log level setting.
 */
package com.jalvelio.agentframework.logging;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;

/**
 * A job logger writing its messages at or above its level to a user log (and the program log); subclasses show
 * the progress lines.
 */
public abstract class AbstractFileLogger implements Logger {

	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(AbstractFileLogger.class);

	protected UserLog userLog;

	/**
	 * Volatile because setLogLevel writes it without the lock that log holds.
	 */
	private volatile Level level = Level.INFO;

	private int errorCount;

	private int warningCount;

	protected AbstractFileLogger(UserLog userLog) {
		this.userLog = userLog;
	}

	@Override
	public void log(Level messageLevel, String message) {
		log(messageLevel, message, null);
	}

	@Override
	public synchronized void log(Level messageLevel, String message, Throwable cause) {
		// A message at or above ALWAYS counts as neither error nor warning, so it is written as a
		// plain message and never counted.
		boolean always = messageLevel.isAtLeast(Level.ALWAYS);
		boolean error = !always && messageLevel.isAtLeast(Level.ERROR);
		boolean warning = !always && !error && messageLevel.isAtLeast(Level.WARN);
		if (error)
			errorCount++;
		if (warning)
			warningCount++;
		// The threshold is checked after counting, so getErrorCount and getWarningCount include
		// suppressed messages.
		if (!messageLevel.isAtLeast(level))
			return;
		if (userLog == null) {
			if (error)
				prlogErr(message);
			else if (warning)
				prlogWarn(message);
			else
				prlog(message);
		} else if (error) {
			log.error(message, cause);
			if (cause != null)
				userLog.logError(message, cause);
			else
				userLog.logError(message);
		} else if (warning) {
			log.warn(message, cause);
			userLog.logWarning(message);
		} else {
			// Plain messages go to the program log at debug level while still reaching the user
			// log.
			log.debug(message, cause);
			userLog.logMessage(message);
		}
	}

	@Override
	public void logDebug(String message) {
		log(Level.DEBUG, message);
	}

	@Override
	public void logFine(String message) {
		log(Level.FINE, message);
	}

	@Override
	public void logInfo(String message) {
		log(Level.INFO, message);
	}

	@Override
	public void logWarning(String message) {
		log(Level.WARN, message);
	}

	@Override
	public void logError(String message) {
		log(Level.ERROR, message);
	}

	@Override
	public void logError(String message, Throwable cause) {
		log(Level.ERROR, message, cause);
	}

	@Override
	public void logFatal(String message, Throwable cause) {
		log(Level.FATAL, message, cause);
	}

	@Override
	public void flush() {
		if (userLog != null)
			userLog.flush();
	}

	@Override
	public synchronized int getErrorCount() {
		return errorCount;
	}

	@Override
	public synchronized int getWarningCount() {
		return warningCount;
	}

	@Override
	public Level getLogLevel() {
		return level;
	}

	@Override
	public void setLogLevel(Level level) {
		this.level = level;
	}

	@Override
	public void setUserDefinedLogLevel() {
		setLogLevel(Level.parse(UserSetting.LOG_LEVEL.getString(Manager.getInstance().getCoreFactory().getUserSettings())));
	}

	@Override
	public boolean isDebugEnabled() {
		// True when the threshold is no higher than DEBUG, so a DEBUG message would pass the check
		// in log.
		return Level.DEBUG.isAtLeast(level);
	}

	@Override
	public boolean isFineEnabled() {
		return Level.FINE.isAtLeast(level);
	}
}
