package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressImpl;
import com.google.common.base.Strings;

/**
 * Base of compound tasks: the task message and overall progress are kept in the total progress, the sub-task
 * description and progress in the current progress.
 */
public abstract class AbstractCompoundTask implements CompoundTask {
	private final Progress totalProgress;
	private final Progress currentProgress;
	protected volatile int transactionState;
	protected boolean displayCurrentProgress = true;

	protected AbstractCompoundTask() {
		this(new ProgressImpl(), new ProgressImpl());
	}

	protected AbstractCompoundTask(Progress totalProgress, Progress currentProgress) {
		if (totalProgress == null)
			throw new ArgumentNullException("totalProgress");
		if (currentProgress == null)
			throw new ArgumentNullException("currentProgress");
		this.totalProgress = totalProgress;
		this.currentProgress = currentProgress;
	}

	public Progress getTotalProgress() {
		return totalProgress;
	}

	public Progress getCurrentProgress() {
		return currentProgress;
	}

	@Override
	public String getTaskMessage() {
		return Strings.nullToEmpty(totalProgress.getMessage());
	}

	public void setTaskMessage(String message) {
		totalProgress.setMessage(message);
	}

	@Override
	public int getTaskProgressMax() {
		return toInt(totalProgress.getTotal(), totalProgress.getTotal());
	}

	@Override
	public int getTaskProgressValue() {
		return toInt(totalProgress.getPosition(), totalProgress.getTotal());
	}

	@Override
	public float getTaskProgressPercentageComplete() {
		return percentage(totalProgress);
	}

	@Override
	public String getSubTaskDescription() {
		return Strings.nullToEmpty(currentProgress.getMessage());
	}

	public void setSubTaskDescription(String description) {
		currentProgress.setMessage(description);
	}

	@Override
	public int getSubTaskProgressMax() {
		return toInt(currentProgress.getTotal(), currentProgress.getTotal());
	}

	/** Sets the sub-task maximum; the sub-task position restarts at 0. */
	public void setSubTaskProgressMax(int max) {
		currentProgress.reset(max);
	}

	@Override
	public int getSubTaskProgressValue() {
		return toInt(currentProgress.getPosition(), currentProgress.getTotal());
	}

	public void setSubTaskProgressValue(int value) {
		currentProgress.update(value);
	}

	@Override
	public float getSubTaskProgressPercentageComplete() {
		return percentage(currentProgress);
	}

	@Override
	public boolean isDisplaySubTaskProgress() {
		return displayCurrentProgress;
	}

	@Override
	public int getTaskTransactionState() {
		return transactionState;
	}

	/** @return the default backup set: a task that is not bound to a backup set works on the default one. */
	@Override
	public BackupSetId getBackupSetID() {
		return BackupSetIdUtils.getDefaultInstance();
	}

	/** Scales a long progress figure down to the int range, keeping its ratio to the total. */
	private static int toInt(long value, long total) {
		return (int) (total <= Integer.MAX_VALUE ? value : value / (total / Integer.MAX_VALUE + 1));
	}

	private static float percentage(Progress progress) {
		long total = progress.getTotal();
		return total <= 0 ? 0F : 100F * progress.getPosition() / total;
	}
}
