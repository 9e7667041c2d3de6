package com.jalvelio.agentframework.tasks;

/**
 * XML-RPC interface to the tracked tasks of the service. Results, status and log pages are returned as XML.
 */
public interface TasksXmlRpc {
	String getTaskResult(String taskTrackingId);

	String getTaskErrorCode(String taskTrackingId);

	String isTaskDone(String taskTrackingId);

	String getTaskStatus(String taskTrackingId);

	String getTaskLogMessages(String taskTrackingId, String level, int fromIndex, int limit);

	String cancelTask(String taskTrackingId);
}
