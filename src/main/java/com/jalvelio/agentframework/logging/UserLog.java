package com.jalvelio.agentframework.logging;

/** The log a user reads (a job's log file, or the console). */
public interface UserLog {

	void logMessage(String message);

	void logWarning(String message);

	void logError(String message);

	void logError(String message, Throwable cause);

	/**
	 * Writes out the messages held back so far.
	 */
	void flush();

	void close();
}
