/*
 * Runs service tasks one at a time on a background thread, taking them from a priority queue.
 * executeTask and offer enqueue a task and call executeNextTask, which starts a TaskThread only
 * when none is running. When that thread ends it clears currentTaskRunner, pauses, and starts the
 * next queued task. The taskQueue monitor guards both the queue and currentTaskRunner. Listeners
 * installed on queued tasks keep the finished task's messages and error code and also kick off the
 * next task. An idle placeholder stands in for the current task when nothing runs, so
 * getCurrentTask never returns null.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskExitListener;
import com.jalvelio.agentframework.tasks.TaskQueueI;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.backup.BackupTask;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.log4j.Logger;

public class TaskProcessor implements TaskQueueI<AbstractServiceTask>, TaskExecutor {
	private static Logger logger = Logger.getLogger(ServiceImpl.class);
	
	private static final int TASK_EXECUTE_INTERVAL_MS = 3000;
	
	/**
	 * A PriorityQueue without a comparator orders tasks by their natural ordering and is
	 * unbounded, so its own offer does not reject tasks for lack of room.
	 */
	private final Queue<AbstractServiceTask> taskQueue = new PriorityQueue<AbstractServiceTask>(10);
	private final IdleTask idleTask = new IdleTask();
	/**
	 * Non-null from the moment a TaskThread is started until its finally block clears it; read and
	 * written only under taskQueue.
	 */
	private TaskThread currentTaskRunner;
	private List<String> lastMessages = new ArrayList<String>();
	/**
	 * Set at construction and again by the after-done listener each time a task finishes.
	 */
	private long timestamp;
	int lastErrorCode = 0;

	private final TaskTracker taskTracker;
	private final TaskDataStore taskDataStore;
	private TaskExitListener customBeforeTaskDoneListener;
	private final TaskExitListener beforeTaskDoneListener;
	private TaskExitListener customAfterTaskDoneListener;
	private final TaskExitListener afterTaskDoneListener;
	
	public TaskProcessor(TaskTracker taskTracker, TaskDataStore taskDataStore) {
		this.taskTracker = taskTracker;
		this.taskDataStore = taskDataStore;
		timestamp = System.currentTimeMillis();
		
		// Copies the task's progress log and error code so they stay readable once the task is no
		// longer current. A failing custom listener is logged rather than allowed to abort task
		// completion.
		beforeTaskDoneListener = new TaskExitListener() {
			
			@Override
			public void onTaskExit(Task task) {
				addMessages(task.getTaskProgressLog(), false);
				lastErrorCode = task.getTaskErrorCode();
				
				if (customBeforeTaskDoneListener != null) {
					try {
						customBeforeTaskDoneListener.onTaskExit(task);
					} catch (Exception e) {
						logger.error("Error executing before task done listener.", e);
					}
				}
			}
		};
		
		afterTaskDoneListener = new TaskExitListener() {
			
			@Override
			public void onTaskExit(Task task) {
				if (customAfterTaskDoneListener != null) {
					try {
						customAfterTaskDoneListener.onTaskExit(task);
					} catch (Exception e) {
						logger.error("Error executing after task done listener.", e);
					}
				}
				
				// executeNextTask starts nothing while currentTaskRunner is still set. If this
				// runs before the thread's finally block clears it, the thread's own call after
				// its pause starts the next task.
				timestamp = System.currentTimeMillis();
				executeNextTask();
				logger.debug("Service.TaskExit() onCompleted");
			}
		};
	}
	
	public void setCustomBeforeTaskDoneListener(TaskExitListener listener) {
		customBeforeTaskDoneListener = listener;
	}
	
	public void setCustomAfterTaskDoneListener(TaskExitListener listener) {
		customAfterTaskDoneListener = listener;
	}
	
	public TaskExitListener getBeforeTaskDoneListener() {
		return beforeTaskDoneListener;
	}
	
	public TaskExitListener getAfterTaskDoneListener() {
		return afterTaskDoneListener;
	}
	
	public TaskResultProvider getResultProvider() {
		return taskTracker;
	}
	
	public int getLastErrorCode() {
		return lastErrorCode;
	}
	
	/**
	 * Checks if a task is currently being run or is queued for execution.
	 *
	 * @param task The task to check.
	 * @return Value indicating whether a task is currently being run or is 
	 * queued for execution.
	 */
	public boolean queuedOrRunning(Task task) {
		if (task == null)
			throw new IllegalArgumentException("task is required");
		
		synchronized (taskQueue) {
			AbstractServiceTask active = getCurrentTask();
			// getCurrentTask returns the idle task rather than null, so equals is always called on
			// a real object.
			if (active.equals(task))
				return true;
			return taskQueue.contains(task);
		}
	}

	@Override
	public String executeTask(Task task) {
		if (!(task instanceof AbstractServiceTask))
			throw new IllegalArgumentException("Until fixed, tasks must extend from AbstractServiceTask");
		
		synchronized (taskQueue) {
			// A task already running or queued (judged by equals) gives "" and gets neither a
			// tracking id nor a produce handle.
			boolean added = queueForExecution((AbstractServiceTask)task);
			if (!added)
				return "";
			
			// The lock is still held, so no TaskThread can poll this task and start it before its
			// produce handle is attached.
			String taskTrackingId = taskTracker.trackTask(task);
			task.setTaskDataStoreProduceHandle(taskDataStore.getProduceHandle(taskTrackingId));
			executeNextTask();
			return taskTrackingId;
		}
	}

	
	/**
	 * Queues a task for execution.
	 * 
	 * @param task The task to queue.
	 * @return Value indicating whether the task was queued for execution.
	 * @throws ArgumentNullException Specified task is <b>null</b>.
	 * @throws IllegalStateException Specified task is not in a <i>ready</i> 
	 * state.
	 */
	private boolean queueForExecution(AbstractServiceTask task) {
		if (task == null)
			throw new ArgumentNullException("task");
		// Only READY tasks are accepted; anything else throws instead of returning false.
		if (task.getTaskState() != TaskState.READY)
			throw new IllegalStateException("task must be in ready state");
		
		synchronized (taskQueue) {
			AbstractServiceTask current = getCurrentTask();
			if (task.equals(current)) {
				return false;
			} else if (taskQueue.contains(task)) {
				return false;
			} else {
				// Listeners are installed only where the task has none. A task with its own
				// after-listener still gets its successor started by TaskThread's finally block.
				if (task.getBeforeDoneListener() == null)
					task.setBeforeDoneListener(beforeTaskDoneListener);
				
				if (task.getAfterDoneListener() == null)
					task.setAfterDoneListener(afterTaskDoneListener);
				
				if (!taskQueue.offer(task)) {
					logger.error("Queue did not accept task " + task);
					return false;
				} else {
					return true;
				}
			}
		}
	}
	
	@Override
	public boolean contains(AbstractServiceTask task)
	{
		return queuedOrRunning(task);
	}

	/**
	 * Unlike executeTask, this path installs no listeners, assigns no tracking id and skips the
	 * READY check. The finally block tries to start a task even for null or duplicate input.
	 */
	@Override
	public boolean offer(AbstractServiceTask task) {
		try {
			if (task == null)
				return false;
			
			synchronized (taskQueue) {
				if (queuedOrRunning(task)) {
					return false;
				} else {
					return taskQueue.offer(task);
				}
			}
		} finally {
			executeNextTask();
		}
	}
	
	/**
	 * Starts executing next queued task.
	 * 
	 * @return Value indicating whether a task was queued for execution.
	 */
	private boolean executeNextTask() {
		synchronized (taskQueue) {
			// If a task is already running... nothing to do
			if (currentTaskRunner != null) {
				return false;
			}

			AbstractServiceTask task = taskQueue.poll();
			if (task == null) {
				return false;
			} else {
				// The task was already polled, so it is no longer in the queue while it runs.
				currentTaskRunner = new TaskThread(task);
				currentTaskRunner.start();
				return true;
			}
		}
	}

	public AbstractServiceTask getCurrentTask() {
		synchronized (taskQueue) {
			if (currentTaskRunner == null)
				return idleTask;
			else
				return currentTaskRunner.getTask();
		}
	}

	public BackupSetId getCurrentBackup() {
		AbstractServiceTask task = getCurrentTask();
		if (task instanceof BackupTask) {
			return ((BackupTask)task).getBackupSet().getId();
		} else {
			return null;
		}
	}

	public BackupSetList getQueuedBackups() {
		AbstractServiceTask current = getCurrentTask();
		
		AbstractServiceTask[] tasks;
		synchronized (taskQueue) {
			tasks = taskQueue.toArray(new AbstractServiceTask[taskQueue.size()]);
		}
		// Returns null rather than an empty list when no backups are waiting.
		if (tasks == null || tasks.length == 0) {
			return null;
		} else {
			List<BackupSetId> result = new ArrayList<BackupSetId>(tasks.length);
			for (Task task : tasks) {
				if (task instanceof BackupTask && !task.equals(current)) {
					result.add(((BackupTask)task).getBackupSet().getId());
				}
			}
			if (result.size() == 0)
				return null;
			else
				return new BackupSetList(result.toArray(new BackupSetId[result.size()]));}
	}
	
	/**
	 * Returns all queued tasks.
	 * 
	 * @return All queued tasks.
	 */
	public IterableI<Task> getTasks() {
		Task[] tasks;
		synchronized (taskQueue) {
			tasks = taskQueue.toArray(new Task[taskQueue.size()]);
		}
		// toArray on a PriorityQueue has no particular order, so this snapshot is not the
		// execution order.
		return Itq.from(tasks);
	}

	public long getTimeStamp() {
		return timestamp;
	}

	/**
	 * Replaces the stored messages with the finished task's log; a null log leaves the earlier
	 * messages in place.
	 */
	private synchronized void addMessages(List<String> messages, boolean clear) {
		if (messages == null)
			return;
		
		lastMessages.clear();
		lastMessages.addAll(messages);
	}
	
	public synchronized List<String> getLastMessages() {
		// Returns a copy, so callers cannot change the stored list or see it change later.
		List<String> result = new ArrayList<String>(lastMessages.size());
		result.addAll(lastMessages);
		return result;
	}
	
	/**
	 * A running BackupTask shows its live log; otherwise the messages of the last finished task
	 * are shown.
	 */
	public List<String> getProgressLog() {
		Task task = getCurrentTask();
		if (task instanceof BackupTask)
			return task.getTaskProgressLog();
		else
			return getLastMessages();
	}

	public String getLastBackupMsg()
	{
		try {
			Task task = getCurrentTask();
			// Id 0 is the idle task's id (set in IdleTask), so when idle this reads the last
			// finished task's messages instead.
			if (task.getTaskId() != 0) {
				List<String> log = task.getTaskProgressLog();
				if (log.size() > 0)
					return log.get(log.size()-1);
				else
					return "";
			} else {
				List<String> messages = getLastMessages();
				if (messages.size() > 0)
					return messages.get(messages.size()-1);
				else
					return "";
			}
		} catch (ArrayIndexOutOfBoundsException ai) {
			if (logger.isDebugEnabled())
				logger.error(ai);
			return "";
		}
	}

	/**
	 * Cancels whichever task is running. The runner is read under the lock, then cancelled outside
	 * it.
	 */
	public void cancelTask() {
		TaskThread runner;
		synchronized (taskQueue) {
			runner = currentTaskRunner;
		}
		if (runner == null)
			return;
		// Transaction state 1: task may not be cancelled
		if (runner.getTask().getTaskTransactionState() == 1)
			return;
		
		runner.getTask().cancelTask();
		// The task is flagged and its thread interrupted, which wakes any blocking sleep or wait
		// inside the task.
		runner.interrupt();
	}
	
	
	/**
	 * Attempts to cancel the task with the specified task tracking Id.
	 * 
	 * @param trackingId The tracking Id of the task to attempt to cancel.
	 * @return Result indicating whether the request to cancel the task was 
	 * processed.
	 */
	public String cancelTask(String trackingId) 
	{
		// Holding the queue lock keeps the running check and the dequeue consistent with
		// executeNextTask.
		synchronized (taskQueue)
		{
			// Lookup task
			Task task = taskTracker.getTask(trackingId, false);

			// If not found... inform caller
			if (task == null)
				return "Task does not exist or has been cancelled";

			// Verify if task is currently running
			TaskThread runner = currentTaskRunner;
			
			// Compared by identity, since the tracker and the runner must refer to the same task
			// object.
			if (runner != null && runner.getTask()==task) 
			{
				// Task is currently being executed

				// Verify if task may be cancelled at this moment
				if (task.getTaskTransactionState() == 1)
					return "Task may not be cancelled";

				// Cancel task
				task.cancelTask();
				runner.interrupt();

				return "Task cancel request sent";
			}
			else 
			{
				// Currently not executed

				// Verify status
				TaskState taskStatus = task.getTaskState();
				// A task marked RUNNING but not held by the current runner is treated as an
				// illegal state.
				if (taskStatus == TaskState.RUNNING)
					throw new IllegalStateException("Task must not be in running state.");
				
				if (taskStatus == TaskState.READY) {
					// Remove the queued task and its tracking record
					taskQueue.remove(task);
					taskTracker.removeTask(trackingId);
					return "Task dequeued";
				} else if (taskStatus == TaskState.DONE) {
					return "Task completed";
				} else {
					return "Task completed";
				}
			}
		}
	}

	private class TaskThread extends Thread {
		private final AbstractServiceTask task;
		
		public TaskThread(AbstractServiceTask task) {
			super("ServiceTaskThread");
			this.task = task;
			if (task == null)
				throw new IllegalArgumentException("Task is required");
			if (task instanceof IdleTask)
				throw new IllegalArgumentException("Task may not be an instance of " + IdleTask.class.getName());
		}
		
		public AbstractServiceTask getTask() {
			return task;
		}
		
		@Override
		public String toString() {
			return task.toString();
		}
		
		@Override
		public void run() {
			try {
				logger.info("Task " + task + " starting.");
				
				task.run();
				
				logger.info("Task " + task + " finished.");
			} catch (Exception e) {
				logger.error("Task " + task + " failed.", e);
			} finally {
				// Clearing the runner before the pause lets an executeTask or offer call during
				// the 3000 ms gap start the next task at once.
				synchronized (taskQueue) {
					currentTaskRunner = null;
				}
				try {
					// An interrupt during the pause only shortens it; the next task is still
					// started.
					Thread.sleep(TASK_EXECUTE_INTERVAL_MS);
				} catch (InterruptedException ie) {}
				
				logger.info("Queuing next task for execution (if available).");
				synchronized (taskQueue) {
					executeNextTask();
				}
			}
		}
	}
	
	/**
	 * Never queued or run by a TaskThread, whose constructor rejects it; it only fills the
	 * current-task slot while idle. Its taskId of 0 is what getLastBackupMsg checks to detect
	 * idleness.
	 */
	private class IdleTask extends AbstractServiceTask {
		public IdleTask() {
			super(2);
			displayCurrentProgress = false;
			setTaskMessage("Idle");
			setBeforeDoneListener(beforeTaskDoneListener);
			setAfterDoneListener(afterTaskDoneListener);
			taskId = 0;
		}

		@Override
		public void doTask() {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
	}
}
