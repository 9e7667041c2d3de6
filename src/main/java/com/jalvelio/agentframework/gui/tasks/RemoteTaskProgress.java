/*
 * Shows the progress of a remote task in a document-modal dialog. It holds a heading, a progress
 * bar, a styled message pane and one button that cancels and later closes. Every public and
 * package method wraps its Swing work in later, which runs it at once on the event thread or
 * queues it there otherwise. Callers on any thread can therefore feed it progress and log lines.
 * finished rewires the button and the close box so the dialog can be dismissed.
 */
package com.jalvelio.agentframework.gui.tasks;

import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.tasks.dto.TaskProgress;
import com.jalvelio.util.gui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The progress dialog of a remote task: a heading, a progress bar, the messages logged and a Cancel (then Close)
 * button. Its methods may be called from any thread.
 */
public class RemoteTaskProgress {

	private final JDialog dialog;
	private final JLabel heading = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar();
	private final JTextPane messages = new JTextPane();
	private final JButton button = new JButton(GuiUtils.textOf("Cancel"));

	RemoteTaskProgress(Window owner, String title, ActionListener cancel) {
		// Document-modal blocks input only to the windows of the owner's document, not to every
		// window of the application.
		dialog = new JDialog(owner, title, JDialog.ModalityType.DOCUMENT_MODAL);
		dialog.setIconImage(ImageCache.getIcon(ImageCache.ICON).getImage());
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		bar.setIndeterminate(true);
		messages.setEditable(false);
		JScrollPane scroll = new JScrollPane(messages);
		scroll.setPreferredSize(new Dimension(400, 100));
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.add(heading, BorderLayout.NORTH);
		top.add(bar, BorderLayout.SOUTH);
		content.add(top, BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(button);
		content.add(buttons, BorderLayout.SOUTH);
		// Without a cancel listener the button stays disabled until finished turns it into Close.
		button.setEnabled(cancel != null);
		if (cancel != null) {
			button.addActionListener(cancel);
		}
		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
	}

	JDialog getDialog() {
		return dialog;
	}

	private static void later(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/** The heading line above the progress bar. */
	public void setTitle(final String text) {
		later(new Runnable() {
			@Override
			public void run() {
				// A single blank keeps the label's line height when there is no text, as the
				// initial value does.
				heading.setText(text == null || text.isEmpty() ? " " : text);
			}
		});
	}

	/** Puts the progress bar back to "working" without a known end. */
	public void clearTitleProgress() {
		later(new Runnable() {
			@Override
			public void run() {
				bar.setIndeterminate(true);
				bar.setStringPainted(false);
			}
		});
	}

	void showProgress(final TaskProgress progress) {
		later(new Runnable() {
			@Override
			public void run() {
				// Progress counts as known only when maximum exceeds minimum. For example, minimum
				// 0 and maximum 0 leave the bar spinning and ignore the position. Minimum 0,
				// maximum 10 and position 3 show 30%.
				boolean known = progress.getMaximum() > progress.getMinimum();
				bar.setIndeterminate(!known);
				if (known) {
					bar.setMinimum(progress.getMinimum());
					bar.setMaximum(progress.getMaximum());
					bar.setValue(progress.getPosition());
				}
				// A null message leaves the current heading in place.
				if (progress.getMessage() != null) {
					heading.setText(progress.getMessage());
				}
			}
		});
	}

	public void logInfo(String message) {
		append(message, null);
	}

	public void logError(String message) {
		append(message, Color.RED.darker());
	}

	private void append(final String message, final Color color) {
		later(new Runnable() {
			@Override
			public void run() {
				// Without a colour the style is empty, so info lines use the pane's default
				// foreground.
				SimpleAttributeSet style = new SimpleAttributeSet();
				if (color != null) {
					StyleConstants.setForeground(style, color);
				}
				StyledDocument doc = messages.getStyledDocument();
				try {
					doc.insertString(doc.getLength(), message + "\n", style);
				} catch (BadLocationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/** The task is over: the bar stops and the button closes the dialog. */
	void finished() {
		later(new Runnable() {
			@Override
			public void run() {
				bar.setIndeterminate(false);
				bar.setValue(bar.getMaximum());
				// Every listener is removed, including the cancel listener given to the
				// constructor, so a click after the end only closes.
				for (ActionListener l : button.getActionListeners()) {
					button.removeActionListener(l);
				}
				button.setText(GuiUtils.textOf("Close"));
				button.setEnabled(true);
				button.addActionListener(e -> dialog.dispose());
				// The close box now disposes the dialog; before, it did nothing.
				dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			}
		});
	}
}
