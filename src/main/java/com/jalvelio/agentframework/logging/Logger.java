package com.jalvelio.agentframework.logging;

/** The log of a job: messages for the user's log file and progress lines (prlog) for the display. */
public interface Logger {

	void log(Level level, String message);

	void log(Level level, String message, Throwable cause);

	void logDebug(String message);

	void logFine(String message);

	void logInfo(String message);

	void logWarning(String message);

	void logError(String message);

	void logError(String message, Throwable cause);

	void logFatal(String message, Throwable cause);

	/** Progress line. */
	void prlog(String message);

	/** Progress line reporting an error. */
	void prlogErr(String message);

	/** Progress line reporting a warning. */
	void prlogWarn(String message);

	void flush();

	int getErrorCount();

	int getWarningCount();

	Level getLogLevel();

	void setLogLevel(Level level);

	/** Sets the level the user chose (the LOG_LEVEL setting). */
	void setUserDefinedLogLevel();

	boolean isDebugEnabled();

	boolean isFineEnabled();
}
