/*
 * Records progress messages into a caller-supplied list, tagging each with a severity prefix: M:
 * for messages, E: for errors and W: for warnings. The superclass handles the user log.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.UserLog;

import java.util.List;

public class BasicTaskLogger extends AbstractFileLogger {
	private final List<String> progressLog;


	public BasicTaskLogger(List<String> progressLog, UserLog userLog) {
		super(userLog);
		this.progressLog = progressLog;
	}



	public void prlog(String s) {
		progressLog.add("M:" + s);
	}


	public void prlogErr(String s) {
		progressLog.add("E:" + s);
	}


	public void prlogWarn(String s) {
		progressLog.add("W:" + s);
	}


}
