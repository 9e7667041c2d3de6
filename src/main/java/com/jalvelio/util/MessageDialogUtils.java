/*
 * Shows information, warning and error message boxes by queuing each JOptionPane call on the Swing
 * event thread with invokeLater, so every method can be called from any thread and returns before
 * the dialog appears.
 */
package com.jalvelio.util;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class MessageDialogUtils {

	private static final Logger log = Logger.getLogger(MessageDialogUtils.class);

	/**
	 * The parameters are final so the queued Runnable can capture them.
	 */
	public static void info(final Component parent, final String message, final String title) {
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
	public static void warn(final Component parent, final String message, final String title) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
			}
		});
	}
	public static void error(final Component parent, final String message) {
		SwingUtilities.invokeLater(new Runnable() {			
			@Override
			public void run() {
				JOptionPane.showMessageDialog(parent, message, $S("Error"), JOptionPane.ERROR_MESSAGE);
				
			}
		});
	}

	public static void error(final Component parent, final Throwable exception) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The throwable is logged first, then its message, which Throwable allows to be
				// null, becomes the dialog text.
				log.error(exception);
				JOptionPane.showMessageDialog(parent, exception.getMessage(), $S("Error"), JOptionPane.ERROR_MESSAGE);
				
			}
		});
	}
	
}
