package com.jalvelio.agentframework.tasks;

/**
 * Life cycle of a task: queued (ready), being executed (running), finished (done).
 */
public enum TaskState {
	READY, RUNNING, DONE
}
