package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.tasks.dto.TaskResult;

import java.util.List;

/**
 * A task of the service: queued, executed, tracked by id and holding its result when done.
 */
public interface Task {
	/** @return the id of what the task is doing (0 when idle, 1 backup, 2 restore, ...). */
	int getTaskId();

	TaskState getTaskState();

	int getTaskErrorCode();

	String getTaskMessage();

	int getTaskProgressMax();

	int getTaskProgressValue();

	String getSubTaskDescription();

	int getSubTaskProgressMax();

	int getSubTaskProgressValue();

	int getTaskTransactionState();

	/** @return the messages logged so far, each prefixed with "M:", "W:" or "E:". */
	List<String> getTaskProgressLog();

	int getTaskProgressLogMsgCount();

	/** @return the result of a finished task: an error when the error code is not 0, its data otherwise. */
	TaskResult getTaskResult();

	void setTaskDataStoreProduceHandle(TaskDataStoreProduceHandle handle);

	void cancelTask();

	/** Releases what the task holds once its tracking record is discarded. */
	void doTaskCleanup();
}
