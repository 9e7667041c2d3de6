/*
 * Stores the outcome of a backup run as the last-status user setting and posts a matching runner
 * message. If none of completed, empty, error or warning was called before close, close records
 * FAILED with an error-level message. Every method synchronizes on the instance, so close sees an
 * outcome set from another thread.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskResultStatus;
import com.jalvelio.agentservice.RunnerMessenger;
import com.jalvelio.agentservice.RunnerMessenger.Level;

public class BackupRunnerMessenger implements AutoCloseable {
	private final UserSettings userSettings;
	private final RunnerMessenger messenger;
	/**
	 * Set by each outcome through setRunnerMsg. Once it is true, close does nothing.
	 */
	private boolean messageSet;

	public BackupRunnerMessenger(UserSettings userSettings, RunnerMessenger messenger) {
		this.userSettings = userSettings;
		this.messenger = messenger;
	}
	
	public synchronized void completed() {
		UserSetting.BACKUP_LAST_STATUS.setValue(userSettings, TaskResultStatus.SUCCESS);
		setRunnerMsg(Level.INFO, "RUNNER_Backup_Completed");
	}
	
	public synchronized void empty() {
		UserSetting.BACKUP_LAST_STATUS.setValue(userSettings, TaskResultStatus.EMPTY);
		setRunnerMsg(Level.WARNING, "RUNNER_Last_Backup_NoSelection");
	}
	
	/**
	 * error and warning post the same message key and differ only in the status they store.
	 */
	public synchronized void error() {
		UserSetting.BACKUP_LAST_STATUS.setValue(userSettings, TaskResultStatus.ERRORS);
		setRunnerMsg(Level.WARNING, "RUNNER_Backup_Warning");
	}
	
	public synchronized void warning() {
		UserSetting.BACKUP_LAST_STATUS.setValue(userSettings, TaskResultStatus.WARNINGS);
		setRunnerMsg(Level.WARNING, "RUNNER_Backup_Warning");
	}
	
	private synchronized void failed() {
		UserSetting.BACKUP_LAST_STATUS.setValue(userSettings, TaskResultStatus.FAILED);
		setRunnerMsg(Level.ERROR, "RUNNER_Backup_Failed");
	}
	
	private synchronized void setRunnerMsg(Level level, String key) {
		messageSet = true;
		messenger.setRunnerMsg(level, key);
	}
	
	@Override
	public synchronized void close() {
		if(!messageSet) {
			failed();
		}
	}
}
