/*
 * Runs one remote task from start to end, working in three stages. run builds the progress dialog
 * through createProgress, starts a timer that shows it, and starts a daemon worker thread that
 * calls follow. follow starts the task, polls the service every half second and hands the result
 * to the handler. The worker then disposes the dialog on the event thread and releases the caller.
 * The Cancel button runs on the event thread and reaches the polling worker only through the
 * volatile cancelled flag.
 */
package com.jalvelio.agentframework.gui.tasks;

import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.tasks.TasksXmlRpc;
import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;
import com.jalvelio.agentframework.tasks.dto.TaskStatusActive;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

/**
 * Starts a task in the service and follows it in a progress dialog until it is done, then hands its result to the
 * {@link TaskResultHandler} (on a worker thread). {@link #run()} returns when all that is over; on the event thread
 * it keeps the user interface alive meanwhile.
 */
public class RemoteTaskRunner {

	private static final Logger log = Logger.getLogger(RemoteTaskRunner.class);

	private static final int POLL_MILLIS = 500;
	private static final int DIALOG_DELAY_MILLIS = 1000;

	private String dialogTitle = "";
	private Component popupLocation;
	private boolean cancelAllowed = true;
	private boolean dialogDelayed;
	private boolean autoClose;
	private ExExpression<String> starter;
	private TaskResultHandler handler = new TaskResultHandler();

	/**
	 * Written by one thread and read by another: the worker sets trackingId, and the Cancel button
	 * on the event thread sets cancelled for the worker loop to see.
	 */
	private volatile String trackingId;
	private volatile boolean cancelled;

	public RemoteTaskRunner setDialogTitle(String title) {
		this.dialogTitle = title;
		return this;
	}

	/** The component over which the progress dialog shows. */
	public RemoteTaskRunner setPopupLocation(Component component) {
		this.popupLocation = component;
		return this;
	}

	public RemoteTaskRunner setCancelAllowed(boolean allowed) {
		this.cancelAllowed = allowed;
		return this;
	}

	/** Shows the dialog only when the task takes more than a second. */
	public RemoteTaskRunner setDialogDelayed(boolean delayed) {
		this.dialogDelayed = delayed;
		return this;
	}

	/** Closes the dialog when the task is over even if it failed. */
	public RemoteTaskRunner setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
		return this;
	}

	/** Starts the task in the service and returns its tracking id. */
	public RemoteTaskRunner setRemoteTaskStarter(ExExpression<String> starter) {
		this.starter = starter;
		return this;
	}

	public RemoteTaskRunner setResultHandler(TaskResultHandler handler) {
		this.handler = handler;
		return this;
	}

	public void run() {
		final RemoteTaskProgress progress = createProgress();
		handler.setTask(progress);
		// With a delay of 0 the dialog still opens through the event queue. With dialogDelayed, a
		// task that ends after 700 ms stops this timer before it fires, so the dialog never shows.
		final Timer show = new Timer(dialogDelayed ? DIALOG_DELAY_MILLIS : 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				progress.getDialog().setVisible(true);
			}
		});
		show.setRepeats(false);
		final boolean onEventThread = SwingUtilities.isEventDispatchThread();
		// On the event thread, a plain join would freeze the dialog and the timer. The secondary
		// loop blocks in enter while still dispatching events, until the worker's invokeLater
		// calls exit.
		final SecondaryLoop loop = onEventThread ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null;
		Thread worker = new Thread("RemoteTask " + dialogTitle) {
			@Override
			public void run() {
				boolean close = follow(progress);
				progress.finished();
				EventQueue.invokeLater(() -> {
					show.stop();
					// A dialog that was never shown is always disposed. A visible one stays open
					// after a failure unless close is true, so the user can read the error.
					if (close || !progress.getDialog().isVisible()) {
						progress.getDialog().dispose();
					}
					if (loop != null) {
						loop.exit();
					}
				});
			}
		};
		worker.setDaemon(true);
		show.start();
		worker.start();
		if (onEventThread) {
			loop.enter();
		} else {
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private RemoteTaskProgress createProgress() {
		// Without cancel permission no listener is passed. Disabling the button on the first click
		// keeps a second click from doing anything more.
		ActionListener cancel = !cancelAllowed ? null : new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((Component) e.getSource()).setEnabled(false);
				cancelled = true;
			}
		};
		// The owner is the given window itself, else the window holding the component, else null.
		Window owner = popupLocation instanceof Window ? (Window) popupLocation
				: popupLocation == null ? null : SwingUtilities.getWindowAncestor(popupLocation);
		return new RemoteTaskProgress(owner, dialogTitle, cancel);
	}

	/** Starts and follows the task, hands over its result; true when the dialog may close. */
	private boolean follow(RemoteTaskProgress progress) {
		TaskResult result;
		try {
			trackingId = starter.invoke();
			TasksXmlRpc tasks = RpcFacade.client(TasksXmlRpc.class);
			boolean cancelSent = false;
			// The loop keeps polling until the service says the task is done, even after a cancel.
			// cancelSent makes sure the cancel request goes out at most once.
			while (!"true".equals(tasks.isTaskDone(trackingId))) {
				if (cancelled && !cancelSent) {
					tasks.cancelTask(trackingId);
					cancelSent = true;
				}
				String status = tasks.getTaskStatus(trackingId);
				if (status != null && !status.isEmpty()) {
					TaskStatus value = JAXB.unmarshal(new StringReader(status), TaskStatus.class);
					if (value.getValue() instanceof TaskStatusActive
							&& ((TaskStatusActive) value.getValue()).getAllProgress() != null) {
						progress.showProgress(((TaskStatusActive) value.getValue()).getAllProgress());
					}
				}
				Thread.sleep(POLL_MILLIS);
			}
			result = JAXB.unmarshal(new StringReader(tasks.getTaskResult(trackingId)), TaskResult.class);
		} catch (Exception e) {
			log.error("Remote task " + dialogTitle + " failed", e);
			result = new TaskResult();
			TaskErrorResult error = new TaskErrorResult();
			error.setExitCode(-1);
			error.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			result.setError(error);
		}
		// A result with neither an error nor a success also counts as a failure, and gets an empty
		// error whose message is null.
		if (result.getError() != null || result.getSuccess() == null) {
			TaskErrorResult error = result.getError() != null ? result.getError() : new TaskErrorResult();
			progress.setTitle(error.getMessage());
			progress.logError(String.valueOf(error.getMessage()));
			try {
				handler.handleError(trackingId, error);
			} catch (Exception e) {
				log.error("Handling the error of " + dialogTitle + " failed", e);
				progress.logError(String.valueOf(e.getMessage()));
			}
			return autoClose;
		}
		try {
			// The dialog closes when the handler reports the result as fully handled, or when
			// autoClose is set.
			return handler.handleSuccess(trackingId, result.getSuccess()) || autoClose;
		} catch (Exception e) {
			log.error("Handling the result of " + dialogTitle + " failed", e);
			progress.logError(String.valueOf(e.getMessage()));
			return autoClose;
		}
	}
}
