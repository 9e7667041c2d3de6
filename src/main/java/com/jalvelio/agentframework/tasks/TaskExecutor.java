package com.jalvelio.agentframework.tasks;

/**
 * Queues tasks for execution.
 */
public interface TaskExecutor {
	/**
	 * Queues the task for execution.
	 *
	 * @return the tracking id of the task, or an empty string if the task was not queued.
	 */
	String executeTask(Task task);
}
