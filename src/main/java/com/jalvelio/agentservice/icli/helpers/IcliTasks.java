/*
 * Helps ICLI commands run tasks asynchronously. executeTask starts a task and prints its tracking
 * ID as a "Task Tracking ID" name-value line, and waitForTask parses such a line back and blocks
 * until the task is done. handleResult then fetches and prints the finished result. Both readers
 * rely on the result provider throwing IllegalStateException while a task is unfinished.
 */
package com.jalvelio.agentservice.icli.helpers;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.icli.printers.HealthCheckSuccessPrinter;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.util.type.Cast;

import java.io.IOException;

public class IcliTasks {
	private static final String TRACKING_ID = "Task Tracking ID";

	public static void executeTask(IcliOutput output, TaskExecutor executor, Task task) throws IOException {
		String taskId = executor.executeTask(task);
		output.writeNvpLine(TRACKING_ID, taskId);
	}

	/**
	 * Checks run in this order: empty ID, task still running, no result, error result, then
	 * success. Each failed check writes one message and returns. A health-check success always
	 * uses HealthCheckSuccessPrinter with the current locale's main bundle, whatever printer was
	 * passed.
	 */
	public static <T extends TaskSuccessResult> void handleResult(String trackingID, IcliOutput o,
			TaskResultProvider tracker, IcliSuccessResultPrinter<T> printer) throws IOException {
		if (trackingID.isEmpty()) {
			o.writeErrorLine("Task Tracking ID is required.");
			return;
		}

		TaskResult result;
		try {
			result = tracker.getTaskResult(trackingID);
		} catch (IllegalStateException ex) {
			o.writeErrorLine("This task is still in progress. No results are available yet.");
			return;
		}

		if (result == null) {
			o.writeErrorLine("Result not found.");
			return;
		}

		if (result.getError() != null) {
			o.writeNvpLine("Exit Code", result.getError().getExitCode());
			o.writeNvpLine("Message", result.getError().getMessage());
			return;
		}

		if (result.getSuccess() instanceof HealthCheckSuccess) {
			MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
			HealthCheckSuccessPrinter healthCheckSuccessPrinter = new HealthCheckSuccessPrinter(messageBundle);
			healthCheckSuccessPrinter.print(o, (HealthCheckSuccess) result.getSuccess(), trackingID);
		} else {
			// Unchecked cast: the caller must pass a printer whose type matches the stored success
			// type, or the print call throws ClassCastException.
			T success = (T) Cast.uncheckedConvert(result.getSuccess());
			printer.print(o, success, trackingID);
		}
	}

	/**
	 * Returns null when the line is null, does not start with the label, or the wait is
	 * interrupted. Otherwise it polls once a second until the result is available and returns the
	 * ID.
	 */
	public static String waitForTask(String trackingIdLine) {
		if (trackingIdLine != null && trackingIdLine.startsWith(TRACKING_ID)) {
			// @formatter:off
			// Task Tracking ID: <ID>
			// @formatter:on	
			String[] trackingLineSplitted = trackingIdLine.split(":");
			// Only the text between the first and second colon is taken, so "Task Tracking ID: 42"
			// gives "42".
			String trackingId = trackingLineSplitted[1].trim();

			TaskTracker tracker = Manager.getInstance().get(TaskTracker.class);
			while (true) {
				try {
					tracker.getTaskResult(trackingId); //Task is done
					break;
				} catch (IllegalStateException e) {
					//Task is still running
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						// Restores the interrupt flag so the caller can still see the
						// interruption.
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
			return trackingId;
		}
		return null;
	}
}
