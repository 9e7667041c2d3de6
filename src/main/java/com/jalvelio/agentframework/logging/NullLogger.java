/*
 * Gives the superclass a UserLog whose methods all do nothing and leaves the progress methods
 * empty as well, so log file messages and progress lines both vanish.
 */
package com.jalvelio.agentframework.logging;

/** A logger that discards its messages, for work done without a job log. */
public class NullLogger extends AbstractFileLogger {

	/**
	 * Holds no state, so every NullLogger can share this one instance.
	 */
	private static final UserLog DISCARD = new UserLog() {
		@Override
		public void logMessage(String message) {
		}

		@Override
		public void logWarning(String message) {
		}

		@Override
		public void logError(String message) {
		}

		@Override
		public void logError(String message, Throwable cause) {
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	public NullLogger() {
		super(DISCARD);
	}

	@Override
	public void prlog(String message) {
	}

	@Override
	public void prlogErr(String message) {
	}

	@Override
	public void prlogWarn(String message) {
	}
}
