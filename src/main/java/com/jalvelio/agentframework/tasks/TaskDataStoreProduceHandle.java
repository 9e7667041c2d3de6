package com.jalvelio.agentframework.tasks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lets a task add named data streams to the data store under its tracking id.
 */
public interface TaskDataStoreProduceHandle {
	/** Creates (or replaces) a stream stored by the data store. */
	OutputStream create(String name) throws IOException;

	/** Adds (or replaces) a stream whose data the given item supplies. */
	void addStream(String name, TaskDataItem item) throws IOException;
}
