/*
 * Runs a CompoundTask on a daemon thread while a dialog shows its progress and the lines written
 * to the dialog's logger. Showing the dialog on the event thread starts the task, but only once. A
 * 250 ms Swing timer then polls the task and refreshes the labels and bars. When the task ends,
 * the worker sets the volatile finished flag and queues a last refresh and progressThreadCompleted
 * on the event thread. Stop, Hide and the window's close box all go through stopOrClose or the
 * hide listeners. What happens there depends on finished, cannotCancel and cancelMessageKey.
 * Logged lines reach the text area through invokeLater, so the logger may be used from any thread.
 */
package com.jalvelio.agentframework.gui.tasks;

import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.tasks.CompoundTask;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.HideListener;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Runs a task off the event thread while showing its progress (overall and sub-task), the messages it logs, and a
 * Stop button (a Hide button too when hide listeners are added). When the task ends {@link #progressThreadCompleted()}
 * is called on the event thread.
 */
public class GenericProgressDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(GenericProgressDialog.class);

	protected JButton stopButton;
	private JButton hideButton;

	private final boolean showBanner;
	private final JLabel taskMessage = new JLabel(" ");
	private final JProgressBar taskProgress = new JProgressBar();
	private final JLabel subTaskMessage = new JLabel(" ");
	private final JProgressBar subTaskProgress = new JProgressBar();
	private final JTextArea messages = new JTextArea(8, 50);
	/**
	 * A copy-on-write list lets a listener be added while the Hide button iterates the list,
	 * without disturbing that iteration.
	 */
	private final List<HideListener> hideListeners = new CopyOnWriteArrayList<HideListener>();
	/**
	 * Every level, including the file logger's own prlog methods, ends in append, so all lines
	 * show in the text area. A logged error with a cause shows as the message, a colon and the
	 * cause's toString. flush and close have nothing to do because no file or stream is held.
	 */
	private final Logger logger = new AbstractFileLogger(new UserLog() {
		@Override
		public void logMessage(String message) {
			append(message);
		}

		@Override
		public void logWarning(String message) {
			append(message);
		}

		@Override
		public void logError(String message) {
			append(message);
		}

		@Override
		public void logError(String message, Throwable cause) {
			append(message + ": " + cause);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}) {
		@Override
		public void prlog(String message) {
			append(message);
		}

		@Override
		public void prlogErr(String message) {
			append(message);
		}

		@Override
		public void prlogWarn(String message) {
			append(message);
		}
	};

	private CompoundTask task;
	private Thread worker;
	/**
	 * Written by the worker thread and read on the event thread, hence volatile.
	 */
	private volatile boolean finished;
	private boolean autoClose;
	private boolean cannotCancel;
	private String cancelMessageKey;
	/**
	 * A Swing timer fires on the event thread, so showProgress can update components directly. It
	 * runs from start until the worker's completion runnable stops it.
	 */
	private final Timer updater = new Timer(250, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			showProgress();
		}
	});

	public GenericProgressDialog(JFrame parent, String title, boolean modal, boolean showBanner) {
		super(parent, title, modal);
		this.showBanner = showBanner;
		init();
	}

	/** Lays the dialog out; subclasses may change it after calling this. */
	protected void init() {
		setIconImage(ImageCache.getIcon(ImageCache.ICON).getImage());
		// Closing the window is routed through stopOrClose by the window listener below, so a
		// running task is cancelled, or the user is asked first, instead of the dialog just
		// disappearing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		messages.setEditable(false);
		JPanel content = new JPanel(new MigLayout("fill, ins 10", "[grow, fill]", "[][][][][grow, fill][]"));
		if (showBanner) {
			content.add(new JLabel(ImageCache.getIcon(ImageCache.POWERED_TB)), "wrap");
		}
		content.add(taskMessage, "wrap");
		content.add(taskProgress, "wrap");
		// Hidemode 3 makes hidden sub-task rows take no space, so the layout closes up when the
		// task shows no sub-task progress.
		content.add(subTaskMessage, "hidemode 3, wrap");
		content.add(subTaskProgress, "hidemode 3, wrap");
		JScrollPane scroll = new JScrollPane(messages);
		scroll.setPreferredSize(new Dimension(450, 150));
		content.add(scroll, "wrap");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		hideButton = new JButton(GuiUtils.textOf("Hide"));
		hideButton.setVisible(false);
		hideButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (HideListener listener : hideListeners) {
					listener.hidePerformed();
				}
			}
		});
		stopButton = new JButton(GuiUtils.textOf("Stop"));
		stopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopOrClose();
			}
		});
		buttons.add(hideButton);
		buttons.add(stopButton);
		content.add(buttons);
		setContentPane(content);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				stopOrClose();
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	/** The logger whose messages the dialog shows. */
	public Logger getLogger() {
		return logger;
	}

	public void setTask(CompoundTask task) {
		this.task = task;
	}

	/** Whether the dialog closes by itself when the task ends. */
	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	/** The message key of the question asked before the task is stopped; null stops without asking. */
	public void setCancelMessageKey(String key) {
		this.cancelMessageKey = key;
	}

	public void setCannotCancel(boolean cannotCancel) {
		this.cannotCancel = cannotCancel;
		// Once the task has finished the button stays enabled, because it then closes the dialog.
		stopButton.setEnabled(!cannotCancel || finished);
	}

	public void addHideListener(HideListener listener) {
		hideListeners.add(listener);
		// The Hide button stays invisible until at least one listener exists.
		hideButton.setVisible(true);
	}

	/** Showing the dialog starts its task. */
	@Override
	public void setVisible(final boolean visible) {
		// A call from another thread is replayed on the event thread and blocks its caller. For a
		// modal dialog that means until the dialog is hidden.
		if (!SwingUtilities.isEventDispatchThread()) {
			// shown from another thread (DialogBackup), it is laid out on the event thread, which appends its lines
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						setVisible(visible);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		// The task is started before super.setVisible because showing a modal dialog blocks until
		// it closes. The worker null check keeps a dialog that is hidden and shown again from
		// running the task twice.
		if (visible && task != null && worker == null) {
			start();
		}
		super.setVisible(visible);
	}

	private void start() {
		// Captured in a final local so a later setTask does not change what the running worker
		// executes.
		final CompoundTask running = task;
		worker = new Thread("Progress " + getTitle()) {
			@Override
			public void run() {
				try {
					running.doTask();
				} catch (RuntimeException e) {
					log.error("Task failed", e);
					// String.valueOf turns a null exception message into the text "null" rather
					// than failing.
					logger.logError(String.valueOf(e.getMessage()), e);
				} finally {
					// Because this is in finally, the completion steps also run when an Error
					// escapes doTask. An Error still propagates out of the thread afterwards.
					finished = true;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							updater.stop();
							// One last refresh after the timer stops, so the bars show the final
							// state with finished already true.
							showProgress();
							progressThreadCompleted();
						}
					});
				}
			}
		};
		// A daemon worker does not keep the JVM alive if the application exits while the task
		// runs.
		worker.setDaemon(true);
		updater.start();
		worker.start();
	}

	/** Called on the event thread when the task has ended: closes the dialog or turns Stop into Close. */
	public void progressThreadCompleted() {
		if (autoClose) {
			setVisible(false);
			dispose();
		} else {
			stopButton.setText(GuiUtils.textOf("Close"));
			stopButton.setEnabled(true);
			stopButton.setVisible(true);
		}
	}

	private void stopOrClose() {
		// Three cases: a finished task or no task closes the dialog; otherwise the task is
		// cancelled, unless cancelling is forbidden or the user answers no to the confirmation.
		// The question is asked only when a key is set.
		if (finished || task == null) {
			setVisible(false);
			dispose();
		} else if (!cannotCancel && (cancelMessageKey == null || JOptionPane.showConfirmDialog(this,
				Shortcuts.$S(cancelMessageKey), getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
			// Disabled so a second click cannot cancel twice. progressThreadCompleted re-enables
			// it as Close.
			stopButton.setEnabled(false);
			task.cancelTask();
		}
	}

	private void showProgress() {
		if (task == null) {
			return;
		}
		// Keeping the previous text when the task answers null or blank stops the label from
		// flickering empty between polls.
		taskMessage.setText(nonEmpty(task.getTaskMessage(), taskMessage.getText()));
		show(taskProgress, task.getTaskProgressMax(), task.getTaskProgressValue());
		boolean sub = task.isDisplaySubTaskProgress();
		subTaskMessage.setVisible(sub);
		subTaskProgress.setVisible(sub);
		if (sub) {
			subTaskMessage.setText(nonEmpty(task.getSubTaskDescription(), subTaskMessage.getText()));
			show(subTaskProgress, task.getSubTaskProgressMax(), task.getSubTaskProgressValue());
		}
	}

	/** The text, else (a task that has ended or not yet begun answers none) the one shown before. */
	private static String nonEmpty(String text, String shown) {
		return text == null || text.trim().isEmpty() ? shown : text;
	}

	private void show(JProgressBar bar, int max, int value) {
		// A non-positive maximum means no known end: the bar spins while running. Once finished,
		// it gets maximum 1 and value 1 and shows full. For example, max 0 gives a full bar at the
		// end, and max 200 with value 50 gives a quarter-full bar.
		bar.setIndeterminate(max <= 0 && !finished);
		bar.setMaximum(Math.max(max, 1));
		bar.setValue(finished && max <= 0 ? 1 : value);
	}

	private void append(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				messages.append(line + "\n");
				// Moving the caret to the end keeps the newest line scrolled into view.
				messages.setCaretPosition(messages.getDocument().getLength());
			}
		});
	}
}
