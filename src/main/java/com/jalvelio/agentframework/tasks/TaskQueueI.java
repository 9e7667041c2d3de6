package com.jalvelio.agentframework.tasks;

/**
 * A queue of tasks waiting to be executed.
 */
public interface TaskQueueI<T> {
	/** @return whether the task is queued or running. */
	boolean contains(T task);

	/** @return whether the task was accepted into the queue. */
	boolean offer(T task);
}
