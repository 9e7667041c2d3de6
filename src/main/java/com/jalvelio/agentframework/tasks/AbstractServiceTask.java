package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.util.stream.Progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Base of the tasks the service queues and tracks. {@link #run()} executes {@link #doTask()} in the calling
 * thread and moves the task from {@link TaskState#READY} through {@link TaskState#RUNNING} to
 * {@link TaskState#DONE}, notifying the before-done and after-done listeners.
 *
 * <p>A {@link TaskId} annotation on the class sets the task id, a {@link TaskPriority} annotation the priority.
 * Tasks of a higher priority come first in the queue.</p>
 */
public abstract class AbstractServiceTask extends AbstractCompoundTask implements Task, Runnable, Comparable<Task> {
	private static final Logger log = Logger.getLogger(AbstractServiceTask.class);

	protected volatile int taskId;
	protected int priority;
	protected volatile int errorCode;
	protected volatile int lastProgressRequestIndex;
	/** Messages prefixed with "M:" (info), "W:" (warning) or "E:" (error). */
	protected final List<String> progressLog = new CopyOnWriteArrayList<String>();
	protected volatile Thread taskThread;

	private volatile TaskState state = TaskState.READY;
	private volatile TaskExitListener beforeDoneListener;
	private volatile TaskExitListener afterDoneListener;
	private volatile TaskDataStoreProduceHandle taskDataStoreProduceHandle;

	protected AbstractServiceTask(int priority) {
		super();
		init(priority);
	}

	protected AbstractServiceTask(Progress totalProgress, Progress currentProgress, int priority) {
		super(totalProgress, currentProgress);
		init(priority);
	}

	private void init(int defaultPriority) {
		// The annotations override the constructor's priority. Without TaskId the id stays 0.
		TaskId id = getClass().getAnnotation(TaskId.class);
		if (id != null)
			taskId = id.value();
		TaskPriority taskPriority = getClass().getAnnotation(TaskPriority.class);
		priority = taskPriority != null ? taskPriority.value() : defaultPriority;
	}

	/** @return whether the task id is one a backup reports while it runs (backing up, updating the cache). */
	public static boolean isBackupTaskID(int id) {
		return id == 1 || id == 4;
	}

	/**
	 * Executes the task in the calling thread.
	 */
	@Override
	public void run() {
		// The thread is recorded before RUNNING, so cancelTask can interrupt doTask from its
		// start.
		taskThread = Thread.currentThread();
		state = TaskState.RUNNING;
		try {
			doTask();
		} finally {
			// Cleared under the same lock cancelTask holds, so no interrupt reaches the thread
			// after the task has left it.
			synchronized (this) {
				taskThread = null;
			}
			// DONE is set and the after-done listener runs even when the before-done listener
			// throws. The before-done listener still sees RUNNING.
			try {
				notifyExit(beforeDoneListener);
			} finally {
				state = TaskState.DONE;
				notifyExit(afterDoneListener);
			}
		}
	}

	private void notifyExit(TaskExitListener listener) {
		if (listener == null)
			return;
		try {
			listener.onTaskExit(this);
		} catch (RuntimeException ex) {
			log.error("Error in task exit listener of " + getClass().getSimpleName(), ex);
		}
	}

	/** Interrupts the thread executing the task. */
	@Override
	public void cancelTask() {
		synchronized (this) {
			Thread thread = taskThread;
			if (thread != null)
				thread.interrupt();
		}
	}

	@Override
	public void doTaskCleanup() {
		// a task keeps nothing beyond its data streams, which the task data store removes
	}

	@Override
	public int compareTo(Task ref) {
		// Reversed order, so a higher priority sorts first; other task types count as priority 0.
		// For example, this task at 5 against a ref at 2 gives compare(2, 5) = -1, so this task
		// comes first.
		int refPriority = ref instanceof AbstractServiceTask ? ((AbstractServiceTask) ref).priority : 0;
		return Integer.compare(refPriority, priority);
	}

	@Override
	public int getTaskId() {
		return taskId;
	}

	@Override
	public TaskState getTaskState() {
		return state;
	}

	@Override
	public int getTaskErrorCode() {
		return errorCode;
	}

	@Override
	public boolean wasTaskSuccessful() {
		return errorCode == 0;
	}

	@Override
	public List<String> getTaskProgressLog() {
		return progressLog;
	}

	@Override
	public int getTaskProgressLogMsgCount() {
		return progressLog.size();
	}

	/**
	 * Returns a progress log message and records it as the last one requested by the client.
	 *
	 * @return the message, or an empty string if there is none at that index.
	 */
	public String getTaskProgressLogMsg(int index) {
		// The index is recorded even when it is out of range.
		lastProgressRequestIndex = index;
		return index >= 0 && index < progressLog.size() ? progressLog.get(index) : "";
	}

	@Override
	public TaskResult getTaskResult() {
		TaskResult result = new TaskResult();
		// Success depends only on errorCode being 0.
		if (errorCode == 0) {
			result.setSuccess(getTaskResultOnSuccess());
		} else {
			TaskErrorResult error = new TaskErrorResult();
			error.setExitCode(errorCode);
			error.setMessage(getTaskMessage());
			result.setError(error);
		}
		return result;
	}

	/**
	 * @return the data a successful task passes to its caller; an empty result for tasks without result data.
	 */
	protected TaskSuccessResult getTaskResultOnSuccess() {
		return new TaskSuccessResult();
	}

	@Override
	public void setTaskDataStoreProduceHandle(TaskDataStoreProduceHandle handle) {
		taskDataStoreProduceHandle = handle;
	}

	/** @return where the task stores its data streams; null if the task was not queued through a task executor. */
	public TaskDataStoreProduceHandle getTaskDataStoreProduceHandle() {
		return taskDataStoreProduceHandle;
	}

	public TaskExitListener getBeforeDoneListener() {
		return beforeDoneListener;
	}

	public void setBeforeDoneListener(TaskExitListener listener) {
		beforeDoneListener = listener;
	}

	public TaskExitListener getAfterDoneListener() {
		return afterDoneListener;
	}

	public void setAfterDoneListener(TaskExitListener listener) {
		afterDoneListener = listener;
	}
}
