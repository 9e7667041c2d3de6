package com.jalvelio.agentframework.tasks;

/**
 * A unit of work with a message and an overall progress.
 */
public interface GenericTask {
	void doTask();

	String getTaskMessage();

	int getTaskProgressMax();

	int getTaskProgressValue();
}
