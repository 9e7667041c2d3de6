package com.jalvelio.agentframework.tasks;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the data streams of tasks, by task tracking id.
 */
public interface TaskDataStore {
	TaskDataStoreProduceHandle getProduceHandle(String taskTrackingId);

	TaskDataStoreConsumeHandle getConsumeHandle(String taskTrackingId);

	Iterable<String> enumStreams(String taskTrackingId);

	boolean deleteStream(String taskTrackingId, String streamName) throws IOException;

	boolean deleteStreams(String taskTrackingId) throws IOException;

	/** @return whether a stream of the task is open or was used at or after the given time. */
	boolean hasActiveStream(String taskTrackingId, long expiryTime);

	/** Removes the stored data of every task not in the list. */
	void maintainFor(List<String> taskTrackingIds);
}
