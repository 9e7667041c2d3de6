package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.backupsets.BackupSetId;

/**
 * A task with an overall progress and the progress of its current sub-task, as progress dialogs show it.
 * Percentages run from 0 to 100.
 */
public interface CompoundTask extends GenericTask {
	float getTaskProgressPercentageComplete();

	String getSubTaskDescription();

	int getSubTaskProgressMax();

	int getSubTaskProgressValue();

	float getSubTaskProgressPercentageComplete();

	boolean isDisplaySubTaskProgress();

	/** @return 1 while the task is in a state in which it must not be cancelled, 0 otherwise. */
	int getTaskTransactionState();

	BackupSetId getBackupSetID();

	boolean wasTaskSuccessful();

	void cancelTask();
}
