package com.jalvelio.util.exceptions;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** The handler of exceptions that no code caught: logs them and, in the console, shows them. */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger log = Logger.getLogger(DefaultExceptionHandler.class);

	private final boolean gui;

	private DefaultExceptionHandler(boolean gui) {
		this.gui = gui;
	}

	/** Installs the handler for every thread; gui: also show the error to the user. */
	public static void initialize(boolean gui) {
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(gui && !GraphicsEnvironment.isHeadless()));
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable e) {
		log.error("Uncaught exception in thread " + thread.getName(), e);
		if (gui && !(e instanceof ThreadDeath)) {
			final String message = e instanceof Exception ? CatchBlockUtil.getMessageBehindReflectiveMess((Exception) e)
					: e.toString();
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "An unexpected error occurred:\n" + message,
					"Error", JOptionPane.ERROR_MESSAGE));
		}
	}
}
