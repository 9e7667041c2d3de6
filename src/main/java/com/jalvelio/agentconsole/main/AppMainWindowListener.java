/*
 * Reacts to main window lifecycle events. Closing hands over to the main window's exit routine,
 * deiconifying brings the frame to front only when JRas reports it is available, and opening runs
 * the start-up sequence. The constructor only stores collaborators; all work happens in the
 * callbacks, which Swing delivers on the event thread.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.gui.GuiSettings;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.guiutil.DesktopIndicator;
import com.jalvelio.util.os.JRas;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

import org.apache.log4j.Logger;

class AppMainWindowListener implements WindowListener {
	private static final Logger log = Logger.getLogger(AppMainWindowListener.class);
	private final JFrame parent;
	private final MainWindow mainWindow;
	private final Component backupPanel;
	private final AbstractAction setupWizardAction;
	private final GuiSettings lbsettings;
	private final JSplitPane hsplit;
	private final ActionListener backupAction;
	private final ActionListener backupNowAction;


	public AppMainWindowListener(JFrame parent, MainWindow mainWindow,
			Component backupPanel, AbstractAction setupWizardAction,
			GuiSettings lbsettings, JSplitPane hsplit,
			ActionListener backupAction, ActionListener backupNowAction) {
		this.parent = parent;
		this.mainWindow = mainWindow;
		this.backupPanel = backupPanel;
		this.setupWizardAction = setupWizardAction;
		this.lbsettings = lbsettings;
		this.hsplit = hsplit;
		this.backupAction = backupAction;
		this.backupNowAction = backupNowAction;
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Exit handling is left entirely to doExit; this listener does nothing else on close.
	 */
	public void windowClosing(WindowEvent e) {
		mainWindow.doExit();
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
		if (JRas.isAvailable() == true) {
			parent.toFront();
			parent.repaint();
		}
	}

	/**
	 * Start-up order: restore the window, focus the backup panel, put the split divider at 70%
	 * when a right-hand pane exists, and restore the saved extended state. It then starts a
	 * background backup check and finally either opens the setup wizard or honours a pending
	 * backup-now request.
	 */
	public void windowOpened(WindowEvent e) {
		DesktopIndicator.restoreWindow();
		
		backupPanel.requestFocus();

		if (hsplit.getRightComponent() != null) {
			hsplit.setDividerLocation(.7);
		}
		parent.setExtendedState(lbsettings.getExtendedState());
		
		try {
			// runOnce is false, so the check keeps polling every second, on a daemon thread that
			// does not keep the JVM alive.
			Runnable runnable = new BackupInProgressCheck(backupAction, false);
			Thread thread = new Thread(runnable, "BackupInProgressCheckThread");
			thread.setDaemon(true);
			thread.start();
		} catch (Exception ex) {
			log.error("Failed to start 'backup in progress check' task.", ex);
		}
		// Start the setup wizard if the connection file does not exist.
		if (!Files.getFile(Files.CONNECTION_FILE).exists() && !LockDown.isLocked("setup")) {
			// The wizard runs only when no connection file exists and setup is not locked, and its
			// action receives a null event.
			setupWizardAction.actionPerformed(null);
		}
		else
		{
			// Check for "Backup now request" in the 'Agent main window'.
			if (mainWindow.isBackupNow()) {
				ActionEvent actionEvent = new ActionEvent(parent, 0, BackupInProgressCheck.BACKUP_NOW);
				backupNowAction.actionPerformed(actionEvent);
			}
		}
	}
}
