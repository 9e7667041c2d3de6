package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;

/**
 * A service task made of sub-tasks, which it runs one after the other in its own thread.
 */
public abstract class AbstractCompoundServiceTask extends AbstractServiceTask {
	private volatile AbstractServiceTask subTask;

	protected AbstractCompoundServiceTask(int priority) {
		super(priority);
	}

	/**
	 * Runs the sub-task in the calling thread. A sub-task without a data store handle stores its data streams
	 * under this task.
	 */
	protected void invokeSubTask(AbstractServiceTask task) {
		if (task.getTaskDataStoreProduceHandle() == null)
			task.setTaskDataStoreProduceHandle(getTaskDataStoreProduceHandle());
		subTask = task;
		try {
			task.run();
		} finally {
			subTask = null;
		}
	}

	/**
	 * Runs the comms sub-task, its log messages going to the given logger.
	 */
	protected void invokeSubTask(Logger logger, AbstractCommsTask task) {
		task.setLogger(logger);
		invokeSubTask(task);
	}

	/** Cancels the running sub-task and interrupts this task. */
	@Override
	public void cancelTask() {
		AbstractServiceTask current = subTask;
		if (current != null)
			current.cancelTask();
		super.cancelTask();
	}
}
