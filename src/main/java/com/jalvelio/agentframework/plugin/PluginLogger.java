package com.jalvelio.agentframework.plugin;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.logging.Logger;

/**
 * Logs a plug-in's messages into a backup or restore log, each prefixed with the plug-in's short name. Given a backup
 * analysis, each error also counts there as "error.plugin.&lt;key&gt;".
 */
public class PluginLogger {

	private final Logger logger;

	private final String prefix;

	private final BackupAnalysisI analysis;

	private final String errorKey;

	public PluginLogger(PluginMetaInfo info, Logger logger) {
		this(info, logger, null, null);
	}

	public PluginLogger(PluginMetaInfo info, Logger logger, BackupAnalysisI analysis, String key) {
		this.logger = logger;
		this.prefix = "[" + info.getShortName() + "] ";
		this.analysis = analysis;
		this.errorKey = key != null ? "error.plugin." + key : null;
	}

	public void logInfo(String message) {
		logger.logInfo(prefix + message);
	}

	public void logWarning(String message) {
		logger.logWarning(prefix + message);
	}

	public void logError(String message) {
		logger.logError(prefix + message);
		if (analysis != null && errorKey != null)
			analysis.addException(errorKey);
	}

	/** Logs an error given as a format and its argument. */
	public void logError(String format, String arg) {
		logError(String.format(format, arg));
	}
}
