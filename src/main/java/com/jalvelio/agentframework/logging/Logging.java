package com.jalvelio.agentframework.logging;

/** The service's log files and log levels, as the console reads and sets them. */
public interface Logging {

	/** Path of the newest log of a kind ("backup", "restore", "update", else any). */
	String getLastLogfilePath(String logType);

	/**
	 * The named logger's level as text.
	 */
	String getLogLevel(String loggerName);

	/**
	 * Sets the named logger's level, given by name.
	 */
	void setLogLevel(String loggerName, String level);
}
