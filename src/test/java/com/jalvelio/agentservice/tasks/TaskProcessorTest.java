/*
 * Runs tasks through TaskProcessor with a TaskTracker that shares one task data store in a
 * temporary folder, then reads each task's state, result and log back from the tracker by the ID
 * executeTask returns. CountTask either finishes at once with a fixed result or sleeps until
 * interrupted, which lets the test hold one task running while a second one is still queued.
 * waitFor polls a task's state, so the tests never rely on a fixed delay.
 */
package com.jalvelio.agentservice.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.agentframework.tasks.dto.SearchSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskLogLevel;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskProcessorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TaskTracker tracker;
	private TaskProcessor processor;

	@Before
	public void setUp() {
		TaskDataStoreImpl store = new TaskDataStoreImpl(folder.getRoot().toPath());
		tracker = new TaskTracker(60000, store);
		// The processor and the tracker share the store, so the results the processor records are
		// read back by ID through the tracker.
		processor = new TaskProcessor(tracker, store);
	}

	/** Counts to three, or waits until cancelled when told to. */
	private static class CountTask extends AbstractServiceTask {
		private final boolean waitForCancel;

		CountTask(boolean waitForCancel) {
			super(999);
			this.waitForCancel = waitForCancel;
		}

		@Override
		public void doTask() {
			try {
				// Sleeps in 10 ms steps until interrupted; the interrupt from a cancel request
				// turns into error code 5 and the message "cancelled", which the test reads back
				// as the result's exit code and message.
				while (waitForCancel)
					Thread.sleep(10);
				progressLog.add("M:counted");
			} catch (InterruptedException ex) {
				errorCode = 5;
				setTaskMessage("cancelled");
			}
		}

		@Override
		protected TaskSuccessResult getTaskResultOnSuccess() {
			SearchSuccess result = new SearchSuccess();
			result.setResultCount(3);
			return result;
		}
	}

	/**
	 * Up to 500 polls of 10 ms, about five seconds; the assertion then fails with the last state
	 * seen.
	 */
	private static void waitFor(AbstractServiceTask task, TaskState state) throws InterruptedException {
		for (int i = 0; i < 500 && task.getTaskState() != state; i++)
			Thread.sleep(10);
		assertEquals(state, task.getTaskState());
	}

	@Test
	public void queuedTaskIsTrackedAndItsResultFetched() throws Exception {
		CountTask task = new CountTask(false);
		String id = processor.executeTask(task);
		waitFor(task, TaskState.DONE);

		TaskResult result = tracker.getTaskResult(id);
		assertNull(result.getError());
		assertEquals(3, ((SearchSuccess) result.getSuccess()).getResultCount());
		// The log entry holds "counted", without the "M:" prefix it was added with.
		assertEquals("counted", tracker.getTaskLogPage(id, TaskLogLevel.INFO, 0, 10).getEntries().get(0).getMessage());
	}

	@Test
	public void cancelledTasksStopOrLeaveTheQueue() throws Exception {
		CountTask running = new CountTask(true);
		String runningId = processor.executeTask(running);
		String queuedId = processor.executeTask(new CountTask(false));
		// Waiting until the first task runs means the second is still queued when it is cancelled.
		waitFor(running, TaskState.RUNNING);

		assertEquals("Task dequeued", processor.cancelTask(queuedId));
		// A dequeued task leaves no status behind in the tracker.
		assertNull(tracker.getTaskStatus(queuedId));

		assertEquals("Task cancel request sent", processor.cancelTask(runningId));
		waitFor(running, TaskState.DONE);
		assertEquals(5, tracker.getTaskResult(runningId).getError().getExitCode());
		assertEquals("cancelled", tracker.getTaskResult(runningId).getError().getMessage());

		// once another task has run, cancelling the finished one reports it completed
		CountTask next = new CountTask(false);
		processor.executeTask(next);
		waitFor(next, TaskState.DONE);
		assertEquals("Task completed", processor.cancelTask(runningId));
	}
}
