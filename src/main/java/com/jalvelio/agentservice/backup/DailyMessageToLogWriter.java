/*
 * Writes a daily message to the given logger.
 */
package com.jalvelio.agentservice.backup;

public interface DailyMessageToLogWriter {

	void write(com.jalvelio.agentframework.logging.Logger logger, String msg);

}
