/*
 * Logger for silent runs: it passes the UserLog to AbstractFileLogger and overrides prlog,
 * prlogErr and prlogWarn with empty bodies, so those calls print nothing.
 */
package com.jalvelio.agentconsole.backup.silent;

import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.UserLog;

public class SilentLoggerImpl extends AbstractFileLogger {
	
	public SilentLoggerImpl(UserLog log) {
		super(log);
	}
	
	@Override
	public void prlog(String msg) {
	}
	
	@Override
	public void prlogErr(String msg) {
	}
	
	@Override
	public void prlogWarn(String msg) {
	}
}
