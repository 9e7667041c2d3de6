package com.jalvelio.agentframework.tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the named data streams a task left in the data store.
 */
public interface TaskDataStoreConsumeHandle {
	TaskDataItem getData(String streamName) throws IOException;

	InputStream open(String streamName) throws IOException;

	void write(String streamName, OutputStream outputStream) throws IOException;
}
