/*
 * File logger that forwards its log, error, warning and flush calls to a second Logger, while the
 * UserLog given at construction goes to the AbstractFileLogger superclass.
 */
package com.jalvelio.agentconsole.backup.dialog;

import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.logging.UserLog;

public class DialogLoggerImpl extends AbstractFileLogger {

	/**
	 * Receives every forwarded call; it is not checked for null.
	 */
	private final Logger logger;
	
	
	public DialogLoggerImpl(UserLog userLog, Logger logger) {
		super(userLog);
		
		this.logger = logger;
	}

	@Override
	public void prlog(String message) {
		logger.prlog(message);
	}

	
	@Override
	public void prlogErr(String message) {
		logger.prlogErr(message);		
	}

	
	@Override
	public void prlogWarn(String message) {
		logger.prlogWarn(message);
	}


	@Override
	public void flush() {
		logger.flush();
	}
}
