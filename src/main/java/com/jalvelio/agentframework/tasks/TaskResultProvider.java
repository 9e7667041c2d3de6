package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.tasks.dto.TaskLogLevel;
import com.jalvelio.agentframework.tasks.dto.TaskLogPage;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;

/**
 * Gives the status, log and result of tracked tasks.
 */
public interface TaskResultProvider {
	/** @return the status, or null if the task is not tracked. */
	TaskStatus getTaskStatus(String taskTrackingId);

	/**
	 * @return the result, or null if the task is not tracked.
	 * @throws IllegalStateException the task has not finished.
	 */
	TaskResult getTaskResult(String taskTrackingId);

	TaskLogPage getTaskLogPage(String taskTrackingId, TaskLogLevel level, int indexFrom, int limit);
}
