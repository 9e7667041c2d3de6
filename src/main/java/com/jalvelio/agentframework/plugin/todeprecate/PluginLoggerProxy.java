/*
 * Wraps another logger for one plug-in: every call that writes a message prepends a fixed prefix,
 * and every other call passes straight through, with no state of its own beyond that prefix.
 */
package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.logging.Level;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.plugin.Plugin;

/** A backup log seen through a plug-in: each message is prefixed with the plug-in's short name. */
public class PluginLoggerProxy implements Logger {

	private final Logger logger;

	private final String prefix;

	public PluginLoggerProxy(Logger logger, Plugin plugin) {
		this.logger = logger;
		// Built once from the plug-in's short name, so a plug-in with short name Mail logs
		// "Started" as "[Mail] Started"; later changes to the name are not picked up.
		this.prefix = "[" + plugin.getMetaInfo().getShortName() + "] ";
	}

	@Override
	public void log(Level level, String message) {
		logger.log(level, prefix + message);
	}

	@Override
	public void log(Level level, String message, Throwable cause) {
		// The cause goes through as given; only the message text is prefixed.
		logger.log(level, prefix + message, cause);
	}

	@Override
	public void logDebug(String message) {
		logger.logDebug(prefix + message);
	}

	@Override
	public void logFine(String message) {
		logger.logFine(prefix + message);
	}

	@Override
	public void logInfo(String message) {
		logger.logInfo(prefix + message);
	}

	@Override
	public void logWarning(String message) {
		logger.logWarning(prefix + message);
	}

	@Override
	public void logError(String message) {
		logger.logError(prefix + message);
	}

	@Override
	public void logError(String message, Throwable cause) {
		logger.logError(prefix + message, cause);
	}

	@Override
	public void logFatal(String message, Throwable cause) {
		logger.logFatal(prefix + message, cause);
	}

	@Override
	public void prlog(String message) {
		logger.prlog(prefix + message);
	}

	@Override
	public void prlogErr(String message) {
		logger.prlogErr(prefix + message);
	}

	@Override
	public void prlogWarn(String message) {
		logger.prlogWarn(prefix + message);
	}

	@Override
	public void flush() {
		logger.flush();
	}

	@Override
	public int getErrorCount() {
		// The wrapped log's own count, not one kept for this plug-in alone.
		return logger.getErrorCount();
	}

	@Override
	public int getWarningCount() {
		return logger.getWarningCount();
	}

	@Override
	public Level getLogLevel() {
		return logger.getLogLevel();
	}

	@Override
	public void setLogLevel(Level level) {
		// Changes the wrapped logger's level, so it applies to everyone writing to that logger,
		// not only this plug-in.
		logger.setLogLevel(level);
	}

	@Override
	public void setUserDefinedLogLevel() {
		logger.setUserDefinedLogLevel();
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isFineEnabled() {
		return logger.isFineEnabled();
	}
}
