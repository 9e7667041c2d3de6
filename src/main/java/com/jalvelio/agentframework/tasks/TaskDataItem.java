package com.jalvelio.agentframework.tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data stream produced by a task and kept in the task data store.
 */
public interface TaskDataItem {
	void write(OutputStream outputStream) throws IOException;

	InputStream openInputStream() throws IOException;

	void delete() throws IOException;
}
