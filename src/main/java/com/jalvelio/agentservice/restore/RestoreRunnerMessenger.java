/*
 * Wraps a runner messenger so that a try-with-resources block around a restore posts the completed
 * message at INFO level when it exits, even on an exception.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentservice.RunnerMessenger;

public class RestoreRunnerMessenger implements AutoCloseable {

	private final RunnerMessenger messenger;

	public RestoreRunnerMessenger(final RunnerMessenger messenger) {
		this.messenger = messenger;
	}

	/**
	 * Reports the restore as completed.
	 */
	@Override
	public void close() {
		messenger.setRunnerMsg(RunnerMessenger.Level.INFO, "RUNNER_Restore_Completed");
	}
}
