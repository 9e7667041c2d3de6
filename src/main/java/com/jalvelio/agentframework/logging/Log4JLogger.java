/*
 * Sends a job's log to a log4j logger: the constructor hands the superclass a UserLog adapter that
 * maps plain messages, warnings and errors to log4j info, warn and error. The progress methods
 * write through that same adapter, so progress lines land among the other messages.
 */
package com.jalvelio.agentframework.logging;

/** A job logger writing everything, progress lines included, to a log4j logger. */
public class Log4JLogger extends AbstractFileLogger {

	public Log4JLogger(final org.apache.log4j.Logger target) {
		super(new UserLog() {
			@Override
			public void logMessage(String message) {
				target.info(message);
			}

			@Override
			public void logWarning(String message) {
				target.warn(message);
			}

			@Override
			public void logError(String message) {
				target.error(message);
			}

			@Override
			public void logError(String message, Throwable cause) {
				target.error(message, cause);
			}

			// Empty, so flushing or closing this logger leaves the log4j target as it is.
			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Override
	public void prlog(String message) {
		userLog.logMessage(message);
	}

	@Override
	public void prlogErr(String message) {
		userLog.logError(message);
	}

	@Override
	public void prlogWarn(String message) {
		userLog.logWarning(message);
	}
}
