package com.jalvelio.agentframework.gui.tasks;

import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;

import org.apache.log4j.Logger;

/**
 * Handles the result of a remote task run by a {@link RemoteTaskRunner}. The handler is called on the runner's
 * worker thread while the progress dialog is still shown, so long work may go on in it and report through
 * {@link #getTask()}.
 */
public class TaskResultHandler {

	private static final Logger log = Logger.getLogger(TaskResultHandler.class);

	private RemoteTaskProgress task;

	void setTask(RemoteTaskProgress task) {
		this.task = task;
	}

	/** The progress dialog of the task, to show messages while the result is handled. */
	public RemoteTaskProgress getTask() {
		return task;
	}

	/** @return true when the result was handled fully, and the progress dialog can close */
	public boolean handleSuccess(String trackingId, TaskSuccessResult result) throws Exception {
		return true;
	}

	/** The task failed (or was cancelled); the runner already shows the error's message. */
	public void handleError(String trackingId, TaskErrorResult error) {
		log.warn("Task " + trackingId + " failed (" + error.getExitCode() + "): " + error.getMessage());
	}
}
