package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.tasks.dto.TaskLogPage;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;

/**
 * Turns task data objects into text for the XML-RPC interface.
 */
public interface TaskObjectMarshaller {
	String marshal(TaskStatus status);

	String marshal(TaskResult result);

	String marshal(TaskLogPage page);
}
