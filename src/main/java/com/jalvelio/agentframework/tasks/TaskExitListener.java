package com.jalvelio.agentframework.tasks;

/**
 * Notified when a task has finished executing.
 */
public interface TaskExitListener {
	void onTaskExit(Task task);
}
